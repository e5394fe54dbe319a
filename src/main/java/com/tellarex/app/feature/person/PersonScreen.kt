/*
 * Shows one player's page from a view model keyed by the person id, collecting its state, game and
 * report flows and rendering either a short hidden-person page or the full one. Which dialog is up
 * lives in local saveable flags that the overflow menu and avatar set and the dialogs clear, while
 * each confirm, send or dismiss goes back to the model. Header, StatTiles and Streak turn a
 * PlayerDossier into avatar, badges, a stat row and a streak chip, each replacing its children's
 * accessibility semantics with one spoken phrase.
 */
package com.tellarex.app.feature.person

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.TrendingDown
import androidx.compose.material.icons.automirrored.rounded.TrendingUp
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.PanTool
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PersonOff
import androidx.compose.material.icons.rounded.PersonRemove
import androidx.compose.material.icons.rounded.Report
import androidx.compose.material.icons.rounded.Verified
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tellarex.app.R
import com.tellarex.app.feature.circle.CircleAvatarSizes
import com.tellarex.app.feature.circle.CircleIcons
import com.tellarex.app.feature.circle.CircleFigureLabel
import com.tellarex.app.feature.circle.CirclePodiumGlyph
import com.tellarex.app.feature.circle.CircleRetaGlyph
import com.tellarex.app.feature.circle.CircleStatTile
import com.tellarex.app.feature.circle.FriendsRateLimitedNotice
import com.tellarex.app.feature.circle.termFor
import com.tellarex.app.rememberAppContainer
import com.tellarex.app.ui.text
import com.tellarex.app.ui.components.OnePadelConfirmDialog
import com.tellarex.app.ui.components.OnePadelEmptyState
import com.tellarex.app.ui.components.OnePadelFaces
import com.tellarex.app.ui.components.OnePadelNoticeDialog
import com.tellarex.app.ui.components.OnePadelPage
import com.tellarex.app.ui.components.OnePadelPhotoViewer
import com.tellarex.app.ui.components.OnePadelScreen
import com.tellarex.app.ui.components.OnePadelStatusKind
import com.tellarex.app.ui.components.OnePadelStatusLabel
import com.tellarex.app.ui.components.rememberOnePadelFaces
import com.tellarex.app.ui.components.OnePadelPersonAvatar
import com.tellarex.app.ui.format.percent
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.isAccessibilityTextSize
import com.tellarex.core.results.PlayerDossier
import com.tellarex.engine.PersonID
import java.util.Locale
import kotlin.math.abs

/**
 * A player's page: header, record, friend actions, the current game, relations and
 * an invite card, with the dialogs for removing, reporting and blocking.
 */
