/*
 * Keeps the selected tab and one back stack of routes per tab as Compose snapshot state, so reads
 * in composition track changes. Routes are pushed, trimmed or replaced per tab. Invite share
 * tokens and the organizer set for occurrences sit alongside in memory only. Switching from one
 * known account to another clears the stacks and that memory. The saver stores the tab, the owner
 * and each stack as JSON by position, and restore reads the same positions back.
 */
package com.tellarex.app.ui.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import com.tellarex.core.backend.ConvocatoriaInvite
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable
import com.tellarex.core.results.OnePadelResultEntry
import com.tellarex.core.results.OnePadelResultLibrary

// Estado de navegacion: 1 stack por tab.
class OnePadelNavigation(
    selectedTab: OnePadelTab,
    paths: Map<OnePadelTab, List<OnePadelRoute>>,
    private var owner: String?,
) {
    var selectedTab by mutableStateOf(selectedTab)

    /**
     * Every tab gets a stack. A missing or empty list for a tab is replaced by that tab's Root, so
     * each stack starts non-empty, and pop and popToRoot never remove that last entry.
     */
    private val paths: Map<OnePadelTab, SnapshotStateList<OnePadelRoute>> = OnePadelTab.entries.associateWith { tab ->
        (paths[tab]?.takeIf { it.isNotEmpty() } ?: listOf(OnePadelRoute.Root(tab))).toMutableStateList()
    }

    fun path(tab: OnePadelTab): SnapshotStateList<OnePadelRoute> = paths.getValue(tab)

    /**
     * This is a counter rather than a flag, so each openMyGameSummary call changes the value even
     * when a summary was already requested.
     */
    var myGameSummaryRequest: Int by mutableIntStateOf(0)
        private set

    fun openMyGameSummary() {
        popToRoot(OnePadelTab.MyGame)
        selectedTab = OnePadelTab.MyGame
        myGameSummaryRequest += 1
    }

    /**
     * The tab is selected first, even when the route is already in its stack.
     */
    fun open(route: OnePadelRoute, tab: OnePadelTab) {
        selectedTab = tab
        val stack = paths.getValue(tab)
        // indexOf matches by route equality. If the route is already present, entries above it are
        // dropped instead of pushing a duplicate: [Root, A, B] with open(A) becomes [Root, A].
        val existing = stack.indexOf(route)
        if (existing >= 0) {
            while (stack.size > existing + 1) stack.removeAt(stack.size - 1)
            return
        }
        stack.add(route)
    }

    fun replaceTop(route: OnePadelRoute, replacement: OnePadelRoute, tab: OnePadelTab) {
        val stack = paths.getValue(tab)
        // The top is swapped only when it equals route and is not the lone root. Any other top, or
        // a stack holding just the root, is left unchanged.
        if (stack.size < 2 || stack.last() != route) return
        stack[stack.size - 1] = replacement
    }

    fun pop(tab: OnePadelTab) {
        val stack = paths.getValue(tab)
        if (stack.size > 1) stack.removeAt(stack.size - 1)
    }

    fun popToRoot(tab: OnePadelTab) {
        val stack = paths.getValue(tab)
        while (stack.size > 1) stack.removeAt(stack.size - 1)
    }

    // Invite-token por occurrence. Solo en memoria; el saver no lo guarda.
    private val inviteTokens = mutableStateMapOf<String, String>()
    private var organizedOccurrences by mutableStateOf<Set<String>>(emptySet())

    /**
     * Stores the token, when present, under the occurrence id before navigating, so
     * shareToken(occurrenceId) can return it afterwards.
     */
    fun openInvite(invite: ConvocatoriaInvite) {
        invite.shareToken?.let { inviteTokens[invite.occurrenceId] = it }
        open(OnePadelRoute.Occurrence(invite.occurrenceId), OnePadelTab.Play)
    }

    fun shareToken(occurrenceId: String): String? = inviteTokens[occurrenceId]

    /**
     * The organizer set is replaced by the map's keys, but tokens are only added. A non-null token
     * overwrites, and a null one leaves any earlier token for that occurrence in place.
     */
    fun registerOrganized(occurrences: Map<String, String?>) {
        organizedOccurrences = occurrences.keys
        occurrences.forEach { (occurrenceId, shareToken) ->
            shareToken?.let { inviteTokens[occurrenceId] = it }
        }
    }

    fun isOrganizer(occurrenceId: String): Boolean = organizedOccurrences.contains(occurrenceId)

    /**
     * Resets only when there was a previous owner and it differs. Going from null to an account
     * keeps the stacks and tokens, and the same owner again does nothing.
     */
    fun accountDidChange(to: String?) {
        val from = owner
        owner = to
        if (from != null && from != to) resetForAccountChange()
    }

    fun resetForAccountChange() {
        OnePadelTab.entries.forEach { popToRoot(it) }
        inviteTokens.clear()
        organizedOccurrences = emptySet()
        selectedTab = OnePadelTab.Play
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }
        private val serializer = ListSerializer(OnePadelRoute.serializer())

        /**
         * Layout: index 0 is the tab's raw value, index 1 is the owner, then one JSON string per
         * tab in OnePadelTab.entries order. On restore an unknown tab falls back to Play. A
         * missing or undecodable stack becomes empty, which the constructor turns back into that
         * tab's Root. Invite tokens and the organizer set are not saved.
         */
        fun saver(): Saver<OnePadelNavigation, Any> = listSaver(
            save = { navigation ->
                listOf(navigation.selectedTab.raw, navigation.owner) +
                    OnePadelTab.entries.map { json.encodeToString(serializer, navigation.path(it).toList()) }
            },
            restore = { saved ->
                val tab = OnePadelTab.entries.firstOrNull { it.raw == saved[0] } ?: OnePadelTab.Play
                val paths = OnePadelTab.entries.mapIndexed { index, t ->
                    val encoded = saved.getOrNull(index + 2) as String?
                    t to (encoded?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() } ?: emptyList())
                }.toMap()
                OnePadelNavigation(tab, paths, saved.getOrNull(1) as String?)
            },
        )
    }
}

/**
 * Uses a Tournament route with the entry's record id when the result library has an entry for this
 * occurrence. Otherwise it falls back to a plain Occurrence route.
 */
fun occurrenceRoute(occurrenceId: String, entries: List<OnePadelResultEntry>): OnePadelRoute =
    OnePadelResultLibrary.entryForOccurrence(occurrenceId, entries)
        ?.let { OnePadelRoute.Tournament(it.record.id) }
        ?: OnePadelRoute.Occurrence(occurrenceId)

/**
 * The owner argument only seeds a fresh instance. After a restore the saved owner is used, so
 * later owner changes have to go through accountDidChange.
 */
@Composable
fun rememberOnePadelNavigation(
    owner: String? = null,
): OnePadelNavigation =
    rememberSaveable(saver = OnePadelNavigation.saver()) {
        OnePadelNavigation(
            OnePadelTab.Play,
            emptyMap(),
            owner,
        )
    }
