/*
 * Single entry activity that draws edge to edge, with a transparent status bar and a white
 * navigation bar, both using dark icons. It then hands all of its UI to the AppMain composable.
 */
package com.mivania.patinete

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(
                Color.WHITE,
                Color.WHITE,
            ),
        )
        super.onCreate(savedInstanceState)
        setContent { AppMain() }
    }
}
