/*
 * Draws the relations section of a person screen, choosing what to show from a relations object
 * whose status is already decided: one of two empty states, a single empty Against line, or one
 * block per relation kind. Each block is a header, then either a summary card and a list of
 * meetings, or a muted empty line. The summary turns the win, tie and loss counts into the shared
 * circle record and adds labels, an optional point difference and a row of recent results. Matches
 * arrive newest last: the form row keeps that order, while the meetings list reverses it. The
 * summary card and each match row clear their children's semantics and set one spoken description,
 * built from the same strings they display.
 */
package com.tellarex.app.feature.person

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.DragHandle
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.HighlightOff
import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.tellarex.app.R
import com.tellarex.app.feature.circle.CircleFigureLabel
import com.tellarex.app.feature.circle.CircleFigures
import com.tellarex.app.feature.circle.CircleIcons
import com.tellarex.app.feature.circle.CircleLegend
import com.tellarex.app.feature.circle.CircleRecordBar
import com.tellarex.app.feature.circle.spokenRecord
import com.tellarex.app.feature.circle.termFor
import com.tellarex.app.ui.components.LocalOnePadelOpenPerson
import com.tellarex.app.ui.components.OnePadelAvatar
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.components.OnePadelEmptyState
import com.tellarex.app.ui.components.OnePadelFaces
import com.tellarex.app.ui.components.OnePadelPersonAvatar
import com.tellarex.app.ui.format.rememberLocale
import com.tellarex.app.ui.format.shortDate
import com.tellarex.app.ui.format.signed
import com.tellarex.app.ui.format.rememberDialect
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.isAccessibilityTextSize
import com.tellarex.app.ui.theme.tabular
import com.tellarex.core.model.ScoreUnit
import com.tellarex.core.model.TournamentRecord
import com.tellarex.core.results.MatchOutcome
import com.tellarex.core.results.OnePadelCircleRecord
import com.tellarex.core.results.OnePadelPersonRelations
import com.tellarex.core.results.OnePadelRelationKind
import com.tellarex.core.results.OnePadelRelationMatch
import com.tellarex.core.results.OnePadelRelationRecord
import com.tellarex.engine.PersonID

/**
 * The viewer's relations with one person: the record against them and together with them, one block per kind.
 * Which state applies is decided upstream ([OnePadelPersonRelations.status]); this screen only draws what it is handed.
 */
@Composable
fun PersonRelations(
    relations: OnePadelPersonRelations,
    people: PersonRelationsPeople,
    records: List<TournamentRecord>,
    onOpenTournament: (String) -> Unit,
) {
    // Each status maps to exactly one view. The two non-available statuses show fixed texts and
    // ignore people, records and the callback.
    when (relations.status) {
        // An unlinked viewer gets the remove-circle icon. The same-person state below omits the
        // icon argument.
        OnePadelPersonRelations.Status.VIEWER_UNLINKED -> OnePadelEmptyState(
            title = stringResource(R.string.person_unlinked_title),
            message = stringResource(R.string.person_unlinked_message),
            icon = Icons.Rounded.RemoveCircleOutline,
        )
        OnePadelPersonRelations.Status.SAME_PERSON -> OnePadelEmptyState(
            title = stringResource(R.string.person_same_title),
            message = stringResource(R.string.person_same_message),
        )
        // isEmpty is checked before order is walked, so an empty relations object draws one
        // Against header and one line rather than an empty line per kind. The tag is the one
        // RelationBlock gives an Against block, so tests find the section in both cases.
        OnePadelPersonRelations.Status.AVAILABLE -> if (relations.isEmpty) {
            // Nothing to show yet: one empty line under the Against header.
            Column(
                modifier = Modifier.testTag("person.against"),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The legend is off here, in line with RelationBlock, which also drops it whenever
                // a kind has no record to show figures for.
                RelationHeader(OnePadelRelationKind.AGAINST, showsLegend = false)
                // Uses the generic relations-empty text and its own tag, not the per-kind empty
                // texts RelationBlock uses.
                EmptyLine(stringResource(R.string.person_relations_empty), tag = "person.relations.empty")
            }
        } else {
            // One block per kind, in the relations' own order.
            relations.order.forEachIndexed { index, kind ->
                RelationBlock(
                    kind = kind,
                    record = relations.record(kind),
                    // Only the first block shows the legend.
                    showsLegend = index == 0,
                    people = people,
                    records = records,
                    onOpenTournament = onOpenTournament,
                )
            }
        }
    }
}

