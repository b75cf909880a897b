/*
 * Defines the app's top-level destinations, each pairing a navigation route string with a display
 * label and a Material icon.
 */
package com.zallario.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Because the class is sealed, these four objects are its only instances, so a when over Screen
 * can be exhaustive.
 */
sealed class Screen(val route: String, val label: String, val icon: ImageVector) {
    data object Home : Screen("home", "Home", Icons.Default.Home)
    data object Browse : Screen("browse", "Browse", Icons.Default.Search)
    data object MyModels : Screen("my_models", "My Models", Icons.Default.LibraryMusic)
    data object Settings : Screen("settings", "Settings", Icons.Default.Settings)
}
