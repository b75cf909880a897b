/*
 * Hosts the Compose UI: on creation it turns on edge-to-edge drawing and then shows NavGraph as
 * the window content, with the Hilt annotation letting it receive injected dependencies.
 */
package com.zallario

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.zallario.ui.navigation.NavGraph
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()

        setContent {
            NavGraph()
        }
    }
}