@Composable
fun PersonScreen(
    personId: String,
    onBack: () -> Unit,
    onOpenTournament: (String) -> Unit,
) {
    val container = rememberAppContainer()
    // the key makes each person id get its own view model in the same store owner, so opening
    // another player's page does not reuse the first player's state.
    val model: PersonViewModel = viewModel(key = personId, factory = PersonViewModel.Factory(personId, container))
    val state by model.state.collectAsStateWithLifecycle()
    val game by model.game.collectAsStateWithLifecycle()
    val report by model.report.collectAsStateWithLifecycle()
    val faces = rememberOnePadelFaces()
    // one PersonID is built per composition and shared by the header avatar, the photo lookup and
    // the relations block, so all of them refer to the same person.
    val identity = PersonID(personId)
    // saveable, so an open confirmation survives a configuration change; null means no dialog, and
    // the when block further down maps each value to its dialog.
    var confirm by rememberSaveable { mutableStateOf<PersonConfirm?>(null) }
    var showReport by rememberSaveable { mutableStateOf(false) }
    var showPhoto by rememberSaveable { mutableStateOf(false) }

    // once this person is blocked, the page is left.
    LaunchedEffect(state.blocked) { if (state.blocked) onBack() }

    // the fallback label is also the name sent to block and report calls and shown in dialog
    // titles, so those never get an empty name.
    val name = state.name.ifEmpty { stringResource(R.string.person_player) }
    val isFriend = state.friendship == PersonFriendship.FRIEND
    // the signed-in profile's name with surrounding spaces trimmed; a missing profile, or a name
    // of only spaces, falls back to the localized word for "you".
    val you = faces.profile?.name?.trim().orEmpty().ifEmpty { stringResource(R.string.person_you) }
    // a hidden person never has a photo; otherwise a photo known to faces wins over the preview
    // URL, and this one value both enables the avatar tap and feeds the viewer.
    val photo = if (state.isHidden) null else faces.photoSource(identity) ?: state.previewPhotoUrl

    // copied into a local so the null check below smart-casts it; a property read through the
    // state delegate could not be smart-cast.
    val relations = state.relations

    OnePadelScreen(
        title = name,
        onBack = onBack,
        actions = {
            // a hidden person's page offers no actions.
            if (!state.isHidden && (isFriend || state.canBlock)) {
                // Report and Block appear only when canBlock is set, so a friend who cannot be
                // blocked gets a menu holding only Remove friend.
                PersonMoreMenu(
                    canRemoveFriend = isFriend,
                    canBlock = state.canBlock,
                    onRemoveFriend = { confirm = PersonConfirm.REMOVE_FRIEND },
                    onReport = { showReport = true },
                    onBlock = { confirm = PersonConfirm.BLOCK },
                )
            }
        },
    ) { padding ->
        OnePadelPage(Modifier.testTag("person.view"), padding) {
            // the hidden branch passes no dossier, so neither the streak chip nor the stat tiles
            // can appear for a hidden person.
            if (state.isHidden) {
                // a hidden person: only the header and an empty state.
                Header(name, identity, faces, hasAccount = state.hasAccount, dossier = null, state.previewPhotoUrl)
                OnePadelEmptyState(
                    title = stringResource(R.string.person_unavailable_title),
                    message = stringResource(R.string.person_unavailable_message),
                    icon = Icons.Rounded.PersonOff,
                )
                // leaves the page lambda early, skipping the friend button, game, relations and
                // invite card; the dialogs below are outside this lambda and still composed.
                return@OnePadelPage
            }

            // a dossier with zero sessions counts as none, so a player who never played shows only
            // the avatar, name and account badge.
            val dossier = state.dossier?.takeIf { it.sessionsPlayed > 0 }
            // the avatar opens the photo viewer only when there is a photo to show.
            Header(
                name,
                identity,
                faces,
                state.hasAccount,
                dossier,
                previewPhotoUrl = state.previewPhotoUrl,
                onPhoto = photo?.let { { showPhoto = true } },
            )

            // "not now" simply leaves the page through onBack; adding goes to the model, which may
            // set friendRateLimited and bring up that notice further down.
            PersonFriendButton(
                friendship = state.friendship,
                onAdd = model::addFriend,
                onNotNow = onBack,
            )

            // the game section exists only while the model's game flow holds a value.
            game?.let { PersonGameSection(it, faces) }

            if (relations != null) {
                PersonRelations(
                    relations = relations,
                    people = PersonRelationsPeople(faces, identity, name, you),
                    records = state.records,
                    onOpenTournament = onOpenTournament,
                )
            }

            // not offered on the signed-in player's own page.
            if (!state.isSelf) {
                PersonInviteCard(personId = personId, name = name)
            }
        }
    }

    // onDismiss clears confirm, while onConfirm hands the action straight to the model.
    when (confirm) {
        PersonConfirm.REMOVE_FRIEND -> OnePadelConfirmDialog(
            title = stringResource(R.string.person_remove_friend_title, name),
            confirmLabel = stringResource(R.string.person_remove_friend_confirm),
            onConfirm = model::removeFriend,
            onDismiss = { confirm = null },
            message = stringResource(R.string.person_remove_friend_message),
            confirmColor = OnePadelTheme.colors.states.destructive,
            testTag = "person.confirm.removeFriend",
        )

        // the name passed here is the displayed one, possibly the fallback label; when blocking
        // succeeds, state.blocked turns true and the LaunchedEffect above leaves the page.
        PersonConfirm.BLOCK -> OnePadelConfirmDialog(
            title = stringResource(R.string.person_block_title, name),
            confirmLabel = stringResource(R.string.person_block),
            onConfirm = { model.block(name) },
            onDismiss = { confirm = null },
            message = stringResource(R.string.person_block_message),
            confirmColor = OnePadelTheme.colors.states.destructive,
            testTag = "person.confirm.block",
        )

        null -> Unit
    }

    if (showReport) {
        // the sheet closes on send only when the model calls the completion lambda, so a failed
        // send can leave it open while the failure notice shows.
        PersonReportSheet(
            name = name,
            isSending = report.isSending,
            onSend = { reason, details, alsoBlock ->
                model.sendReport(reason, details, alsoBlock, name) { showReport = false }
            },
            onDismiss = { showReport = false },
        )
    }

    // photo is checked again because it can turn null, for example when the person becomes hidden,
    // while the saved flag is still true; nothing is drawn then and the flag stays set.
    if (showPhoto) {
        photo?.let { source ->
            OnePadelPhotoViewer(
                source = source,
                description = stringResource(R.string.person_photo, name),
                onDismiss = { showPhoto = false },
            )
        }
    }

    // arguments are positional, text first, then the dismiss action, then the title string,
    // matching the other notice dialogs in this screen; keep that order in step with
    // OnePadelNoticeDialog.
    if (report.failed) {
        OnePadelNoticeDialog(
            stringResource(R.string.common_check_connection),
            model::dismissReportFailure,
            stringResource(R.string.person_report_failed),
        )
    }

    if (report.thanks) {
        OnePadelNoticeDialog(
            stringResource(R.string.person_report_thanks_message),
            model::dismissReportThanks,
            stringResource(R.string.person_report_thanks_title),
        )
    }

    // the notice stays until the model clears the flag through this dismiss call.
    if (state.friendRateLimited) FriendsRateLimitedNotice(model::dismissFriendRateLimited)

    // the error value is turned into text by the app's text extension, so any error type that
    // extension handles can show here.
    state.blockError?.let { error ->
        OnePadelNoticeDialog(
            error.text(),
            model::dismissBlockError,
            stringResource(R.string.person_block_failed),
        )
    }
}

