/*
 * Keeps the score texts of several matches and the selected score cell as Compose snapshot state,
 * and draws the rows, chips and number pad that edit them. A pad key reports its value through
 * onValue, and writeFillingGaps or writeInOrder write such a value into a cell and then move
 * selected on. Tapping a chip sets selected directly. Every edit replaces the whole entries list,
 * so composition reading it sees the change. Saver flattens the state for rememberSaveable, and
 * scores turns fully parsed entries into MatchScore values.
 */
package com.tellarex.app.feature.court

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import com.tellarex.core.organizer.MatchScore
import com.tellarex.engine.CourtSide
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelDivider
import com.tellarex.app.ui.theme.OnePadelLayout
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.tabular

/**
 * selected is null when no cell is chosen. Entries are never changed in place: each edit copies
 * the list and swaps the new one in.
 */
class ScoreCapture(entries: List<ScoreEntry>, selected: ScoreField?) {

    /**
     * Only write and chooseWinner replace this list, each with a fresh copy, which is what makes
     * the state change observable.
     */
    var entries: List<ScoreEntry> by mutableStateOf(entries)
        private set

    /**
     * Public so the score rows can set it on tap, without any bounds check against entries.
     */
    var selected: ScoreField? by mutableStateOf(selected)

    /**
     * An empty list counts as incomplete, so a capture with no matches never reports done.
     */
    fun isComplete(): Boolean = entries.isNotEmpty() && entries.all { it.isComplete }

    /**
     * Entries with either side unparsable are skipped. A winner is passed only when the scores are
     * equal, so a winner left on an untied entry is dropped. For example, texts "6" and "6" with a
     * winner give a MatchScore with that winner, and "6" and "4" give one with null.
     */
    val scores: List<MatchScore> get() = entries.mapNotNull { entry ->
        val value1 = entry.value1
        val value2 = entry.value2
        if (value1 == null || value2 == null) null
        else MatchScore(
            entry.id,
            value1,
            value2,
            if (entry.isTied) entry.winner else null,
        )
    }

    /**
     * An entry with an empty side is never tied, because isTied needs a parsed first value.
     */
    val hasTieWithoutWinner: Boolean get() = entries.any { it.isTied && it.winner == null }

    /**
     * An index outside entries is ignored. Passing null clears a chosen winner.
     */
    fun chooseWinner(index: Int, side: CourtSide?) {
        val entry = entries.getOrNull(index) ?: return
        entries = entries.toMutableList().also { it[index] = entry.copy(winner = side) }
    }

    /** Remplit l'équipe cliquée, sinon la première case vide, sinon ne fait rien. */
    fun writeFillingGaps(value: Int) {
        // Falls back from the selected cell to the first empty one. If neither exists the value is
        // discarded.
        val target = selected ?: nextEmptyField() ?: return
        write(value, target)
        // After the last cell, next gives null and selection jumps to the first empty cell, or to
        // null once all are filled. With two entries, writing into (1, pair 2) while (0, pair 1)
        // is still empty selects (0, pair 1).
        selected = next(target) ?: nextEmptyField()
    }

    /** Remplit strictement dans l'ordre. */
    fun writeInOrder(value: Int) {
        // Without a selection nothing is written and no empty cell is searched for.
        val target = selected ?: return
        write(value, target)
        // At the last cell selection stays there, so later values overwrite that cell.
        selected = next(target) ?: target
    }

    /**
     * Scans entry by entry, pair 1 before pair 2. It tests the raw text for emptiness, not whether
     * it parses.
     */
    fun nextEmptyField(): ScoreField? {
        for (i in entries.indices) {
            if (entries[i].text1.isEmpty()) return ScoreField(i, true)
            if (entries[i].text2.isEmpty()) return ScoreField(i, false)
        }
        return null
    }

    /**
     * Moves from pair 1 to pair 2 of the same entry, then to pair 1 of the next entry. With three
     * entries, (2, pair 2) gives null.
     */
    private fun next(field: ScoreField): ScoreField? {
        if (field.isPair1) return ScoreField(field.entry, false)
        val nextEntry = field.entry + 1
        return if (nextEntry < entries.size) ScoreField(nextEntry, true) else null
    }

    /**
     * An out-of-range entry index is ignored. The value replaces the previous text and is not
     * appended, so writing 12 gives "12".
     */
    private fun write(value: Int, field: ScoreField) {
        val entry = entries.getOrNull(field.entry) ?: return
        val updated = if (field.isPair1) entry.copy(text1 = value.toString())
        else entry.copy(text2 = value.toString())
        entries = entries.toMutableList().also { it[field.entry] = updated }
    }

