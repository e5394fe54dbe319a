/*
 * Shows a modal bottom sheet that turns a tournament result into a picture, then either hands it
 * to the system share flow or writes it into the device's image collection. A ResultPhotoComposer,
 * remembered per record id and photo, holds the model and every choice: layout, format, framing,
 * filter and save state. The controls write into it, and the preview, the renderer and the action
 * buttons read it back. Faces load once per composer in a LaunchedEffect and are handed back
 * through facesLoaded; Share and Save stay disabled while isLoadingFaces is true. Share and save
 * both rasterise the current choices with render first and then do the file work on the IO
 * dispatcher; below API 29, saving first asks for the storage-write permission if it is not yet
 * granted.
 */
package com.tellarex.app.feature.tournament

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.tellarex.app.R
import com.tellarex.app.rememberAppContainer
import com.tellarex.app.ui.components.OnePadelFaces
import com.tellarex.app.ui.components.loadOnePadelPhoto
import com.tellarex.app.ui.components.OnePadelLinkButton
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.components.OnePadelSegmentedRow
import com.tellarex.app.ui.components.onePadelSwitchColors
import com.tellarex.app.ui.format.rememberDialect
import com.tellarex.app.ui.shareImage
import com.tellarex.app.ui.writeSharedImage
import com.tellarex.app.ui.theme.OnePadelColors
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.model.TournamentRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The sheet that exports a tournament result as a picture. You choose the layout (podium or standings
 * table) and the format (story or square); once a photo is set it can be framed (pinch to zoom, drag
 * to move) and given a filter. The preview is drawn with the same code as the exported bitmap, so what
 * you see is what you share. Cancel is top-leading. Sharing hands the picture on; saving writes it to
 * Pictures/OnePadel, below API 29 after asking for the storage-write permission.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ResultPhotoSheet(record: TournamentRecord, photo: ImageBitmap?, onDismiss: () -> Unit) {
    // The container is read only for its current values: the viewing profile, the people list and
    // the hidden list.
    val container = rememberAppContainer()
    val context = LocalContext.current
    val resources = LocalResources.current
    val dialect = rememberDialect()
    // The first locale in the configuration list is the user's preferred one; the model uses it
    // for its text.
    val locale = LocalConfiguration.current.locales[0]
    val colors = OnePadelTheme.colors
    val measurer = rememberTextMeasurer()
    val scope = rememberCoroutineScope()

    // The composer owns every picked value; it is created once per (record, photo) pair. The model
    // names the viewing profile's person when there is one. The faces load separately, off the main
    // thread, and are added when ready.
    val composer =
        remember(record.id, photo) {
            // Because the key is record.id plus photo, a new record object with the same id keeps
            // the old composer and model. A change of id or photo builds a fresh composer, which
            // drops the zoom, layout, format, filter and save state.
            ResultPhotoComposer(
                photo,
                ResultPhotoModel.make(
                    record,
                    container.profiles.profile.value?.personID,
                    resources,
                    dialect,
                    locale,
                ),
            )
        }
    // Keyed on the composer, so it runs once per composer and is cancelled if the sheet leaves
    // composition. Profile, people and hidden people are read once as .value snapshots, so later
    // changes to them are not picked up here.
    LaunchedEffect(composer) {
        val profile = container.profiles.profile.value
        val people = container.people.people.value
        val faces = OnePadelFaces(people, container.hiddenPeople.hidden.value, profile)
        // Loading the faces runs on the IO dispatcher.
        val model = withContext(kotlinx.coroutines.Dispatchers.IO) {
            composer.model.loadingPhotos(faces, people) { person -> loadOnePadelPhoto(context, person) }
        }
        // This call runs after withContext has resumed on the effect's own dispatcher, so the
        // composer is updated from there and never from an IO thread.
        composer.facesLoaded(model)
    }

    // The same title is used twice: formatted into the share message and passed as the share
    // title.
    val title = record.displayTitle(dialect)
    val message = stringResource(R.string.tournament_share_podium_message, title)
    val chooserTitle = stringResource(R.string.tournament_share_podium_chooser)

    // The state is set to SAVING before the coroutine starts. A second tap that lands before the
    // save finishes then hits savePhoto's SAVING branch and is ignored, and the button shows its
    // saving label right away.
    fun save() {
        composer.saveState = ResultPhotoComposer.SaveState.SAVING
        scope.launch {
            // Rendering runs on the scope's dispatcher and reads the composer at this moment. A
            // change made while the file is being written does not alter this image; only the
            // write itself moves to IO.
            val image = render(composer, colors, measurer)
            val saved = withContext(kotlinx.coroutines.Dispatchers.IO) {
                context.saveToGallery(image, "OnePadel-${record.id}.png")
            }
            composer.saveState = if (saved) ResultPhotoComposer.SaveState.SAVED
            else ResultPhotoComposer.SaveState.FAILED
        }
    }

    // Pre-Q (API ≤ 28) can only write the shared Pictures collection by asking the user.
    val storagePermissionLauncher =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission(),
            onResult = { granted ->
                if (granted) save() else composer.saveState = ResultPhotoComposer.SaveState.FAILED
            },
        )
    // The order of the when branches matters. A save already in progress wins first, so a tap
    // neither prompts nor starts a second save. Then comes the permission, then the save itself.
    // On API 28 without the grant, the launcher asks: accepting calls save(), and refusing sets
    // FAILED, which shows the note and leaves Save tappable for a retry.
    fun savePhoto() {
        // On API 29 and above the SDK check makes this false without asking the package manager.
        // Below that, it checks again on every tap, so a permission granted earlier goes straight
        // to save().
        val needsPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED
        when {
            composer.saveState == ResultPhotoComposer.SaveState.SAVING -> Unit
            needsPermission -> storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            else -> save()
        }
    }
    // Share does not touch saveState, so it can run while a save is in progress. The image is
    // written under a different file name from the one used for gallery saves.
    fun share() {
        scope.launch {
            val image = render(composer, colors, measurer)
            // writeSharedImage runs on IO. After withContext returns, shareImage runs back on the
            // scope's dispatcher with the URI.
            val uri = withContext(Dispatchers.IO) { context.writeSharedImage(image, "resultados-${record.id}.png") }
            context.shareImage(uri, title, message, chooserTitle)
        }
    }

    // skipPartiallyExpanded opens the sheet straight to full height. With sheet gestures off and
    // no drag handle, the sheet cannot be dragged shut, so the ways out are Cancel and
    // onDismissRequest.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The backdrop colour serves three uses: the sheet container, the scrim at 65% alpha, and the
    // text of the invisible twin button, where it makes the text vanish against the container.
    val backdrop = colors.surfaces.background
    ModalBottomSheet(
        modifier = Modifier.testTag("resultPhoto.sheet"),
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        sheetGesturesEnabled = false,
        containerColor = backdrop,
        contentColor = colors.content.primary,
        scrimColor = backdrop.copy(alpha = 0.65f),
        dragHandle = null,
    ) {
        // navigationBarsPadding keeps the title row and the scrolling content above the system
        // navigation bar.
        Column(Modifier.fillMaxWidth().navigationBarsPadding()) {
            // Cancel leading · centered title · a disabled, background-colored twin of Cancel that
            // keeps the title centered.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Cancel calls onDismiss directly, without hiding through sheetState first. When
                // the sheet goes away is therefore up to the caller.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.testTag("resultPhoto.cancel"),
                ) {
                    Text(
                        text = stringResource(R.string.common_cancel),
                        color = colors.content.link,
                    )
                }
                // weight(1f) gives the title whatever width the two buttons leave, and
                // TextAlign.Center centres it within that span.
                Text(
                    text = stringResource(R.string.result_photo_title),
                    modifier = Modifier.weight(1f).semantics { heading() },
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium,
                    color = colors.headers.title,
                )
                // It shows the same string in the same button type, so it measures as wide as
                // Cancel. clearAndSetSemantics removes it from the accessibility tree, so screen
                // readers meet only one Cancel.
                TextButton(
                    onClick = {},
                    enabled = false,
                    modifier = Modifier.clearAndSetSemantics { },
                ) {
                    Text(
                        text = stringResource(R.string.common_cancel),
                        color = colors.surfaces.background,
                    )
                }
            }
            // The preview and all controls sit in one scrolling column. The page margin is applied
            // inside the scroll, so it scrolls along with the content.
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = OnePadelLayout.pageMargin)
                    .padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The preview comes first, and its width comes from BoxWithConstraints inside this
                // full-width column, not from the narrower control column below.
                ResultPhotoPreview(composer, measurer)
                if (composer.hasPhoto) {
                    // Hidden from accessibility services; they set the zoom through the preview's
                    // progress semantics instead.
                    Text(
                        text = stringResource(R.string.result_photo_pinch),
                        modifier = Modifier.clearAndSetSemantics { },
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.content.secondary,
                        textAlign = TextAlign.Center,
                    )
                }
                // widthIn caps the controls at the layout's maximum content width on wide screens,
                // while the outer column keeps them centred.
                Column(
                    Modifier.widthIn(max = OnePadelLayout.maxContentWidth),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // What it shows: the podium or the standings table.
                    val layoutLabels =
                        mapOf(
                            ResultPhotoLayout.PODIUM to stringResource(R.string.result_photo_podium),
                            ResultPhotoLayout.TABLE to stringResource(R.string.result_photo_standings),
                        )
                    val layoutCaption = stringResource(R.string.result_photo_what)
                    // getValue throws for any option missing from layoutLabels. Every entry of
                    // ResultPhotoLayout needs a label in the map above, and the map lists PODIUM
                    // and TABLE.
                    OnePadelSegmentedRow(
                        options = ResultPhotoLayout.entries,
                        selection = composer.layout,
                        onSelect = { composer.layout = it },
                        label = { layoutLabels.getValue(it) },
                        modifier = Modifier.semantics { contentDescription = layoutCaption },
                        testTag = "resultPhoto.layout",
                    )
                    // Story vs Square.
                    val formatLabels =
                        mapOf(
                            ResultPhotoFormat.STORY to stringResource(R.string.result_photo_story),
                            ResultPhotoFormat.SQUARE to stringResource(R.string.result_photo_square),
                        )
                    val formatCaption = stringResource(R.string.result_photo_format)
                    // Unlike layout, the format change goes through composer::chooseFormat rather
                    // than plain assignment. formatLabels has the same getValue rule as the layout
                    // row, here for STORY and SQUARE.
                    OnePadelSegmentedRow(
                        options = ResultPhotoFormat.entries,
                        selection = composer.format,
                        onSelect = composer::chooseFormat,
                        label = { formatLabels.getValue(it) },
                        modifier = Modifier.semantics { contentDescription = formatCaption },
                        testTag = "resultPhoto.format",
                    )
                    // Only offer the treatment once a photo is picked.
                    if (composer.hasPhoto) {
                        FilterToggle(composer)
                    }
                    // Both actions are passed as references to the local functions above, so they
                    // capture this call's scope, context and strings.
                    Actions(composer, onShare = ::share, onSave = ::savePhoto)
                }
            }
        }
    }
}

