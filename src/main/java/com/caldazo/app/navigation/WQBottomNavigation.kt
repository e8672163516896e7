/*
 * Draws a Material 3 bottom bar with five fixed destinations. Each one shows a text glyph as its
 * icon and a label that is always visible. The item whose screen equals currentScreen is
 * highlighted. Tapping any item only passes its Screen to onNavigate, so the caller does the
 * navigation and updates the current screen.
 */
package com.caldazo.app.navigation

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun WQBottomNavigation(
    currentScreen: Screen,
    onNavigate: (Screen) -> Unit
) {
    // The list is rebuilt on every recomposition, and its order is the left-to-right order of the
    // items on screen.
    val items = listOf(
        BottomNavigationItem(Screen.Home, "⌂", "Home"),
        BottomNavigationItem(Screen.Explore, "⌖", "Explore"),
        BottomNavigationItem(Screen.MyQwests, "★", "My A&Qs"),
        BottomNavigationItem(Screen.QwestGuide, "?", "Guide"),
        BottomNavigationItem(Screen.Profile, "●", "Profile")
    )

    NavigationBar {
        items.forEach { item ->
            NavigationBarItem(
                selected = currentScreen == item.screen,
                onClick = { onNavigate(item.screen) },
                icon = {
                    Text(
                        text = item.iconText,
                        style = MaterialTheme.typography.titleLarge
                    )
                },
                label = { Text(item.label) },
                alwaysShowLabel = true,
                colors = NavigationBarItemDefaults.colors(
                    indicatorColor = MaterialTheme.colorScheme.primaryContainer
                )
            )
        }
    }
}