/**
 * The page's overflow menu: "Remove friend" for a friend, "Report" and "Block" where
 * blocking is allowed. Each entry closes the menu before it acts.
 */
@Composable
private fun PersonMoreMenu(
    canRemoveFriend: Boolean,
    canBlock: Boolean,
    onRemoveFriend: () -> Unit,
    onReport: () -> Unit,
    onBlock: () -> Unit,
) {
    // plain remember, not saveable, so the menu comes back closed after a configuration change.
    var menuOpen by remember { mutableStateOf(false) }
    val destructive = OnePadelTheme.colors.states.destructive
    Box {
        IconButton(onClick = { menuOpen = true }, modifier = Modifier.testTag("person.more")) {
            Icon(Icons.Rounded.MoreVert, contentDescription = null)
        }
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            // one shared builder, so every entry closes the menu before running its action and
            // only the entries flagged destructive take the destructive text and icon colour.
            val entry: @Composable (String, ImageVector, String, Boolean, () -> Unit) -> Unit =
                { text, icon, tag, isDestructive, action ->
                    val colors = if (isDestructive) {
                        MenuDefaults.itemColors(textColor = destructive, leadingIconColor = destructive)
                    } else {
                        MenuDefaults.itemColors()
                    }
                    DropdownMenuItem(
                        text = { Text(text) },
                        onClick = {
                            menuOpen = false
                            action()
                        },
                        modifier = Modifier.testTag(tag),
                        leadingIcon = { Icon(icon, contentDescription = null) },
                        colors = colors,
                    )
                }
            if (canRemoveFriend) {
                entry(
                    stringResource(R.string.friends_remove),
                    Icons.Rounded.PersonRemove,
                    "person.removeFriend",
                    false,
                    onRemoveFriend,
                )
            }
            // Report and Block share the canBlock gate, and only Block is drawn as destructive.
            if (canBlock) {
                entry(
                    stringResource(R.string.person_report),
                    Icons.Rounded.Report,
                    "person.report",
                    false,
                    onReport,
                )
                entry(
                    stringResource(R.string.person_block),
                    Icons.Rounded.PanTool,
                    "person.block",
                    true,
                    onBlock,
                )
            }
        }
    }
}

