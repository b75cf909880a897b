package com.zallario.ui.navigation

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.zallario.ui.browse.BrowseScreen
import com.zallario.ui.home.HomeScreen
import com.zallario.ui.mymodels.MyModelsScreen
import com.zallario.ui.settings.SettingsScreen

private val bottomBarScreens = listOf(Screen.Home, Screen.Browse, Screen.MyModels, Screen.Settings)

/**
 * The app's frame: a bottom bar with one item per Screen and a NavHost that shows the chosen one.
 * Each tab keeps its state when the user switches away and back.
 */
@Composable
fun NavGraph() {
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route

    Scaffold(
        bottomBar = {
            NavigationBar {
                bottomBarScreens.forEach { screen ->
                    NavigationBarItem(
                        selected = currentRoute == screen.route,
                        onClick = {
                            navController.navigate(screen.route) {
                                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        icon = { Icon(screen.icon, contentDescription = null) },
                        label = { Text(screen.label) },
                    )
                }
            }
        }
    ) { padding ->
        NavHost(
            navController = navController,
            startDestination = Screen.Home.route,
            modifier = Modifier.padding(padding),
        ) {
            composable(Screen.Home.route) { HomeScreen() }
            composable(Screen.Browse.route) { BrowseScreen() }
            composable(Screen.MyModels.route) { MyModelsScreen() }
            composable(Screen.Settings.route) { SettingsScreen() }
        }
    }
}