/**
 * Draws the styled picture to a [Bitmap] with the same drawing code the preview uses, so the shared
 * image matches what you chose — including the optional photo, filter and crop.
 */
private fun render(composer: ResultPhotoComposer, colors: com.tellarex.app.ui.theme.OnePadelColors, measurer: TextMeasurer): Bitmap =
    renderResultPhoto(
        model = composer.model,
        layout = composer.layout,
        format = composer.format,
        photo = composer.photo,
        framing = composer.framing,
        filter = composer.filter,
        colors = colors,
        measurer = measurer,
    ).asAndroidBitmap()

/** The photo filter toggle — only shown once a photo is picked. */
@Composable
private fun FilterToggle(composer: ResultPhotoComposer) {
    val colors = OnePadelTheme.colors
    // toggleable on the whole row, with Role.Switch, makes the row the single clickable, checkable
    // element.
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(
                value = composer.filterEnabled,
                onValueChange = { composer.filterEnabled = it },
                role = Role.Switch,
            )
            .padding(vertical = 4.dp)
            .testTag("resultPhoto.filter"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = stringResource(R.string.result_photo_filter),
            modifier = Modifier.weight(1f),
            color = colors.content.primary,
            style = MaterialTheme.typography.bodyLarge,
        )
        // With onCheckedChange set to null the Switch only displays the state. Taps fall through
        // to the row, and accessibility services see one toggle, not two.
        Switch(
            checked = composer.filterEnabled,
            onCheckedChange = null,
            colors = onePadelSwitchColors(),
        )
    }
}