    /**
     * restore must read fields in the same order save writes them. With two entries the list holds
     * 14 items: twelve entry fields, then the index, where -1 means no selection, then the pair
     * flag. A missing winner is saved as an empty string and handed to CourtSide.fromRawValue.
     */
    companion object {
        // Sérialisée à plat : 6 champs par entrée, puis l'index et le côté de la case sélectionnée.
        val Saver: Saver<ScoreCapture, Any> = listSaver(
            save = { capture ->
                capture.entries.flatMap { entry ->
                    listOf(entry.id, entry.pair1, entry.pair2, entry.text1, entry.text2, entry.winner?.rawValue ?: "")
                } + listOf(capture.selected?.entry ?: -1, capture.selected?.isPair1 ?: true)
            },
            restore = { saved ->
                val selIndex = saved[saved.size - 2] as Int
                val entries = saved.dropLast(2).chunked(6).map { entry ->
                    ScoreEntry(
                        id = entry[0] as String,
                        pair1 = entry[1] as String,
                        pair2 = entry[2] as String,
                        text1 = entry[3] as String,
                        text2 = entry[4] as String,
                        winner = CourtSide.fromRawValue(entry[5] as String),
                    )
                }
                ScoreCapture(entries, if (selIndex >= 0) ScoreField(selIndex, saved.last() as Boolean) else null)
            },
        )
    }
}

/**
 * create runs only when there is no saved state for these keys. When a key changes, a new capture
 * is built, and across recreation the state comes back through ScoreCapture.Saver.
 */
@Composable
internal fun rememberScoreCapture(vararg keys: Any?, create: () -> ScoreCapture): ScoreCapture =
    rememberSaveable(*keys, saver = ScoreCapture.Saver, init = create)

/** "Name    [score]" row with a selectable score chip. */
@Composable
internal fun ScoreRow(name: String, text: String, isSelected: Boolean, testTag: String, onSelect: () -> Unit) {
    // The weighted name takes the leftover width, which keeps the chip at the row's end.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(
            text = name,
            modifier = Modifier.weight(1f),
            color = OnePadelTheme.colors.content.primary,
            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Medium),
        )
        // The accessibility label names the pair, because the chip itself shows only digits.
        ScoreChip(
            text = text,
            isSelected = isSelected,
            label = stringResource(R.string.court_points_for, name),
            modifier = Modifier.testTag(testTag),
            onClick = onSelect,
        )
    }
}

/**
 * Semantics are cleared and replaced, so a screen reader announces label, score text and selection
 * as one button instead of reading the inner Text.
 */
@Composable
private fun ScoreChip(text: String, isSelected: Boolean, label: String, modifier: Modifier, onClick: () -> Unit) {
    val palette = OnePadelTheme.colors
    // Keyed on every captured value, so the semantics lambda is rebuilt whenever any of them
    // changes.
    val semantics: SemanticsPropertyReceiver.() -> Unit = remember(text, label, isSelected, onClick) {
        {
            contentDescription = label
            stateDescription = text
            selected = isSelected
            role = Role.Button
            // Returning true reports the accessibility click as handled.
            onClick {
                onClick()
                true
            }
        }
    }
    // clearAndSetSemantics comes after clickable, so the custom block replaces clickable's
    // semantics while clickable still handles the touch. A selected chip gets a 2 dp
    // selection-colored border, otherwise a 1 dp separator border.
    Box(
        modifier = modifier
            .defaultMinSize(minWidth = 64.dp, minHeight = 52.dp)
            .clip(OnePadelLayout.controlShape)
            .background(if (isSelected) palette.onCourt.selectedField else palette.surfaces.raised)
            .border(
                if (isSelected) 2.dp else 1.dp,
                if (isSelected) palette.actions.selection else palette.details.separator,
                OnePadelLayout.controlShape,
            )
            .clickable(onClick = onClick)
            .clearAndSetSemantics(semantics),
        contentAlignment = Alignment.Center,
    ) {
        // An empty score shows a dash in the muted metadata color.
        Text(
            text = text.ifEmpty { "—" },
            style = tabular(MaterialTheme.typography.titleLarge),
            color = if (text.isEmpty()) palette.details.metadata else palette.onCourt.marker,
        )
    }
}

