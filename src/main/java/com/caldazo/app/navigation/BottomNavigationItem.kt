package com.caldazo.app.navigation

/**
 * Private at top level, so only code in this file can use it.
 */
private data class BottomNavigationItem(
    val screen: Screen,
    val iconText: String,
    val label: String
)
