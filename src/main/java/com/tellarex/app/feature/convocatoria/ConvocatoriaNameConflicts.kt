/*
 * Renders the convocatoria's possible name duplicates and the sheet for renaming a manual entry.
 * The section draws one card per conflict and binds that conflict into each callback, so the card
 * only handles callbacks that take no arguments. The card picks its buttons from the conflict's
 * kind and its merge and rename flags. While the caller's set of resolving ids contains a
 * conflict's id, that card shows a spinner and dims and disables its buttons. The rename sheet
 * keeps the typed name in local state and reports each change through onNameChange. Below the
 * field it shows either the caller's error or a live rule preview drawn by ManualEntryProblem.
 */
package com.tellarex.app.feature.convocatoria

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Tag
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelAvatar
import com.tellarex.app.ui.components.OnePadelCard
import com.tellarex.app.ui.components.OnePadelNameConflictLabel
import com.tellarex.app.ui.components.OnePadelNameConflictMark
import com.tellarex.app.ui.components.OnePadelPrimaryButton
import com.tellarex.app.ui.components.OnePadelSecondaryButton
import com.tellarex.app.ui.components.OnePadelStatusKind
import com.tellarex.app.ui.components.OnePadelStatusLabel
import com.tellarex.app.ui.components.rememberOnePadelFace
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.core.backend.OccurrenceManualEntryRule
import com.tellarex.core.backend.OccurrenceNameConflictKind
import com.tellarex.core.backend.RemoteNameConflictMember
import com.tellarex.core.backend.RemoteOccurrenceNameConflict
import com.tellarex.core.series.ConvocatoriaError

/**
 * Lista de posibles duplicados de nombre en la convocatoria: una tarjeta por conflicto.
 */
