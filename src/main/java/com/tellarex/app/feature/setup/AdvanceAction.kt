/*
 * Wraps the inputs of a setup advance step in a no-argument function object so it can be passed
 * around as a callback; calling it forwards each captured value, by name, to advance.
 */
package com.tellarex.app.feature.setup

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import com.tellarex.core.model.PlayerInput
import com.tellarex.core.organizer.OrganizerSession
import com.tellarex.core.organizer.OrganizerState
import com.tellarex.engine.FormatDescriptor
import com.tellarex.engine.FormatValidationError

/**
 * Values are fixed at construction and the lists are held as given, while problems is a mutable
 * state holder rather than a plain list.
 */
internal class AdvanceAction(
    private val focusManager: FocusManager,
    private val duplicates: List<String>,
    private val filled: List<PlayerInput>,
    private val people: SetupPeople,
    private val state: OrganizerState,
    private val descriptor: FormatDescriptor,
    private val organizer: OrganizerSession,
    private val problems: MutableState<List<FormatValidationError>>,
) : () -> Unit {
    override fun invoke() =
        advance(
            focusManager = focusManager,
            duplicates = duplicates,
            filled = filled,
            people = people,
            state = state,
            descriptor = descriptor,
            organizer = organizer,
            problems = problems,
        )
}
