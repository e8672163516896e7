/*
 * Links a Screen to the icon text and label shown for it.
 */
package com.caldazo.app.navigation

data class BottomNavigationItem(
    val screen: Screen,
    val iconText: String,
    val label: String
)