/** The header title for a relation kind. */
@Composable
private fun relationTitle(kind: OnePadelRelationKind): String = stringResource(
    if (kind == OnePadelRelationKind.AGAINST) R.string.person_against else R.string.person_together,
)

/**
 * Draws a kind's icon and title as one heading. clearAndSetSemantics on the inner row replaces the
 * icon's and text's semantics with just the title, while the legend sits outside that row and
 * keeps its own semantics.
 */
@Composable
private fun RelationHeader(kind: OnePadelRelationKind, showsLegend: Boolean) {
    val colors = OnePadelTheme.colors
    val title = relationTitle(kind)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the title row all the width left over, which pushes the optional legend
        // to the end of the header.
        Row(
            modifier = Modifier
                .weight(1f)
                .clearAndSetSemantics {
                    contentDescription = title
                    heading()
                },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = if (kind == OnePadelRelationKind.AGAINST) {
                    CircleIcons.against
                } else {
                    CircleIcons.together
                },
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = colors.details.icon,
            )
            Text(
                text = title,
                color = colors.headers.title,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        if (showsLegend) CircleLegend()
    }
}

/** A muted line saying there is nothing to show yet. */
@Composable
private fun EmptyLine(text: String, tag: String) {
    // The icon and the text share the muted metadata colour. The icon has no description, so only
    // the text is read aloud.
    val colors = OnePadelTheme.colors
    Row(
        modifier = Modifier.testTag(tag),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Rounded.RemoveCircleOutline,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = colors.details.metadata,
        )
        Text(
            text,
            color = colors.details.metadata,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** One kind: the header (legend on the first), then the record block when there is a record, else the empty line. */
@Composable
private fun RelationBlock(
    kind: OnePadelRelationKind,
    record: OnePadelRelationRecord?,
    showsLegend: Boolean,
    people: PersonRelationsPeople,
    records: List<TournamentRecord>,
    onOpenTournament: (String) -> Unit,
) {
    // This one check picks the block's tag, the empty message and that message's tag, so any kind
    // other than AGAINST is treated as Together throughout the block, as relationTitle also does.
    val isAgainst = kind == OnePadelRelationKind.AGAINST
    Column(
        modifier = Modifier
            .testTag(if (isAgainst) "person.against" else "person.together"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The legend needs both the caller's flag and a record. PersonRelations sets the flag only
        // for index 0, so a first kind without a record leaves every block without a legend. For
        // example, with order [AGAINST, TOGETHER] and no Against record, the Together block is
        // drawn legend-free too.
        RelationHeader(kind, showsLegend = showsLegend && record != null)
        if (record != null) {
            Summary(kind, record, people)
            MatchesList(kind, record, people, records, onOpenTournament)
        } else {
            EmptyLine(
                stringResource(
                    if (isAgainst) R.string.person_against_empty else R.string.person_together_empty,
                ),
                tag = if (isAgainst) "person.against.empty" else "person.together.empty",
            )
        }
    }
}

/**
 * Builds the summary card for one kind. Every displayed string is computed before layout, so the
 * same values feed both the visible labels and the single spoken description set on the card.
 */
@Composable
private fun Summary(kind: OnePadelRelationKind, record: OnePadelRelationRecord, people: PersonRelationsPeople) {
    val colors = OnePadelTheme.colors
    // The record in the shared circle format.
    val circleRecord = OnePadelCircleRecord(record.wins, record.ties, record.losses)
    // The session term is chosen from the session count and reused in the visible sessions label
    // and the spoken played sentence, so the two agree.
    val sessionTerm = termFor(record.sessions)
    // Read once here; it decides below whether the labels stack in a column or share a row.
    val accessibilityTextSize = isAccessibilityTextSize()
    val played = pluralStringResource(R.plurals.person_summary_matches, record.played, record.played)
    val sessions = stringResource(R.string.person_summary_sessions, record.sessions, sessionTerm)
    // diff stays null when there is no aggregate point difference. Both the ± label and its spoken
    // sentence are then left out.
    val diff = record.aggregatePointDiff?.let {
        stringResource(R.string.person_summary_points, signed(it))
    }
    // The last meetings for the form row; matches are already newest last.
    val recent = record.matches.takeLast(FORM_LENGTH)
    // The whole card is read out as one description.
    val spoken = buildList {
        add(relationTitle(kind))
        add(spokenRecord(circleRecord))
        add(stringResource(R.string.person_spoken_balance, signed(record.balance)))
        add(pluralStringResource(R.plurals.person_spoken_played, record.played, record.played, record.sessions, sessionTerm))
        record.aggregatePointDiff?.let { add(stringResource(R.string.person_spoken_point_diff, signed(it))) }
        // The spoken last-N sentence and the form row share one guard: played of at least
        // PREVIEW_MATCHES. The sentence therefore mentions the form only when it is drawn.
        // recent.size is at most FORM_LENGTH, so with 14 matches the sentence names 10 and counts
        // the wins among the last 10.
        if (record.played >= PREVIEW_MATCHES) {
            add(stringResource(R.string.person_spoken_last_n, recent.size, recent.count { it.outcome == MatchOutcome.WIN }))
        }
    }.joinToString(". ")
    val viewerId = people.faces.viewerId
    OnePadelCard(
        modifier = Modifier
            .testTag(if (kind == OnePadelRelationKind.AGAINST) "h2h.balance" else "person.together.balance")
            .clearAndSetSemantics { contentDescription = spoken },
        padding = 14.dp,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            // Against: viewer, figures, person; Together: both faces side by side, then the figures.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                val figureStyle = MaterialTheme.typography.headlineSmall.copy(
                    fontWeight = FontWeight.Bold,
                )
                // Against places the viewer on the left and the person on the right. The two
                // weighted spacers split the free width equally, which centres the figures between
                // the faces.
                if (kind == OnePadelRelationKind.AGAINST) {
                    Face(people.faces, viewerId, people.viewerName, 48.dp)
                    Spacer(Modifier.weight(1f))
                    CircleFigures(circleRecord, style = figureStyle)
                    Spacer(Modifier.weight(1f))
                    Face(people.faces, people.personId, people.personName, 48.dp)
                } else {
                    // The -12 dp spacing overlaps the two 48 dp faces. The single trailing spacer
                    // keeps the figures right after the faces instead of centring them.
                    Row(horizontalArrangement = Arrangement.spacedBy(-12.dp), verticalAlignment = Alignment.Top) {
                        Face(people.faces, viewerId, people.viewerName, 48.dp)
                        Face(people.faces, people.personId, people.personName, 48.dp)
                    }
                    CircleFigures(circleRecord, style = figureStyle)
                    Spacer(Modifier.weight(1f))
                }
            }
            CircleRecordBar(circleRecord, Modifier, 10.dp, 4.dp)
            // The labels are held in one composable lambda so the same set can be placed either in
            // a column or in a row below. The set is sessions and played, plus the difference when
            // diff is not null.
            val labels: @Composable () -> Unit = {
                CircleFigureLabel(
                    text = sessions,
                    icon = {
                        Icon(
                            Icons.Rounded.People,
                            null,
                            modifier = Modifier.size(14.dp),
                            tint = OnePadelTheme.colors.details.metadata,
                        )
                    },
                )
                CircleFigureLabel(
                    text = played,
                    icon = { Icon(CircleIcons.matches, null, modifier = Modifier.size(11.dp), tint = colors.details.metadata) },
                )
                diff?.let {
                    CircleFigureLabel(
                        text = it,
                        icon = { Text("±", color = colors.details.metadata, style = MaterialTheme.typography.labelSmall) },
                    )
                }
            }
            // The labels stack at the accessibility text size, otherwise they share one row.
            if (accessibilityTextSize) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) { labels() }
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) { labels() }
            }
            // The threshold uses record.played rather than the match list length, matching the
            // spoken last-N guard above.
            if (record.played >= PREVIEW_MATCHES) Form(recent)
        }
    }
}