@Composable
fun ConvocatoriaNameConflictSection(
    conflicts: List<RemoteOccurrenceNameConflict>,
    resolvingIds: Set<String>,
    texts: ConvocatoriaTexts,
    onSamePerson: (RemoteOccurrenceNameConflict) -> Unit,
    onRename: (RemoteOccurrenceNameConflict) -> Unit,
    onMark: (RemoteOccurrenceNameConflict) -> Unit,
) {
    // Tags the whole list so tests can find it; the cards inside carry their own index-based tags.
    Column(
        modifier = Modifier.testTag("convocatoria.conflicts"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The list position, not the conflict id, feeds the test tags, so reordering the list
        // changes which tag a given conflict gets.
        conflicts.forEachIndexed { index, conflict ->
            ConflictCard(
                conflict = conflict,
                index = index,
                isResolving = conflict.id in resolvingIds,
                texts = texts,
                onSamePerson = { onSamePerson(conflict) },
                onRename = { onRename(conflict) },
                onMark = { onMark(conflict) },
            )
        }
    }
}

/**
 * Una tarjeta de conflicto. Las acciones dependen del tipo: las entradas manuales ofrecen
 * "misma persona" / "renombrar", el resto solo "marcar".
 */
@Composable
private fun ConflictCard(
    conflict: RemoteOccurrenceNameConflict,
    index: Int,
    isResolving: Boolean,
    texts: ConvocatoriaTexts,
    onSamePerson: () -> Unit,
    onRename: () -> Unit,
    onMark: () -> Unit,
) {
    val colors = OnePadelTheme.colors
    // The resources go to the headline together with the full member count. A conflict with six
    // members passes 6 even though only four faces are drawn below.
    val resources = LocalResources.current
    OnePadelCard(
        modifier = Modifier.testTag("convocatoria.conflict.$index"),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OnePadelNameConflictMark(style = MaterialTheme.typography.titleSmall)
                Text(
                    text = ConvocatoriaConflictCopy.headline(
                        resources,
                        conflict.displayName,
                        conflict.members.size,
                    ),
                    modifier = Modifier
                        .weight(1f)
                        .testTag("convocatoria.conflict.title.$index"),
                    color = colors.headers.title,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                )
                // The title has weight 1f, so when the spinner appears it takes room at the end of
                // the row and the title shrinks rather than pushing it out.
                if (isResolving) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = OnePadelTheme.colors.details.icon,
                        strokeWidth = 2.dp,
                    )
                }
            }

            // Como mucho cuatro caras por conflicto.
            Row(
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Members past the fourth are not drawn at all. No overflow marker is shown for
                // them.
                conflict.members.take(4).forEach { member ->
                    val caption = texts.string(memberCaption(member))
                    // clearAndSetSemantics replaces the avatar's and caption's own semantics with
                    // one description, so a screen reader announces the name and caption once per
                    // face.
                    Column(
                        modifier = Modifier
                            .widthIn(min = 72.dp, max = 132.dp)
                            .clearAndSetSemantics {
                                contentDescription = "${member.displayName}, $caption"
                            },
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The face is built from both the display name and the person, so two
                        // members with the same name can still get different avatars when their
                        // person differs.
                        OnePadelAvatar(
                            rememberOnePadelFace(member.displayName, member.person),
                            size = 48.dp,
                        )
                        Text(
                            text = caption,
                            color = colors.details.metadata,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }

            // The explanation text depends on the kind and, for manual conflicts, on how many
            // account members there are; see explanation below.
            Text(
                text = explanation(conflict, texts),
                color = colors.content.secondary,
                style = MaterialTheme.typography.bodyMedium,
            )

            // Dimming only changes how the buttons look. Each button also receives enabled =
            // !isResolving, and that is what stops taps while a resolution is running.
            Column(
                modifier = Modifier.alpha(if (isResolving) 0.45f else 1f),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Only MANUAL conflicts get the merge and rename pair. Every other kind falls to
                // the single mark button.
                when (conflict.kind) {
                    OccurrenceNameConflictKind.MANUAL -> {
                        // The same-person button needs canMergeAsSamePerson alone;
                        // canRenameManualEntry plays no part in it.
                        if (conflict.canMergeAsSamePerson) {
                            OnePadelSecondaryButton(
                                text = texts.string(R.string.convocatoria_conflict_same_person),
                                onClick = onSamePerson,
                                modifier = Modifier.testTag("convocatoria.conflict.same.$index"),
                                enabled = !isResolving,
                            )
                        }
                        // The rename button appears when either flag is true. A manual conflict
                        // with both flags false shows no buttons at all, only the faces and the
                        // explanation.
                        if (conflict.canMergeAsSamePerson || conflict.canRenameManualEntry) {
                            OnePadelSecondaryButton(
                                text = texts.string(R.string.convocatoria_conflict_distinct),
                                onClick = onRename,
                                modifier = Modifier
                                    .testTag("convocatoria.conflict.distinct.$index")
                                    .semantics {
                                        // The accessibility description is set to a separate hint
                                        // string, so screen readers hear that hint instead of the
                                        // button's visible text.
                                        contentDescription =
                                            texts.string(R.string.convocatoria_conflict_distinct_hint)
                                    },
                                enabled = !isResolving,
                            )
                        }
                    }
                    else -> OnePadelSecondaryButton(
                        text = texts.string(R.string.convocatoria_conflict_mark),
                        onClick = onMark,
                        modifier = Modifier.testTag("convocatoria.conflict.mark.$index"),
                        enabled = !isResolving,
                        leadingIcon = Icons.Rounded.Tag,
                    )
                }
            }
        }
    }
}

/**
 * Etiqueta de una cara del conflicto: entrada manual, cuenta con foto o cuenta sin foto.
 */
private fun memberCaption(member: RemoteNameConflictMember): Int =
    when {
        // The order of the branches matters: isManual is checked first, so a manual member that
        // also has a photo still gets the added-by-hand caption.
        member.isManual -> R.string.convocatoria_added_by_hand
        // This is reached only for non-manual members. Their caption depends on hasPhoto alone.
        member.hasPhoto -> R.string.convocatoria_conflict_has_account
        else -> R.string.convocatoria_conflict_account_no_photo
    }

/**
 * Builds the explanatory sentence under the faces. For MANUAL conflicts it counts accountMembers:
 * exactly one picks the singular text, while zero or two or more pick the "others" text. Every
 * other kind formats the conflict's displayName into the accounts text.
 */
private fun explanation(
    conflict: RemoteOccurrenceNameConflict,
    texts: ConvocatoriaTexts,
): String = when (conflict.kind) {
    OccurrenceNameConflictKind.MANUAL -> texts.string(
        if (conflict.accountMembers.size == 1) {
            R.string.convocatoria_conflict_manual_one
        } else {
            R.string.convocatoria_conflict_manual_others
        },
    )
    else -> texts.string(R.string.convocatoria_conflict_accounts, conflict.displayName)
}

