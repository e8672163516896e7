/*
 * The three appearance choices, which are stored as their names.
 */
package com.caldazo.app.network

enum class AppAppearanceMode {
    SYSTEM,
    LIGHT,
    DARK
}