/** The recent meetings as coloured squares in reading order, newest last. */
@Composable
private fun Form(recent: List<OnePadelRelationMatch>) {
    val colors = OnePadelTheme.colors
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(R.string.person_last_n, recent.size),
            color = colors.details.metadata,
            style = MaterialTheme.typography.labelMedium,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // One 16 dp rounded square per match, in list order. A loss here uses the results loss
            // colour, unlike MatchRow, which tints its loss mark with the secondary content
            // colour.
            recent.forEach { match ->
                val color = when (match.outcome) {
                    MatchOutcome.WIN -> colors.results.win
                    MatchOutcome.TIE -> colors.results.tie
                    MatchOutcome.LOSS -> colors.results.loss
                }
                Box(Modifier.size(16.dp).background(color, RoundedCornerShape(3.dp)))
            }
        }
    }
}

/**
 * A person's face. With an id it is the avatar that opens the person; without one it is drawn with no destination to open.
 */
@Composable
private fun Face(faces: OnePadelFaces, id: PersonID?, name: String, size: Dp, modifier: Modifier = Modifier) {
    // With an id, the avatar is given the person to open. Without one, LocalOnePadelOpenPerson is
    // set to null around a plain avatar built from the name, so that avatar sees no open-person
    // handler.
    if (id != null) {
        OnePadelPersonAvatar(
            faces = faces,
            personId = id,
            name = name,
            size = size,
            modifier = modifier,
        )
    } else {
        CompositionLocalProvider(LocalOnePadelOpenPerson provides null) {
            OnePadelAvatar(faces.face(name, null), size = size, modifier = modifier)
        }
    }
}

