/*
 * Shows the Health Connect rationale as its own activity. onCreate makes the system bars
 * transparent and draws into the whole window, then sets a Compose tree inside the app theme. That
 * tree is a single scrolling column with a decorative icon, a heading, three body paragraphs, a
 * button that opens the privacy policy in the browser and a close button. The close button's
 * callback is the activity's own finish. No state is kept beyond the scroll position.
 */
package com.tellarex.app.platform.health

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.tellarex.app.ui.theme.OnePadelTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.components.OnePadelSecondaryButton

/**
 * Pantalla de justificación de los permisos de Health Connect.
 *
 * Solo muestra el texto; al volver atrás se cierra.
 */
class HealthConnectRationaleActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Call through to the superclass before changing the window or setting content.
        super.onCreate(savedInstanceState)
        // Barras de sistema transparentes con estilo oscuro.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        setContent {
            OnePadelTheme {
                // The bound reference makes the close button finish this activity, the same result
                // as pressing back.
                HealthConnectRationale(onClose = ::finish)
            }
        }
    }
}

/**
 * Rationale screen that explains what the app writes to Health Connect.
 */
@Composable
private fun HealthConnectRationale(onClose: () -> Unit) {
    val colors = OnePadelTheme.colors
    // Read here because a composition local can only be read during composition, not inside the
    // onClick lambda below.
    val uriHandler = LocalUriHandler.current
    // Modifier order matters: the background comes before safeDrawingPadding, so it also fills the
    // area behind the transparent system bars. The inner padding comes after verticalScroll, so it
    // scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.surfaces.background)
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 24.dp)
            .testTag("healthConnectRationale"),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // A null description marks the icon as decorative, so accessibility services skip it.
        androidx.compose.material3.Icon(
            imageVector = Icons.Rounded.Favorite,
            contentDescription = null,
            modifier = Modifier.size(44.dp),
            tint = colors.headers.brand,
        )
        // The heading semantics let screen readers jump straight to this title.
        Text(
            text = stringResource(R.string.health_rationale_title),
            modifier = Modifier.semantics { heading() },
            color = colors.headers.title,
            style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
        )
        // The paragraphs appear in list order with one shared style. A new paragraph needs only a
        // new resource id here.
        listOf(
            R.string.health_rationale_what,
            R.string.health_rationale_only_write,
            R.string.health_rationale_control,
        ).forEach { resource ->
            Text(
                text = stringResource(resource),
                color = colors.content.secondary,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        // runCatching drops any exception from openUri, such as when no app can open the link, so
        // the screen stays as it is.
        OnePadelPrimaryButton(
            text = stringResource(R.string.account_privacy_policy),
            onClick = { runCatching { uriHandler.openUri("https://app.example/privacidad/") } },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("healthConnectRationale.privacy"),
        )
        OnePadelSecondaryButton(
            text = stringResource(R.string.health_rationale_close),
            onClick = onClose,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("healthConnectRationale.close"),
        )
    }
}