/**
 * Stacks the avatar, name, account or guest badge, an optional streak chip and, when a dossier is
 * given, the stat tiles. The avatar is clickable and labelled only when onPhoto is non-null;
 * without it the avatar gets a bare Modifier and is not a button.
 */
@Composable
private fun Header(
    name: String,
    personId: PersonID,
    faces: OnePadelFaces,
    hasAccount: Boolean,
    dossier: PlayerDossier?,
    previewPhotoUrl: String? = null,
    onPhoto: (() -> Unit)? = null,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp)
            .testTag("person.header"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val describePhoto = stringResource(R.string.person_view_photo, name)
            // the clip comes before clickable so the touch ripple stays inside the circle; the
            // click label and content description use the same localized phrase.
            val avatarModifier = if (onPhoto != null) {
                Modifier
                    .testTag("person.photo")
                    .clip(CircleShape)
                    .clickable(
                        onClickLabel = describePhoto,
                        role = Role.Button,
                        onClick = onPhoto,
                    )
                    .semantics(mergeDescendants = false) { contentDescription = describePhoto }
            } else {
                Modifier
            }
            // arguments are positional, so their order must follow OnePadelPersonAvatar's
            // parameter list.
            OnePadelPersonAvatar(
                faces,
                personId,
                name,
                CircleAvatarSizes.header,
                avatarModifier,
                previewPhotoUrl,
                true,
            )
            Text(
                text = name,
                color = OnePadelTheme.colors.headers.title,
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // exactly one badge shows: verified account when hasAccount is true, guest
                // otherwise.
                if (hasAccount) {
                    OnePadelStatusLabel(
                        text = stringResource(R.string.person_account),
                        icon = Icons.Rounded.Verified,
                        kind = OnePadelStatusKind.Confirmed,
                    )
                } else {
                    OnePadelStatusLabel(
                        text = stringResource(R.string.person_guest),
                        icon = Icons.Rounded.Person,
                        kind = OnePadelStatusKind.Neutral,
                    )
                }
                // a zero streak hides the chip; negative values still show, as a losing streak.
                dossier?.let {
                    if (it.currentStreak != 0) Streak(it.currentStreak)
                }
            }
        }

        dossier?.let { StatTiles(it) }
    }
}

// The sessions tile's caption: the plural term with a capital, after the brand mark.
@Composable
private fun sessionsStatIcon() {
    // termFor is given 2 to pick the term's plural form, as the tiles pass it a count; Locale.ROOT
    // keeps the capital letter the same on every device locale.
    CircleFigureLabel(termFor(2).replaceFirstChar { it.uppercase(Locale.ROOT) }, icon = { CircleRetaGlyph() })
}

/**
 * Caption for the podiums tile: the localized podium label after the podium glyph.
 */
@Composable
private fun podiumStatIcon() {
    CircleFigureLabel(stringResource(R.string.person_stat_podiums), icon = { CirclePodiumGlyph() })
}

/**
 * Draws four tiles (sessions, titles, podiums, win rate) in one row, or in rows of two at
 * accessibility text sizes, and replaces the whole group's semantics with one joined spoken
 * summary.
 */