/**
 * The meetings under the summary, newest first and capped at [PREVIEW_MATCHES] until expanded. Each row opens the
 * tournament it was played in.
 */
@Composable
private fun MatchesList(
    kind: OnePadelRelationKind,
    record: OnePadelRelationRecord,
    people: PersonRelationsPeople,
    records: List<TournamentRecord>,
    onOpenTournament: (String) -> Unit,
) {
    // Expansion is stored with rememberSaveable keyed by kind. The Against and Together lists keep
    // separate states, and a different kind starts collapsed.
    val isAgainst = kind == OnePadelRelationKind.AGAINST
    val colors = OnePadelTheme.colors
    // Collapsed by default; saved per kind.
    var expanded by rememberSaveable(kind) { mutableStateOf(false) }
    // asReversed returns a reversed view over the newest-last matches, giving newest first. shown
    // then keeps the first PREVIEW_MATCHES of that view unless the list is expanded. With 5
    // matches collapsed, the 3 newest show.
    val recent = record.matches.asReversed()
    val shown = if (expanded) recent else recent.take(PREVIEW_MATCHES)
    Column(
        modifier = Modifier.testTag(if (isAgainst) "h2h.meetings" else "person.together.matches"),
        verticalArrangement = Arrangement.Top,
    ) {
        // Each row finds its tournament with a linear search by id. When none matches, the row
        // falls back to generic title and date text, but it still passes the match's tournament id
        // to onOpenTournament.
        shown.forEachIndexed { i, match ->
            val tournamentRecord = records.firstOrNull { it.id == match.tournamentID }
            MatchRow(kind, match, people, tournamentRecord) { onOpenTournament(match.tournamentID) }
            // Dividers go only between rows, never after the last one.
            if (i < shown.lastIndex) OnePadelDivider()
        }
        // The toggle appears only when there are more meetings than the preview holds. Tapping it
        // flips expanded, and its own divider separates it from the last row.
        if (recent.size > PREVIEW_MATCHES) {
            OnePadelDivider()
            Row(
                modifier = Modifier
                    .testTag(if (isAgainst) "person.against.all" else "person.together.all")
                    .fillMaxWidth()
                    .clickable(role = Role.Button) { expanded = !expanded }
                    .padding(vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = if (expanded) {
                        stringResource(R.string.person_show_less)
                    } else {
                        // The collapsed label carries the total count, not the number hidden. With
                        // 5 meetings it passes 5, although 2 are hidden.
                        stringResource(R.string.person_see_all, recent.size)
                    },
                    modifier = Modifier.weight(1f),
                    color = colors.headers.title,
                    style = MaterialTheme.typography.titleSmall,
                )
                Icon(
                    imageVector = if (expanded) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = colors.details.icon,
                )
            }
        }
    }
}

