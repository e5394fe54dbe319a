/*
 * Builds the Compose body of a sheet for finding friends from phone contacts, Google or Facebook,
 * and for adding them. The body reads three streams from FriendsSearchViewModel: the search state,
 * the set of people already added, and a rate-limit flag. Taps on a source button go through
 * handleSourceClick. For the phone, that means a permission check, an explanation dialog or the
 * settings page. Google goes to the model, whose authorizer launches consent through a launcher
 * attached by a DisposableEffect. Facebook goes to an auth page. After a search has run, matches
 * appear with open and add actions, followed by an invite share button; loadSettings runs once
 * when the sheet first composes.
 */
package com.tellarex.app.feature.circle

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.PanTool
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tellarex.app.R
import com.tellarex.app.feature.account.ProviderBrand
import com.tellarex.app.feature.account.ProviderButton
import com.tellarex.app.platform.account.rememberAuthPageOpener
import com.tellarex.app.rememberAppContainer
import com.tellarex.app.ui.shareText
import com.tellarex.app.ui.text
import com.tellarex.app.ui.components.OnePadelConfirmDialog
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.components.OnePadelFaces
import com.tellarex.app.ui.components.OnePadelLinkButton
import com.tellarex.app.ui.components.OnePadelPersonAvatar
import com.tellarex.app.ui.components.OnePadelSectionHeader
import com.tellarex.app.ui.components.OnePadelSecondaryButton
import com.tellarex.app.ui.components.rememberOnePadelFaces
import com.tellarex.app.ui.theme.OnePadelOpacity
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.friends.OnePadelContactSource
import com.tellarex.core.friends.OnePadelFriend
import com.tellarex.core.friends.OnePadelFriendSourceStatus
import com.tellarex.core.friends.OnePadelFriendsSearch
import com.tellarex.engine.PersonID

/**
 * The "Find friends" sheet body: intro, source buttons, matches and the
 * invite action.
 */
