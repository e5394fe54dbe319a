package com.tellarex.app.feature.convocatoria

import com.tellarex.app.AppContainer
import com.tellarex.app.settle
import com.tellarex.core.backend.SupabaseBackend
import com.tellarex.core.series.ConvocatoriaCreateDraft
import com.tellarex.core.series.ConvocatoriaPeople
import com.tellarex.core.series.ConvocatoriaPerson
import com.tellarex.core.series.ConvocatoriasStore
import com.tellarex.core.series.OnePadelAgendaItem
import com.tellarex.core.series.OnePadelRecurrence
import com.tellarex.core.series.SupabaseSeriesSyncClient
import com.tellarex.engine.PersonID
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async

/** Runs [work] on the app's process scope (the main looper, as the app runs it) and waits for its result. */
@OptIn(ExperimentalCoroutinesApi::class)
internal fun <T> AppContainer.onMain(work: suspend () -> T): T {
    val job = appScope.async { work() }
    settle { job.isCompleted }
    return job.getCompleted()
}

private object NoPeople : ConvocatoriaPeople {
    override val myPersonId: PersonID? = null
    override fun suggestions(matching: String?, excluding: Set<PersonID>, limit: Int) = emptyList<ConvocatoriaPerson>()
    override fun rememberAccount(id: PersonID, name: String?) {}
}

/** Another device's Play-tab store, built as AppContainer.convocatoriasStore() builds it, without disk cache or people book. */
internal fun SupabaseBackend.plays() =
    ConvocatoriasStore(SupabaseSeriesSyncClient(sync, manualEntries, occurrenceInvites), authStore, NoPeople)

/** A new one-off date at the create sheet's default start; returns its card, the one new in this store's agenda. */
internal suspend fun ConvocatoriasStore.createDate(): OnePadelAgendaItem {
    val before = state.value.agenda(Instant.now()).organized.map { it.occurrenceId }
    val draft = ConvocatoriaCreateDraft.initial(Instant.now(), ZoneId.systemDefault()).copy(recurrence = OnePadelRecurrence.ONCE)
    check(createSeriesAndOccurrence(draft)) { "not created: ${state.value.error}" }
    return state.value.agenda(Instant.now()).organized.single { it.occurrenceId !in before }
}

/** The invite link the app shares for [date]. */
internal fun inviteLink(date: OnePadelAgendaItem) = "https://tellarex.com/convocatoria?id=${date.occurrenceId}&token=${date.shareToken}"