/** Number pad for scores 0–10, with a toggle that reveals 11–22. */
@Composable
internal fun ScorePad(testTagPrefix: String, onValue: (Int) -> Unit) {
    // Survives configuration changes. It starts collapsed, so only 0 to 10 and the toggle show.
    var advanced by rememberSaveable { mutableStateOf(false) }

    // Rows run from high values at the top to low at the bottom, so expanding adds 11 to 22 above
    // the default rows.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        if (advanced) {
            PadRow { (17..22).forEach { Key(it, testTagPrefix, onValue) } }
            PadRow { (11..16).forEach { Key(it, testTagPrefix, onValue) } }
        }
        PadRow {
            (6..10).forEach { Key(it, testTagPrefix, onValue) }
            // Both the label and the icon follow the current state, so the key announces the
            // action a tap will perform.
            val expand = stringResource(if (advanced) R.string.court_fewer_scores else R.string.court_more_scores)
            KeyBody(
                label = expand,
                testTag = "$testTagPrefix.more",
                onClick = { advanced = !advanced },
            ) {
                // The icon has no description of its own, because KeyBody's semantics carry the
                // label.
                Icon(
                    imageVector = if (advanced) Icons.Rounded.ExpandMore else Icons.Rounded.ExpandLess,
                    contentDescription = null,
                    tint = OnePadelTheme.colors.actions.selection,
                )
            }
        }
        // Six keys, matching the five number keys plus toggle in the row above, so the equal
        // weights line the columns up.
        PadRow { (0..5).forEach { Key(it, testTagPrefix, onValue) } }
    }
}

/** Full-width row of evenly spaced keys. */
@Composable
private fun PadRow(content: @Composable RowScope.() -> Unit) {
    // Spacing only: each key takes its equal share of the width through weight in KeyBody.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        content()
    }
}

@Composable
private fun RowScope.Key(value: Int, prefix: String, onValue: (Int) -> Unit) {
    // The plural form is chosen by value, and the value is also formatted into the text.
    val label = pluralStringResource(R.plurals.court_points_value, value, value)
    // The test tag is the prefix plus the value, e.g. prefix.7.
    KeyBody(label = label, testTag = "$prefix.$value", onClick = { onValue(value) }) {
        Text(
            text = value.toString(),
            style = tabular(MaterialTheme.typography.titleMedium),
            color = OnePadelTheme.colors.onCourt.marker,
        )
    }
}

/**
 * The RowScope receiver is needed for weight. Semantics are replaced the same way as in ScoreChip,
 * with the label as the description.
 */
@Composable
private fun RowScope.KeyBody(label: String, testTag: String, onClick: () -> Unit, content: @Composable () -> Unit) {
    val palette = OnePadelTheme.colors
    val semantics: SemanticsPropertyReceiver.() -> Unit = remember(label, onClick) {
        {
            contentDescription = label
            role = Role.Button
            onClick {
                onClick()
                true
            }
        }
    }
    Box(
        modifier = Modifier
            .weight(1f)
            .defaultMinSize(minHeight = 48.dp)
            .clip(OnePadelLayout.controlShape)
            .background(palette.surfaces.grouped)
            .border(1.dp, palette.details.separator, OnePadelLayout.controlShape)
            .clickable(role = Role.Button, onClick = onClick)
            .testTag(testTag)
            .clearAndSetSemantics(semantics),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

/** Bottom bar used while scoring on court: the number pad followed by the flow action. */
@Composable
internal fun ScoreBar(testTagPrefix: String, onValue: (Int) -> Unit, action: @Composable () -> Unit) {
    // The pad comes first, then the caller's action.
    CourtBottomBar {
        ScorePad(testTagPrefix, onValue)
        action()
    }
}

/** The two score rows of the match at [index]: [versus] joins them with the versus label; otherwise a divider. */
@Composable
internal fun MatchScoreRows(capture: ScoreCapture, index: Int, testTagPrefix: String, versus: Boolean = false) {
    // index must be within capture.entries, because unlike ScoreCapture's methods this lookup is
    // unchecked.
    val entry = capture.entries[index]
    // Selection is compared by data-class equality, and tapping sets it so the next pad value goes
    // to this cell.
    ScoreRow(
        name = entry.pair1,
        text = entry.text1,
        isSelected = capture.selected == ScoreField(index, true),
        testTag = "$testTagPrefix.$index.1",
        onSelect = { capture.selected = ScoreField(index, true) },
    )
    // The versus text is removed from semantics, so a screen reader reads only the two score rows.
    if (versus) Text(
        text = stringResource(R.string.setup_versus),
        modifier = Modifier.clearAndSetSemantics { },
        color = OnePadelTheme.colors.content.secondary,
        style = MaterialTheme.typography.bodySmall,
    ) else OnePadelDivider()
    // Test tags end in .1 and .2 for the two sides of match index.
    ScoreRow(
        name = entry.pair2,
        text = entry.text2,
        isSelected = capture.selected == ScoreField(index, false),
        testTag = "$testTagPrefix.$index.2",
        onSelect = { capture.selected = ScoreField(index, false) },
    )
}