@Composable
fun FriendsSheetContent(
    onDone: () -> Unit,
    /** Opens a matched person's profile, given the raw person id. */
    onOpenPerson: (String) -> Unit,
) {
    // The container feeds the factory. The fixed key "friends" makes repeated calls under the same
    // ViewModelStoreOwner return the same model instance instead of building a new search.
    val container = rememberAppContainer()
    val model: FriendsSearchViewModel = viewModel(
        key = "friends",
        factory = FriendsSearchViewModel.Factory(container),
    )
    // Each stream is collected only while the lifecycle is at least STARTED, so no state updates
    // arrive while the host is stopped.
    val state by model.state.collectAsStateWithLifecycle()
    val friends by model.friends.collectAsStateWithLifecycle()
    val rateLimited by model.rateLimited.collectAsStateWithLifecycle()
    val faces = rememberOnePadelFaces()
    val context = LocalContext.current
    val openAuthPage = rememberAuthPageOpener()
    // This uses plain remember, not rememberSaveable, so the dialog flag resets to false if the
    // composition is recreated, for example after a configuration change.
    var showPermissionExplanation by remember { mutableStateOf(false) }
    // The Unit key makes this run once each time the sheet enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.loadSettings() }

    // The READ_CONTACTS result comes back here. A grant starts the phone search at once; a denial
    // is reported to the model, which decides the source status shown next.
    val phonePermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> if (granted) model.connectPhone() else model.permissionDenied() }

    // The launched result is forwarded to the model's authorizer.
    val googleConsent = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) { model.googleAuthorizer.onResult(it) }
    // The key covers both the model and the launcher, so a new launcher after recreation is
    // re-attached. Detaching on dispose stops the authorizer from keeping a launch function whose
    // composition has left. Consent results come back through googleConsent into onResult.
    DisposableEffect(model, googleConsent) {
        model.googleAuthorizer.attach(googleConsent::launch)
        onDispose { model.googleAuthorizer.detach() }
    }
    // Explain before the OS prompt whenever it can still be shown; otherwise
    // (permanently denied) deep-link to settings.
    if (showPermissionExplanation) {
        // Confirming launches the system permission prompt. The outcome comes back through
        // phonePermission, not through this dialog.
        OnePadelConfirmDialog(
            title = stringResource(R.string.circle_friends_find),
            message = stringResource(R.string.circle_friends_permission_explanation),
            confirmLabel = stringResource(R.string.common_continue),
            onConfirm = { phonePermission.launch(Manifest.permission.READ_CONTACTS) },
            onDismiss = { showPermissionExplanation = false },
        )
    }
    // The notice stays while the model's flag is true; its dismiss action clears the flag through
    // the model.
    if (rateLimited) {
        FriendsRateLimitedNotice { model.dismissRateLimited() }
    }

    // The phone branch checks in a fixed order. If the permission is already granted, the search
    // starts directly. Otherwise a NeedsPermission status sends the user to app settings. Any
    // other status shows the explanation dialog first. For example, a first tap without permission
    // shows the dialog. If the user then denies and the model sets NeedsPermission, the next tap
    // opens settings.
    fun handleSourceClick(source: OnePadelContactSource) {
        when (source) {
            OnePadelContactSource.PHONE -> when {
                hasContactsPermission(context) -> model.connectPhone()
                state.status(source) == OnePadelFriendSourceStatus.NeedsPermission ->
                    openAppSettings(context)
                else -> showPermissionExplanation = true
            }
            // The model starts the Google flow; any consent screen it needs is launched through
            // the launcher attached above.
            OnePadelContactSource.GOOGLE -> model.connectGoogle()
            // Whatever beginFacebook returns is handed straight to the auth page opener.
            OnePadelContactSource.FACEBOOK -> openAuthPage(model.beginFacebook())
        }
    }

    val colors = OnePadelTheme.colors
    // verticalScroll comes before both paddings, so the paddings sit inside the scrolled content.
    // The 28 dp bottom gap scrolls with the list instead of staying fixed.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(28.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.circle_friends_find),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                color = colors.headers.title,
            )
            TextButton(onClick = onDone) {
                Text(
                    stringResource(R.string.common_done),
                    color = colors.content.link,
                )
            }
        }

        Intro()

        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // One button is drawn per entry in state.sources, in that order, each with its own
            // status looked up from the state.
            for (source in state.sources) {
                SourceButton(
                    source = source,
                    status = state.status(source),
                    onClick = { handleSourceClick(source) },
                )
            }
        }

        // Until the first search finishes, only the header, intro and source buttons are shown.
        if (state.hasSearched) {
            // isFriend checks the separately collected friends set, so a row changes to the
            // "friend" marker once model.friends emits after add, even if the search state is
            // unchanged.
            Results(
                state = state,
                faces = faces,
                isFriend = { friends.contains(it) },
                onAdd = { model.add(it) },
                onOpenPerson = { id ->
                    // Close the sheet first, then open the profile.
                    onDone()
                    onOpenPerson(id)
                },
            )
            // Invite gets the activity context so the share sheet can be started from it.
            Invite(state, context)
        }

        if (state.isHiddenFromFriends) {
            Text(
                text = stringResource(R.string.circle_friends_hidden),
                modifier = Modifier.testTag("friends.hidden"),
                color = colors.details.metadata,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * This is true only when READ_CONTACTS is currently granted; it is checked at tap time, so a grant
 * made in settings is seen on the next tap.
 */
private fun hasContactsPermission(context: Context) =
    ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.READ_CONTACTS,
    ) == PackageManager.PERMISSION_GRANTED

/** Opens this app's page in the system settings. */
private fun openAppSettings(context: Context) {
    // The "package:<this app>" URI targets this app's details page. NEW_TASK is added because the
    // context may not be an Activity, and starting an activity from a non-Activity context needs
    // that flag.
    context.startActivity(
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

/**
 * Draws the illustration, title and privacy line above the source buttons. The negative spacing of
 * -19 dp makes each 62 dp badge overlap its neighbour by 19 dp. The Box around the middle badge
 * takes the badge's size, so the add marker's BottomEnd alignment puts it on that badge's
 * lower-right edge.
 */
@Composable
private fun Intro() {
    val colors = OnePadelTheme.colors
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Three overlapping person badges; the middle one carries an add marker.
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy((-19).dp),
            verticalAlignment = Alignment.Top,
        ) {
            badgeFace(alpha = 0.55f)
            Box(contentAlignment = Alignment.TopStart) {
                badgeFace(alpha = 1f)
                Icon(
                    Icons.Rounded.Add,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(26.dp)
                        .background(colors.results.favor, CircleShape)
                        .padding(5.dp),
                    tint = colors.actions.label,
                )
            }
            badgeFace(alpha = 0.55f)
        }
        Text(
            stringResource(R.string.circle_friends_intro_title),
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
            color = colors.headers.title,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Rounded.Lock,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = colors.content.secondary,
            )
            Text(
                stringResource(R.string.circle_friends_intro_reassurance),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
                color = colors.content.secondary,
            )
        }
    }
}

/**
 * Draws one circular person badge. The alpha is applied only to the icon tint; the raised circle
 * behind it stays fully opaque, so the side badges fade only their figure.
 */
@Composable
private fun badgeFace(alpha: Float) {
    val colors = OnePadelTheme.colors
    Box(
        modifier = Modifier
            .size(62.dp)
            .background(colors.surfaces.raised, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Rounded.Person,
            contentDescription = null,
            modifier = Modifier.size(34.dp),
            tint = colors.details.icon.copy(alpha = alpha),
        )
    }
}