/**
 * Draws one meeting as a clickable row: the outcome mark, the faces on the other side, title,
 * date, score and the pairs line. The whole row is read as one description.
 */
@Composable
private fun MatchRow(
    kind: OnePadelRelationKind,
    match: OnePadelRelationMatch,
    people: PersonRelationsPeople,
    record: TournamentRecord?,
    onClick: () -> Unit,
) {
    val colors = OnePadelTheme.colors
    val accessibilityTextSize = isAccessibilityTextSize()
    // Without a tournament record, the title becomes the singular session term with its first
    // letter capitalised.
    val tournament = record?.displayTitle(rememberDialect())
        ?: termFor(1).replaceFirstChar { it.uppercase() }
    // The date prefers the match's own time, then the tournament's date, then a fixed no-date
    // text.
    val meetDate = match.occurredAtEpochMillis ?: record?.dateEpochMillis
    val date = meetDate?.let { shortDate(it, rememberLocale()) }
        ?: stringResource(R.string.person_no_date)
    // The score is mine then theirs, joined by an en dash. An unknown unit appends " ?", so 6 and
    // 4 become "6–4 ?".
    val score = "${match.scoreMine}–${match.scoreTheirs}" +
        if (match.scoreUnit == ScoreUnit.UNKNOWN) " ?" else ""
    // The viewer appears under the localised you text, and the person under people.firstName,
    // which pairsLine uses unshortened.
    val pairs = pairsLine(
        kind,
        match,
        stringResource(R.string.person_you),
        people.firstName,
    )
    val outcome = outcomeLabel(match.outcome)
    // Each outcome pairs a mark with a tint. Losses use the secondary content colour, not the
    // results loss colour.
    val (mark, tint) = when (match.outcome) {
        MatchOutcome.WIN -> Icons.Rounded.CheckCircle to colors.results.win
        MatchOutcome.TIE -> Icons.Rounded.DragHandle to colors.results.tie
        MatchOutcome.LOSS -> Icons.Rounded.HighlightOff to colors.content.secondary
    }
    // The spoken text repeats the visible fields in a fixed order, outcome first, joined by full
    // stops. It replaces the semantics of the row's children.
    val spoken = "$outcome. $tournament. $date. $score. $pairs"
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 8.dp)
            .clearAndSetSemantics { contentDescription = spoken },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(mark, contentDescription = null, modifier = Modifier.width(24.dp).size(24.dp), tint = tint)
        // The faces on the other side of the match; Against puts the person first.
        val others = otherSide(kind, match, people.personId, people.personName)
        // The -10 dp spacing overlaps the 30 dp faces. Entries with a null id are drawn by Face
        // without a destination.
        Row(horizontalArrangement = Arrangement.spacedBy(-10.dp), verticalAlignment = Alignment.Top) {
            others.forEach { (id, name) ->
                Face(
                    people.faces,
                    id,
                    name,
                    30.dp,
                    // A ring in the background colour separates the overlapping faces.
                    Modifier.border(2.dp, colors.surfaces.background, CircleShape),
                )
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Title, date and score share one bottom-aligned line. The weighted spacer pushes the
            // score to the end, while the title, weighted without fill, grows only as far as it
            // needs.
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = tournament,
                    // Keeps its own width and ellipsizes only when it must.
                    modifier = Modifier.weight(1f, fill = false),
                    color = colors.headers.title,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // At the accessibility text size the date moves to the line below.
                if (!accessibilityTextSize) {
                    Text(
                        text = "· $date",
                        color = colors.details.metadata,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                    )
                }
                Spacer(Modifier.weight(1f))
                Text(
                    text = score,
                    color = colors.headers.title,
                    style = MaterialTheme.typography.titleSmall.tabular().copy(fontWeight = FontWeight.Bold),
                )
            }
            // At the accessibility text size, the date joins the pairs line here, because the
            // title line above drops it.
            Text(
                if (accessibilityTextSize) "$date · $pairs" else pairs,
                color = colors.details.metadata,
                style = MaterialTheme.typography.bodySmall,
                // Two lines at the accessibility text size.
                maxLines = if (accessibilityTextSize) 2 else 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Icon(
            imageVector = Icons.Rounded.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.details.icon,
        )
    }
}

