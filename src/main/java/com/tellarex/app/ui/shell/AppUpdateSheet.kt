/*
 * Shows an app update sheet driven by a shared notice flow. The composable collects the notice
 * from the app container's update source and renders nothing while on court or while the notice is
 * None; otherwise it chooses Play or download wording. The primary button routes through
 * openGooglePlay or openInBrowser and then calls the source's close, while dismissing the sheet or
 * tapping "later" calls dismiss instead. openGooglePlay falls back to openInBrowser with the web
 * listing when no app handles the market link.
 */
package com.tellarex.app.ui.shell

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.rememberAppContainer
import com.tellarex.app.ui.components.OnePadelLinkButton
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.components.OnePadelSheet
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.update.AppUpdateNotice

/** Package id of the app's Play Store listing. */
private const val PLAY_PACKAGE = "com.tellarex"

/**
 * A one-off "version available" sheet, for the two kinds of update notice:
 *  - [OnGooglePlay][com.tellarex.core.update.AppUpdateNotice.OnGooglePlay] opens the Play Store listing;
 *  - [NewVersion][com.tellarex.core.update.AppUpdateNotice.NewVersion] opens the APK download.
 *
 * Shows only when the notice is not [None][com.tellarex.core.update.AppUpdateNotice.None] and the
 * user is not on court. Dismissing the sheet or choosing "later" calls the notice source's `dismiss`.
 */
@Composable
fun AppUpdateSheet(isOnCourt: Boolean) {
    val source = rememberAppContainer().updateNotice
    // collectAsState recomposes this function whenever the source emits, so the early return below
    // is re-evaluated on every new notice.
    val notice by source.notice.collectAsState()

    // On court or nothing to act on: render nothing — no sheet, no overlay.
    if (isOnCourt || notice == AppUpdateNotice.None) return

    val context = LocalContext.current
    // Only OnGooglePlay counts as Play; every other non-None notice gets the download title,
    // subtitle and button text.
    val isPlay = notice == AppUpdateNotice.OnGooglePlay
    // Used only as the format argument of the Play subtitle, but resolved on both paths.
    val commonTermMany = stringResource(R.string.common_term_many)

    // The keys rebuild the click lambda whenever notice, context or source changes, so the button
    // never holds one built for an earlier set of values.
    val open: () -> Unit = remember(notice, context, source) {
        {
            // Copying into a local val allows the smart cast to NewVersion needed for apkUrl,
            // which a delegated property cannot get.
            val target = notice
            if (target is AppUpdateNotice.NewVersion) openInBrowser(context, target.apkUrl) else openGooglePlay(context)
            // close runs after either helper returns, including when no app opened the link,
            // because both helpers swallow ActivityNotFoundException.
            source.close()
        }
    }

    // remember(source) keeps the same dismiss reference across recompositions as long as the
    // source is unchanged.
    OnePadelSheet(onDismiss = remember(source) { source::dismiss }, modifier = Modifier.testTag("appUpdate")) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 28.dp).padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon is decorative, so the title below carries the meaning for accessibility
            // services.
            Icon(
                Icons.Rounded.Download,
                contentDescription = null,
                modifier = Modifier.size(52.dp),
                tint = OnePadelTheme.colors.headers.brand,
            )
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text(
                    stringResource(if (isPlay) R.string.update_play_title else R.string.update_new_title),
                    style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
                    color = OnePadelTheme.colors.headers.title,
                    modifier = Modifier.semantics { heading() },
                )
                Text(
                    if (isPlay) {
                        stringResource(R.string.update_play_subtitle, commonTermMany)
                    } else {
                        stringResource(R.string.update_new_subtitle)
                    },
                    style = MaterialTheme.typography.bodyLarge,
                    color = OnePadelTheme.colors.content.secondary,
                )
            }
            OnePadelPrimaryButton(
                text = stringResource(if (isPlay) R.string.update_play_open else R.string.update_new_download),
                onClick = open,
                modifier = Modifier.testTag("appUpdate.open"),
            )
            OnePadelLinkButton(
                text = stringResource(R.string.update_later),
                onClick = remember(source) { source::dismiss },
                modifier = Modifier.testTag("appUpdate.later"),
            )
        }
    }
}

private fun openInBrowser(context: Context, url: String) {
    try {
        // FLAG_ACTIVITY_NEW_TASK lets the launch work even when the context is not an Activity.
        // Only ActivityNotFoundException is caught here.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        // No app can open the link; nothing to do.
    }
}

private fun openGooglePlay(context: Context) {
    // The market scheme is handled by the Play Store app when it is installed.
    val market = "market://details?id=$PLAY_PACKAGE"
    try {
        // If this launch fails, the web listing is tried. Since openInBrowser also swallows the
        // failure, nothing opens when neither app exists.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(market)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        // No Play Store app: fall back to the web listing.
        openInBrowser(context, "https://play.google.com/store/apps/details?id=$PLAY_PACKAGE")
    }
}
