package com.tellarex.app.feature.convocatoria

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.tellarex.core.live.LiveReaderState
import com.tellarex.core.profile.UserProfile
import com.tellarex.core.series.ConvocatoriaDetailFacts
import com.tellarex.core.series.ConvocatoriaDetailStore
import com.tellarex.core.series.OpenRetaPublishModel
import java.time.Instant

// Small state-reading and state-writing helpers used by the screen's composables.

private fun readDetailState(state: State<ConvocatoriaDetailStore.State>): ConvocatoriaDetailStore.State =
    state.value

/**
 * Reading the value during composition subscribes the calling scope, so it recomposes whenever the
 * facts change; null comes back as is.
 */
private fun readFacts(state: State<ConvocatoriaDetailFacts?>): ConvocatoriaDetailFacts? =
    state.value

private fun readInstant(state: State<Instant?>): Instant? =
    state.value

private fun readFlag(state: State<Boolean>): Boolean =
    state.value

private fun readReaderState(state: State<LiveReaderState>): LiveReaderState =
    state.value

private fun readProfile(state: State<UserProfile?>): UserProfile? =
    state.value

/**
 * Assigning the value schedules recomposition of every scope that read this state.
 */
private fun setSheet(state: MutableState<DetailSheet?>, value: DetailSheet?) {
    state.value = value
}

private fun setText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readPublishModel(state: State<OpenRetaPublishModel?>): OpenRetaPublishModel? =
    state.value

private fun readPublishState(state: State<OpenRetaPublishModel.State>): OpenRetaPublishModel.State =
    state.value

/**
 * Null passes through unchanged, so callers can tell "no count" apart from zero.
 */
private fun readCount(state: State<Int?>): Int? =
    state.value

private fun readWatchCanFollow(state: State<Boolean>): Boolean =
    state.value