/** Hoja para renombrar una entrada manual. */
@Composable
fun ConvocatoriaRenameSheet(
    originalName: String,
    isSaving: Boolean,
    error: ConvocatoriaError?,
    texts: ConvocatoriaTexts,
    preview: (String) -> OccurrenceManualEntryRule?,
    canSave: (String) -> Boolean,
    onNameChange: () -> Unit,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // remember has no key, so originalName only seeds the first composition. If originalName
    // changes while the sheet stays shown, the typed text is not reset.
    var name by remember { mutableStateOf(originalName) }
    val focus = remember { FocusRequester() }
    // Runs once each time the sheet enters composition. It notifies the caller before any typing,
    // then focuses the field so the keyboard opens on the name.
    LaunchedEffect(Unit) {
        onNameChange()
        focus.requestFocus()
    }
    // The same canSave check that disables the button also guards the keyboard Done action, which
    // has no enabled flag of its own. Without this guard, Done could save a name the button would
    // refuse.
    val save = { if (canSave(name)) onSave(name) }

    // Dismissal is ignored while a save is in flight, so the sheet cannot close under a pending
    // request.
    ConvocatoriaSheetScaffold(
        title = texts.string(R.string.convocatoria_rename_title),
        onDismiss = { if (!isSaving) onDismiss() },
        cancelTestTag = "renameEntry.cancel",
        bottomBar = {
            OnePadelPrimaryButton(
                text = texts.string(
                    if (isSaving) R.string.convocatoria_saving else R.string.convocatoria_rename_save,
                ),
                onClick = save,
                modifier = Modifier.testTag("renameEntry.save"),
                enabled = canSave(name),
            )
        },
        content = {
            Text(
                text = texts.string(R.string.convocatoria_rename_intro, originalName),
                color = OnePadelTheme.colors.content.secondary,
                style = MaterialTheme.typography.bodyMedium,
            )

            ConvocatoriaField(label = stringResource(R.string.convocatoria_rename_field)) {
                FieldBox {
                    Icon(
                        Icons.Rounded.Edit,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = OnePadelTheme.colors.details.icon,
                    )
                    // Each keystroke updates the local name and then calls onNameChange, so the
                    // caller hears about edits in the same way as on first open.
                    PlainField(
                        value = name,
                        onValueChange = { name = it; onNameChange() },
                        placeholder = texts.string(R.string.convocatoria_manual_placeholder),
                        label = texts.string(R.string.convocatoria_rename_field),
                        testTag = "renameEntry.name",
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(focus),
                        capitalization = KeyboardCapitalization.Words,
                        onDone = save,
                    )
                }

                // A caller-supplied error takes precedence over the preview. While an error is
                // set, no rule preview is computed or shown.
                if (error != null) {
                    OnePadelStatusLabel(
                        text = texts.error(error),
                        icon = Icons.Rounded.Warning,
                        modifier = Modifier.testTag("renameEntry.error"),
                        kind = OnePadelStatusKind.Error,
                    )
                } else {
                    // preview runs on every recomposition with the current text, so the problem
                    // shown always matches what is in the field. A null result shows nothing.
                    val rule = preview(name)
                    if (rule != null) {
                        ManualEntryProblem(rule, texts, "renameEntry.problem")
                    }
                }
            }

            Spacer(Modifier.size(1.dp))
        },
    )
}

/**
 * El problema de un nombre de alta manual: un nombre ya usado se muestra con la etiqueta de
 * choque de nombre; cualquier otra regla, con la etiqueta de estado pendiente.
 */
@Composable
fun ManualEntryProblem(
    problem: OccurrenceManualEntryRule,
    texts: ConvocatoriaTexts,
    testTag: String,
    modifier: Modifier = Modifier,
) {
    // Both branches use the same label from texts.rule; only the visual treatment differs.
    val label = texts.rule(problem)
    // Only NAME_TAKEN gets the name-conflict styling. Any other rule value, including any added
    // later, falls to the Pending status label.
    if (problem == OccurrenceManualEntryRule.NAME_TAKEN) {
        // The caller's modifier comes first and the test tag is appended to it, so the tag is
        // applied in both branches.
        OnePadelNameConflictLabel(text = label, modifier = modifier.testTag(testTag))
    } else {
        OnePadelStatusLabel(
            text = label,
            icon = Icons.Rounded.Warning,
            modifier = modifier.testTag(testTag),
            kind = OnePadelStatusKind.Pending,
        )
    }
}