/** Your side's first names joined by " & ", then the other side's after " · " when there is one. */
fun pairsLine(
    kind: OnePadelRelationKind,
    match: OnePadelRelationMatch,
    you: String,
    firstName: String,
): String {
    // Names from the match are shortened to their first word. The person is passed in as firstName
    // and used as given. For Against, with you "You", firstName "Pp", partners ["Aa Bb"] and
    // opponents ["Cc Dd"], the result is "You & Aa · Pp & Cc".
    val theirs = match.otherOpponents.map(::nameFirstWord)
    val partners: List<String>
    val opponents: List<String>
    if (kind == OnePadelRelationKind.AGAINST) {
        partners = listOf(you) + match.otherPartners.map(::nameFirstWord)
        opponents = listOf(firstName) + theirs
    } else {
        // Together puts the viewer and the person on the home side. With no other opponents, the
        // line is just the home names, for example "You & Pp".
        partners = listOf(you, firstName) + match.otherPartners.map(::nameFirstWord)
        opponents = theirs
    }
    val home = partners.joinToString(" & ")
    // The " · " separator is added only when the opposing side has at least one name.
    return if (opponents.isEmpty()) home else "$home · ${opponents.joinToString(" & ")}"
}

/**
 * Takes the text before the first space. When that part is empty, as for "" or a name starting
 * with a space, the whole name is returned unchanged. "Aa Bb Cc" gives "Aa".
 */
private fun nameFirstWord(name: String) = name.split(" ").firstOrNull()?.takeIf { it.isNotEmpty() } ?: name

/**
 * The players on the other side of the match, each with the id at the same position in
 * [OnePadelRelationMatch.otherOpponentIDs] when there is one; Against puts the person first.
 */
fun otherSide(
    kind: OnePadelRelationKind,
    match: OnePadelRelationMatch,
    personId: PersonID,
    personName: String,
): List<Pair<PersonID?, String>> {
    // Ids are matched to names by position. A shorter id list leaves the extra names with a null
    // id, and extra ids are ignored. Opponents ["Aa", "Bb"] with one id give the id with "Aa" and
    // null with "Bb".
    val theirs = match.otherOpponents.mapIndexed { i, name -> match.otherOpponentIDs.getOrNull(i) to name }
    // Only Against adds the person, at the front, with the non-null personId. Together returns
    // just the other opponents, which may be empty.
    return if (kind == OnePadelRelationKind.AGAINST) listOf(personId to personName) + theirs else theirs
}

/**
 * Gives the outcome word that opens each match row's spoken description.
 */
@Composable
private fun outcomeLabel(outcome: MatchOutcome): String = stringResource(
    when (outcome) {
        MatchOutcome.WIN -> R.string.person_outcome_win
        MatchOutcome.TIE -> R.string.person_outcome_tie
        MatchOutcome.LOSS -> R.string.person_outcome_loss
    },
)

/** Meetings listed before the list is expanded, and the minimum played for the form row. */
private const val PREVIEW_MATCHES = 3

/** The most recent meetings the form row covers. */
private const val FORM_LENGTH = 10
