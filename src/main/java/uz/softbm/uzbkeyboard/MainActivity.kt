/*
 * Activity that turns on edge-to-edge drawing and then shows KeyboardSetupScreen as its whole
 * Compose content.
 */
package uz.softbm.uzbkeyboard

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            KeyboardSetupScreen()
        }
    }
}