/** The closing actions: Share is primary; Save-to-photos is a quieter link; an error note below when saving failed. */
@Composable
private fun Actions(composer: ResultPhotoComposer, onShare: () -> Unit, onSave: () -> Unit) {
    val colors = OnePadelTheme.colors
    Column(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Share depends only on face loading, not on saveState, so it stays enabled during a save
        // and after a failed one.
        OnePadelPrimaryButton(
            text = stringResource(R.string.common_share),
            onClick = onShare,
            modifier = Modifier.testTag("resultPhoto.share"),
            enabled = !composer.isLoadingFaces,
        )
        // A single flag feeds both the label choice and the disabled state in the non-SAVED
        // branch.
        val saving = composer.saveState == ResultPhotoComposer.SaveState.SAVING
        // SAVED swaps in the saved label and check icon, and its click still goes to onSave, which
        // saves another copy. Every other state shows the saving label while SAVING and the plain
        // save label otherwise, and the button is disabled while saving or while faces load.
        when (composer.saveState) {
            ResultPhotoComposer.SaveState.SAVED ->
                OnePadelLinkButton(
                    text = stringResource(R.string.result_photo_saved),
                    onClick = onSave,
                    modifier = Modifier.testTag("resultPhoto.save"),
                    icon = Icons.Rounded.CheckCircle,
                )

            else ->
                OnePadelLinkButton(
                    text = stringResource(if (saving) R.string.result_photo_saving else R.string.result_photo_save),
                    onClick = onSave,
                    modifier = Modifier.testTag("resultPhoto.save"),
                    enabled = !composer.isLoadingFaces && !saving,
                )
        }
        // After a failure the note appears under the buttons. Save remains enabled, as long as
        // faces are not loading, so the user can retry.
        if (composer.saveState == ResultPhotoComposer.SaveState.FAILED) {
            Text(
                text = stringResource(R.string.result_photo_save_failed),
                style = MaterialTheme.typography.bodySmall,
                color = colors.content.secondary,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * The styled picture, drawn live with Compose and framed by a hairline separator. Once a photo is set,
 * pinch to zoom and drag to move; accessibility services can set the zoom through progress semantics.
 */
@Composable
private fun ResultPhotoPreview(
    composer: ResultPhotoComposer,
    measurer: TextMeasurer,
) {
    val colors = OnePadelTheme.colors

    // Both labels follow the current layout and format, so the preview's content description stays
    // in step with the chosen options.
    val layoutLabel =
        stringResource(
            if (composer.layout == ResultPhotoLayout.PODIUM) R.string.result_photo_preview_podium
            else R.string.result_photo_preview_standings,
        )
    val formatLabel =
        stringResource(
            if (composer.format == ResultPhotoFormat.STORY) R.string.result_photo_preview_story
            else R.string.result_photo_preview_square,
        )
    val previewDescription =
        stringResource(R.string.result_photo_preview, layoutLabel, formatLabel)

    BoxWithConstraints(
        Modifier.fillMaxWidth(),
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) {
        val aspect = composer.format.aspectRatio
        // Fit the available width, keeping the height at most 400.dp.
        val targetWidth = minOf(400.dp * aspect, maxWidth)
        val targetHeight = targetWidth / aspect
        val density = LocalDensity.current
        // scale converts on-screen pixels into canvas units. For example, a canvas 1080 wide shown
        // at 720 px gives 1.5, so a 10 px drag pans 15 canvas units.
        val scale = composer.canvas.width / with(density) { targetWidth.toPx() }
        // Maps 18 canvas units onto the preview's width and adds 6.dp. With a 360.dp preview of a
        // canvas 1080 wide, that is 6.dp + 6.dp = 12.dp; the clip and the border share the
        // resulting shape.
        val corner = targetWidth * (18f / composer.canvas.width) + 6.dp
        val shape = RoundedCornerShape(corner)
        Canvas(
            modifier =
                Modifier
                    .size(targetWidth, targetHeight)
                    .clip(shape)
                    .border(1.dp, colors.details.separator, shape)
                    .then(
                        if (composer.hasPhoto) {
                            // The pointerInput is keyed on both composer and scale, so the
                            // detector restarts whenever the format or the available width changes
                            // scale. Without scale in the key, the running gesture lambda would
                            // keep the old factor.
                            Modifier.pointerInput(composer, scale) {
                                // Each gesture event applies zoom before pan. The pan is converted
                                // into canvas units, and rotation and centroid are ignored.
                                detectTransformGestures { _, pan, zoom, _ ->
                                    composer.zoom(zoom)
                                    composer.pan(pan * scale)
                                }
                            }
                        } else {
                            Modifier
                        },
                    )
                    .semantics(mergeDescendants = false) {
                        contentDescription = previewDescription
                        if (composer.hasPhoto) {
                            // Accessibility services see the current zoom within PhotoFraming's
                            // MIN_ZOOM..MAX_ZOOM range. setProgress forwards their value to
                            // setZoom and returns true to report that it was handled.
                            progressBarRangeInfo = ProgressBarRangeInfo(composer.framing.zoom, PhotoFraming.MIN_ZOOM..PhotoFraming.MAX_ZOOM)
                            setProgress { value ->
                                composer.setZoom(value)
                                true
                            }
                        }
                    }
                    .testTag("resultPhoto.preview"),
        ) {
            // It passes the same eight inputs, in the same order, that render gives
            // renderResultPhoto. Any new input to the picture must be added to both calls, or the
            // preview and the shared image will differ.
            drawResultPhoto(
                composer.model,
                composer.layout,
                composer.format,
                composer.photo,
                composer.framing,
                composer.filter,
                colors,
                measurer,
            )
        }
    }
}

/**
 * Writes [image] as a PNG named [fileName] into the shared Pictures collection, under Pictures/OnePadel
 * on API 29+, where the entry stays pending until it is written. Returns false when it fails.
 */
private fun Context.saveToGallery(image: Bitmap, fileName: String): Boolean {
    // Every step runs inside one try, so any exception from the resolver, the stream or
    // compression comes back as false.
    try {
        val values =
            ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                // RELATIVE_PATH and IS_PENDING exist only from API 29. Older levels get just the
                // display name and MIME type.
                if (Build.VERSION.SDK_INT >= 29) {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/OnePadel")
                    // While IS_PENDING is 1, the new entry is not exposed to other apps. The
                    // update after the write sets it back to 0.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
            }
        // If the insert returns null, the function returns false before anything is written.
        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
        // use closes the stream even if compress throws. For PNG, the quality argument of 100 is
        // ignored, since the format is lossless.
        contentResolver.openOutputStream(uri)?.use { stream ->
            image.compress(Bitmap.CompressFormat.PNG, 100, stream)
        }
        if (Build.VERSION.SDK_INT >= 29) {
            // Clearing IS_PENDING after the bytes are written makes the finished image visible in
            // the collection.
            contentResolver.update(
                uri,
                ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                null,
                null,
            )
        }
        return true
    } catch (e: Exception) {
        return false
    }
}