/**
 * Maps a source to its brand and label, then draws the provider button with an optional status
 * pill underneath. Working shows a spinner and disables the button. Unavailable dims it to the
 * disabled opacity and disables it. Every other status leaves it enabled. The test tag is built
 * from the source's rawValue.
 */
@Composable
private fun SourceButton(
    source: OnePadelContactSource,
    status: OnePadelFriendSourceStatus,
    onClick: () -> Unit,
) {
    val colors = OnePadelTheme.colors
    val working = status == OnePadelFriendSourceStatus.Working
    val unavailable = status == OnePadelFriendSourceStatus.Unavailable
    // The when covers every source with no else branch, so adding a source value breaks
    // compilation here until it gets a brand and label.
    val (brand, labelRes) = when (source) {
        OnePadelContactSource.PHONE ->
            ProviderBrand.Contacts to R.string.circle_friends_source_phone
        OnePadelContactSource.GOOGLE ->
            ProviderBrand.GoogleLight to R.string.circle_friends_source_google
        OnePadelContactSource.FACEBOOK ->
            ProviderBrand.Facebook to R.string.circle_friends_source_facebook
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        ProviderButton(
            brand = brand,
            label = stringResource(labelRes),
            onClick = onClick,
            modifier = Modifier.alpha(if (unavailable) OnePadelOpacity.disabled else 1f),
            loading = working,
            enabled = !working && !unavailable,
            testTag = "friends.connect.${source.rawValue}",
        )

        // The pill is a text, icon and tint triple, or null when no pill is wanted; Working and
        // any other unlisted status get none. Connected and Failed are matched with is because
        // they carry data, while the others are compared with ==. For Connected with found = 0,
        // the "none" string and metadata tint are used. With found = 3, the plural is picked by 3
        // and formatted with 3, and the favour tint is used.
        val statusPill = when {
            status is OnePadelFriendSourceStatus.Connected -> {
                val found = status.found
                val text = if (found == 0) {
                    stringResource(R.string.circle_friends_found_none)
                } else {
                    pluralStringResource(R.plurals.circle_friends_found, found, found)
                }
                Triple(
                    text,
                    Icons.Rounded.CheckCircle,
                    if (found > 0) colors.results.favor else colors.details.metadata,
                )
            }
            status == OnePadelFriendSourceStatus.NeedsPermission -> {
                // Phone permission copy differs from the shared copy used for the Google and
                // Facebook permission prompts.
                val resource = if (source == OnePadelContactSource.PHONE)
                    R.string.circle_friends_phone_needs_permission
                else R.string.circle_friends_provider_needs_permission
                Triple(
                    stringResource(resource),
                    Icons.Rounded.PanTool,
                    colors.details.metadata,
                )
            }
            status == OnePadelFriendSourceStatus.Unavailable ->
                Triple(
                    stringResource(R.string.circle_friends_coming_soon),
                    Icons.Rounded.Schedule,
                    colors.details.metadata,
                )
            status is OnePadelFriendSourceStatus.Failed ->
                Triple(
                    stringResource(R.string.circle_friends_failed),
                    Icons.Rounded.Warning,
                    colors.details.metadata,
                )
            else -> null
        }
        // The same tint colours both the icon and the text of the pill.
        if (statusPill != null) {
            val (text, icon, tint) = statusPill
            Row(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .testTag("friends.status.${source.rawValue}"),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    icon,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = tint,
                )
                Text(
                    text,
                    style = MaterialTheme.typography.bodySmall,
                    color = tint,
                )
            }
        }
        // A failure shows the model's message under the generic failed pill, so the user sees both
        // the summary and the specific reason.
        if (status is OnePadelFriendSourceStatus.Failed) {
            Text(
                status.message.text(),
                style = MaterialTheme.typography.bodySmall,
                color = colors.details.metadata,
            )
        }
    }
}

/**
 * Lists the search matches, or an empty-state line when there are none. The header subtitle
 * appears only when there are matches. A divider goes between rows but not after the last one:
 * with three matches, dividers follow indexes 0 and 1, since lastIndex is 2.
 */
