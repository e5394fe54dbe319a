package com.tellarex.app.platform.health

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.tellarex.app.ui.theme.OnePadelTheme

/**
 * Pantalla de justificación de los permisos de Health Connect.
 *
 * Solo muestra el texto; al volver atrás se cierra.
 */
class HealthConnectRationaleActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate must run before the window and content are configured.
        super.onCreate(savedInstanceState)
        // Barras de sistema transparentes con estilo oscuro.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        // The theme wraps the content so the screen uses the app's colours.
        setContent {
            OnePadelTheme {
                // Back only closes this activity and returns to whatever launched it.
                HealthConnectRationale(onBack = ::finish)
            }
        }
    }
}