@Composable
private fun StatTiles(dossier: PlayerDossier) {
    val colors = OnePadelTheme.colors
    // the titles figure turns gold once there is at least one title.
    val hasTitles = dossier.championCount > 0
    // the term follows the session count, so its form agrees with the number read out in the
    // summary.
    val term = termFor(dossier.sessionsPlayed)
    // the whole row is read out as one spoken summary.
    val summary = buildList {
        add(stringResource(R.string.person_summary_sessions, dossier.sessionsPlayed, term))
        add(pluralStringResource(R.plurals.person_spoken_titles, dossier.championCount, dossier.championCount))
        add(pluralStringResource(R.plurals.person_spoken_podiums, dossier.podiumCount, dossier.podiumCount))
        // the win-rate phrase is left out when no matches were played; its plural form follows
        // matchesPlayed. Example: 12 sessions, 1 title, 3 podiums and 7 won of 10 give four
        // phrases joined by ". ".
        if (dossier.matchesPlayed > 0) {
            add(
                pluralStringResource(
                    R.plurals.person_spoken_win_rate,
                    dossier.matchesPlayed,
                    percent(dossier.winRate),
                    dossier.matchesWon,
                    dossier.matchesPlayed,
                ),
            )
        }
    }.joinToString(". ")
    // each tile takes its Modifier from the caller because weight only exists inside the Row that
    // invokes them; the win-rate tile shows a dash instead of a percentage when no matches were
    // played.
    val tiles = listOf<@Composable (Modifier) -> Unit>(
            { m ->
                CircleStatTile(
                    value = dossier.sessionsPlayed.toString(),
                    tint = colors.headers.title,
                    modifier = m,
                ) { sessionsStatIcon() }
            },
            { m ->
                CircleStatTile(
                    value = dossier.championCount.toString(),
                    tint = if (hasTitles) colors.podium.gold else colors.headers.title,
                    modifier = m,
                ) {
                    // the trophy icon turns gold together with the titles figure, so both change
                    // at the first title.
                    CircleFigureLabel(stringResource(R.string.person_stat_titles)) {
                        Icon(
                            Icons.Rounded.EmojiEvents,
                            contentDescription = null,
                            modifier = Modifier.size(11.dp),
                            tint = if (hasTitles) colors.podium.gold else colors.details.icon,
                        )
                    }
                }
            },
            { m ->
                CircleStatTile(
                    value = dossier.podiumCount.toString(),
                    tint = colors.headers.title,
                    modifier = m,
                ) { podiumStatIcon() }
            },
            { m ->
                CircleStatTile(
                    value = if (dossier.matchesPlayed > 0) percent(dossier.winRate) else "–",
                    tint = colors.headers.title,
                    modifier = m,
                ) {
                    // the label with the won-of-played count beneath it
                    Column(
                        verticalArrangement = Arrangement.spacedBy(1.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // the icon and caption here are hidden from accessibility by the group's
                        // clearAndSetSemantics, which is why the summary repeats the won-of-played
                        // counts.
                        CircleFigureLabel(stringResource(R.string.person_stat_wins)) {
                            Icon(
                                CircleIcons.matches,
                                contentDescription = null,
                                modifier = Modifier.size(11.dp),
                                tint = colors.details.metadata,
                            )
                        }
                        Text(
                            text = stringResource(R.string.person_stat_won_of, dossier.matchesWon, dossier.matchesPlayed),
                            color = colors.details.metadata,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            },
        )
    // at accessibility text sizes the tiles wrap into rows of two, each row of
    // equal-height cells.
    val rows = if (isAccessibilityTextSize()) tiles.chunked(2) else listOf(tiles)
    // clearAndSetSemantics drops every tile's own semantics, so the spoken summary is the only
    // thing accessibility services read for the group.
    Column(
        modifier = Modifier
            .testTag("person.stats")
            .clearAndSetSemantics { contentDescription = summary },
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // four tiles give one row of four normally, or two rows of two when chunked.
        rows.forEach { row ->
            Row(
                modifier = Modifier.height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Min intrinsic height on the row plus fillMaxHeight lets every cell grow to the
                // tallest tile, and weight 1f splits the width evenly, so cells in a row share
                // size whatever their content.
                row.forEach { tile -> tile(Modifier.weight(1f).fillMaxHeight()) }
            }
        }
    }
}

/**
 * The sign picks the winning or losing plural and the up or down arrow, while the magnitude is the
 * number shown and spoken. Example: -3 gives the losing phrase for 3, a down arrow and the text
 * "3". A zero would take the losing branch, since only values above zero count as positive.
 */
@Composable
private fun Streak(streak: Int) {
    val magnitude = abs(streak)
    val positive = streak > 0
    val label = pluralStringResource(
        if (positive) R.plurals.person_streak_winning else R.plurals.person_streak_losing,
        magnitude,
        magnitude,
    )
    // the chip's semantics are replaced by the plural phrase, so only that sentence is read and
    // not the bare number.
    Row(
        modifier = Modifier
            .background(OnePadelTheme.colors.surfaces.grouped, CircleShape)
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .clearAndSetSemantics { contentDescription = label },
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (positive) Icons.AutoMirrored.Rounded.TrendingUp else Icons.AutoMirrored.Rounded.TrendingDown,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = OnePadelTheme.colors.details.metadata,
        )
        Text(
            text = magnitude.toString(),
            color = OnePadelTheme.colors.details.metadata,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