@Composable
private fun Results(
    state: OnePadelFriendsSearch.State,
    faces: OnePadelFaces,
    isFriend: (PersonID) -> Boolean,
    onAdd: (OnePadelFriend) -> Unit,
    onOpenPerson: (String) -> Unit,
) {
    val colors = OnePadelTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OnePadelSectionHeader(
            title = stringResource(R.string.circle_friends_results_title),
            subtitle = if (state.friends.isEmpty()) null
            else stringResource(R.string.circle_friends_results_note),
        )
        if (state.friends.isEmpty()) {
            Text(
                stringResource(R.string.circle_friends_nobody_yet),
                modifier = Modifier.testTag("friends.empty"),
                color = colors.content.secondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            Column {
                state.friends.forEachIndexed { index, friend ->
                    FriendRow(
                        friend = friend,
                        faces = faces,
                        isFriend = isFriend(friend.personId),
                        onAdd = { onAdd(friend) },
                        onClick = { onOpenPerson(friend.personId.rawValue) },
                    )
                    if (index < state.friends.lastIndex) OnePadelDivider()
                }
            }
            Text(
                stringResource(R.string.friends_sheet_note),
                modifier = Modifier.testTag("friends.note"),
                color = colors.details.metadata,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Draws one match row. The inner Row takes weight 1f, so the trailing marker or add button keeps
 * its natural width and the rest is clickable to open the profile. The test tags all extend the
 * "friends.match.<id>" prefix: ".friend" for the marker and ".add" for the button.
 */
@Composable
private fun FriendRow(
    friend: OnePadelFriend,
    faces: OnePadelFaces,
    isFriend: Boolean,
    onAdd: () -> Unit,
    onClick: () -> Unit,
) {
    val colors = OnePadelTheme.colors
    val testPrefix = "friends.match.${friend.personId.rawValue}"
    Row(
        modifier = Modifier
            .testTag(testPrefix)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The whole row opens the profile.
        Row(
            modifier = Modifier
                .weight(1f)
                .clickable(role = Role.Button, onClick = onClick)
                .padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OnePadelPersonAvatar(
                faces = faces,
                personId = friend.personId,
                name = friend.displayName,
                size = CircleAvatarSizes.row,
            )
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    friend.displayName,
                    color = colors.headers.title,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    via(friend),
                    color = colors.details.metadata,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Already-added people get a quiet, non-interactive marker instead
        // of the add button.
        if (isFriend) {
            Row(
                modifier = Modifier
                    .testTag("$testPrefix.friend")
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Rounded.Check,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = colors.details.metadata,
                )
                Text(
                    stringResource(R.string.friends_is_friend),
                    style = MaterialTheme.typography.labelLarge,
                    color = colors.details.metadata,
                )
            }
        } else {
            // The add button calls onAdd only; the row switches to the marker when isFriend later
            // becomes true.
            OnePadelLinkButton(
                text = stringResource(R.string.friends_add),
                onClick = onAdd,
                modifier = Modifier.testTag("$testPrefix.add"),
                icon = Icons.Rounded.PersonAdd,
            )
        }
    }
}

/**
 * Builds the "found via" line by mapping each of the friend's sources to a label and joining them
 * with " · ". A phone source uses the contact name when it is non-null and falls back to the
 * generic contacts label. For example, sources PHONE and GOOGLE with a null contactName give
 * "<contacts label> · <Google label>". An empty sources list gives an empty string, and the order
 * follows friend.sources.
 */
@Composable
private fun via(friend: OnePadelFriend): String {
    val labels = friend.sources.map { source ->
        when (source) {
            OnePadelContactSource.PHONE -> friend.contactName
                ?.let { stringResource(R.string.circle_friends_via_contact, it) }
                ?: stringResource(R.string.circle_friends_via_contacts)
            OnePadelContactSource.GOOGLE ->
                stringResource(R.string.circle_friends_via_google)
            OnePadelContactSource.FACEBOOK ->
                stringResource(R.string.circle_friends_via_facebook)
        }
    }
    return labels.joinToString(" · ")
}

/**
 * Shows how many phone contacts lack an account, then offers a share of an invite text. The
 * message is the invite string formatted with another resource string as its argument. The count
 * line appears only when the count is above zero; the count is both the plural quantity and the
 * format argument. The share uses the invite title as both the button text and the subject.
 */
@Composable
private fun Invite(state: OnePadelFriendsSearch.State, context: Context) {
    val message = stringResource(
        R.string.circle_friends_invite_message,
        stringResource(R.string.common_term_many),
    )
    val shareTitle = stringResource(R.string.circle_friends_invite_title)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (state.phoneContactsWithoutAccount > 0) {
            Text(
                pluralStringResource(
                    R.plurals.circle_friends_without_account,
                    state.phoneContactsWithoutAccount,
                    state.phoneContactsWithoutAccount,
                ),
                color = OnePadelTheme.colors.content.secondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        OnePadelSecondaryButton(
            text = shareTitle,
            onClick = { context.shareText(message, subject = shareTitle) },
            modifier = Modifier.testTag("friends.invite"),
            leadingIcon = Icons.Rounded.Share,
        )
    }
}
