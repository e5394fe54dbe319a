/*
 * Shows a card telling the user their photo is low resolution, with a title row, an explanation,
 * an optional error line and two buttons. The card keeps no state of its own: everything it shows
 * comes from the LowResPhotoHintViewModel.State it is given. A non-null state.problem adds the
 * error line, and state.isSaving gates the buttons. A picked image goes from the system photo
 * picker to onChoose, and the card reflects what happens next only through the next state passed
 * in.
 */
package com.tellarex.app.feature.mygame

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BlurOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelLinkButton
import com.tellarex.app.ui.components.OnePadelSecondaryButton
import com.tellarex.app.ui.theme.OnePadelTheme

/**
 * Card hinting that the user's photo is low resolution. "Choose" opens the image
 * picker and passes the picked image to [onChoose]; "Not now" calls [onDismiss].
 * Both buttons are disabled while the state is saving.
 */
@Composable
fun LowResPhotoHintCard(
    state: LowResPhotoHintViewModel.State,
    onChoose: (Uri) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = OnePadelTheme.colors
    // The picker returns a null Uri when the user backs out without picking, and uri?.let means
    // onChoose only ever gets a real Uri, so a cancel changes nothing. The launcher is remembered,
    // so it stays registered across recompositions.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri -> uri?.let(onChoose) },
    )

    // The test tags on the card and both buttons let UI tests find these nodes.
    OnePadelCard(modifier = Modifier.testTag("lowResPhoto.card")) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The icon is decorative, since the title text beside it carries the meaning, so
                // it has no content description.
                Icon(
                    imageVector = Icons.Rounded.BlurOn,
                    contentDescription = null,
                    tint = colors.headers.brand,
                )
                Text(
                    text = stringResource(R.string.mygame_low_res_photo_title),
                    color = colors.headers.title,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            Text(
                text = stringResource(R.string.mygame_low_res_photo_message),
                color = colors.content.secondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Any non-null problem shows the same unreadable-photo message; the problem's own
            // value is never displayed.
            if (state.problem != null) {
                Text(
                    text = stringResource(R.string.account_photo_unreadable),
                    color = colors.states.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // FlowRow moves the dismiss button onto a new line, 10dp below, when both buttons
            // don't fit side by side.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Only this button shows the loading indicator while saving, though both are
                // disabled. ImageOnly limits the picker to images, so videos can't be chosen.
                OnePadelSecondaryButton(
                    text = stringResource(R.string.mygame_low_res_photo_choose),
                    onClick = {
                        launcher.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                        )
                    },
                    modifier = Modifier.testTag("lowResPhoto.choose"),
                    loading = state.isSaving,
                    enabled = !state.isSaving,
                )
                // onDismiss is passed straight through, so a tap calls it with no extra work.
                OnePadelLinkButton(
                    text = stringResource(R.string.friends_not_now),
                    onClick = onDismiss,
                    modifier = Modifier.testTag("lowResPhoto.dismiss"),
                    enabled = !state.isSaving,
                )
            }
        }
    }
}
