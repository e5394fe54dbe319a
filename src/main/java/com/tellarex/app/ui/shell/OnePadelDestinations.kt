/*
 * Maps each navigation route to the Compose screen that renders it, wiring most screen callbacks
 * back into the shell's navigation object for one fixed tab. onePadelEntryProvider builds the
 * route-to-entry function: the Root route goes to TabRoot, which picks that tab's landing screen,
 * and every other route opens a detail, settings or live-follow screen. Every navigation call
 * carries a tab argument, so opens and pops are addressed to a tab. Results held by the app
 * container decide which route a Play item opens and when an occurrence is swapped for its
 * tournament.
 */
package com.tellarex.app.ui.shell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.List
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.entryProvider
import com.tellarex.app.R
import com.tellarex.app.feature.account.AccountScreen
import com.tellarex.app.feature.account.AddPhoneScreen
import com.tellarex.app.feature.account.BlockedPeopleScreen
import com.tellarex.app.feature.account.KocChampionDefaultsScreen
import com.tellarex.app.feature.account.PrivacyScreen
import com.tellarex.app.feature.account.SettingsScreen
import com.tellarex.app.feature.account.TiebreakDefaultsScreen
import com.tellarex.app.feature.circle.CircleScreen
import com.tellarex.app.feature.convocatoria.ConvocatoriaDetailScreen
import com.tellarex.app.feature.convocatoria.ConvocatoriaRoute
import com.tellarex.app.feature.live.LiveFollowScreen
import com.tellarex.app.feature.mygame.MyGameScreen
import com.tellarex.app.feature.person.PersonScreen
import com.tellarex.app.feature.play.OpenRetaDetailScreen
import com.tellarex.app.feature.play.OpenRetasListScreen
import com.tellarex.app.feature.play.PlayScreen
import com.tellarex.app.feature.tournament.TournamentDetailScreen
import com.tellarex.app.rememberAppContainer
import com.tellarex.app.ui.components.OnePadelEmptyState
import com.tellarex.app.ui.components.OnePadelScreen

/**
 * Every lambda below captures the tab parameter, so callbacks on screens from this provider always
 * address that tab, whatever route is shown.
 */
fun onePadelEntryProvider(
    tab: OnePadelTab,
    actions: OnePadelShellActions,
): (OnePadelRoute) -> NavEntry<OnePadelRoute> {
    // Read once, so every lambda captures the same navigation object instead of reading
    // actions.navigation again.
    val navigation = actions.navigation
    return entryProvider {
        // Root renders the route's own tab rather than the provider's tab; TabRoot then addresses
        // its own tab constants directly.
        entry<OnePadelRoute.Root> { TabRoot(it.tab, actions) }
        // Back and Done both pop one level, so finishing and leaving behave the same; Privacy and
        // AddPhone are pushed onto the same tab.
        entry<OnePadelRoute.Account> {
            AccountScreen(
                onBack = { navigation.pop(tab) },
                onDone = { navigation.pop(tab) },
                onPrivacy = { navigation.open(OnePadelRoute.Privacy, tab) },
                onAddPhone = { navigation.open(OnePadelRoute.AddPhone, tab) },
            )
        }
        entry<OnePadelRoute.Settings> {
            SettingsScreen(
                onBack = { navigation.pop(tab) },
                onAccount = { navigation.open(OnePadelRoute.Account, tab) },
                onTiebreakOrder = { navigation.open(OnePadelRoute.TiebreakDefaults, tab) },
                onKocChampion = {
                    navigation.open(OnePadelRoute.KocChampionDefaults, tab)
                },
            )
        }
        // Comparing goes through actions.openPerson rather than pushing Person directly, and
        // resuming hands off to openFlow instead of this tab's stack.
        entry<OnePadelRoute.Tournament> { route ->
            TournamentDetailScreen(
                tournamentId = route.tournamentId,
                onBack = { navigation.pop(tab) },
                onCompare = { actions.openPerson(it, tab) },
                onResume = actions.openFlow,
            )
        }
        entry<OnePadelRoute.Person> { route ->
            PersonScreen(
                personId = route.personId,
                onBack = { navigation.pop(tab) },
                onOpenTournament = { navigation.open(OnePadelRoute.Tournament(it), tab) },
            )
        }
        // isOrganizer is computed once here and feeds both the title choice (event versus
        // invitation) and the flag given to the screen, so the two always agree.
        entry<OnePadelRoute.Occurrence> { route ->
            val isOrganizer = navigation.isOrganizer(route.occurrenceId)
            val container = rememberAppContainer()
            ConvocatoriaDetailScreen(
                route = ConvocatoriaRoute(
                    occurrenceId = route.occurrenceId,
                    shareToken = navigation.shareToken(route.occurrenceId),
                    title = stringResource(
                        if (isOrganizer) R.string.common_event else R.string.common_invitation,
                    ),
                    isOrganizer = isOrganizer,
                ),
                onBack = { navigation.pop(tab) },
                onStartedTournament = actions.openFlow,
                onOpenTournament = { navigation.open(OnePadelRoute.Tournament(it), tab) },
                onDeleted = { navigation.pop(tab) },
                onFollowLive = { eventId, followsOnWatch ->
                    navigation.open(OnePadelRoute.LiveFollow(eventId, followsOnWatch), tab)
                },
                onShowResult = { resultEventId ->
                    // Swap the occurrence for its tournament once results know about it.
                    if (container.results.entry(resultEventId) != null) {
                        // The tap does nothing when results return null for the id, leaving the
                        // occurrence on screen. The current route is passed along so the call
                        // names which entry the Tournament route replaces.
                        navigation.replaceTop(
                            route = route,
                            replacement = OnePadelRoute.Tournament(resultEventId),
                            tab = tab,
                        )
                    }
                },
            )
        }
        // Series has no real screen; it shows a placeholder whose only action is popping back.
        entry<OnePadelRoute.Series> { SeriesUnavailable(onBack = { navigation.pop(tab) }) }
        // Opening an item pushes OpenReta keyed by that item's id.
        entry<OnePadelRoute.OpenRetas> {
            OpenRetasListScreen(
                onBack = { navigation.pop(tab) },
                onOpen = { navigation.open(OnePadelRoute.OpenReta(it.id), tab) },
            )
        }
        // The reta id is carried in the route's occurrenceId field and passed on as retaId.
        entry<OnePadelRoute.OpenReta> { route ->
            OpenRetaDetailScreen(retaId = route.occurrenceId, onBack = { navigation.pop(tab) })
        }
        entry<OnePadelRoute.Privacy> {
            PrivacyScreen(
                onBack = { navigation.pop(tab) },
                onBlocked = { navigation.open(OnePadelRoute.BlockedPeople, tab) },
            )
        }
        entry<OnePadelRoute.BlockedPeople> {
            BlockedPeopleScreen(onBack = { navigation.pop(tab) })
        }
        entry<OnePadelRoute.AddPhone> {
            AddPhoneScreen(onBack = { navigation.pop(tab) })
        }
        entry<OnePadelRoute.TiebreakDefaults> {
            TiebreakDefaultsScreen(onBack = { navigation.pop(tab) })
        }
        entry<OnePadelRoute.KocChampionDefaults> {
            KocChampionDefaultsScreen(onBack = { navigation.pop(tab) })
        }
        // followsOnWatch comes from the route: the Play tab always opens it with false, while the
        // occurrence detail passes whatever its screen reports. The share token is looked up again
        // by occurrence id.
        entry<OnePadelRoute.LiveFollow> { route ->
            LiveFollowScreen(
                occurrenceId = route.occurrenceId,
                onBack = { navigation.pop(tab) },
                onOpenTournament = { navigation.open(OnePadelRoute.Tournament(it), tab) },
                shareToken = navigation.shareToken(route.occurrenceId),
                followsOnWatch = route.followsOnWatch,
            )
        }
    }
}

/**
 * Builds the landing screen for a tab; the container is remembered so Play can route occurrences
 * using current results.
 */
@Composable
private fun TabRoot(
    tab: OnePadelTab,
    actions: OnePadelShellActions,
) {
    val navigation = actions.navigation
    val container = rememberAppContainer()
    when (tab) {
        // Resume and create both hand off to openFlow. For occurrences, the results list is read
        // from state.value at tap time, not observed, so occurrenceRoute sees whatever results
        // exist at that moment.
        OnePadelTab.Play -> PlayScreen(
            onResume = actions.openFlow,
            onCreateTournament = actions.openFlow,
            onOpenOccurrence = { tournamentId ->
                val route = occurrenceRoute(tournamentId, container.results.state.value.entries)
                navigation.open(route, OnePadelTab.Play)
            },
            onFollowLive = { eventId ->
                navigation.open(OnePadelRoute.LiveFollow(eventId, false), OnePadelTab.Play)
            },
            onKnowOrganized = navigation::registerOrganized,
            onOpenInvite = navigation::openInvite,
            onOpenRetas = { navigation.open(OnePadelRoute.OpenRetas, OnePadelTab.Play) },
            onOpenReta = { navigation.open(OnePadelRoute.OpenReta(it), OnePadelTab.Play) },
        )

        // The summary request is owned by navigation and passed through untouched.
        OnePadelTab.MyGame -> MyGameScreen(
            onOpenTournament = { navigation.open(OnePadelRoute.Tournament(it), OnePadelTab.MyGame) },
            onSettings = { navigation.open(OnePadelRoute.Settings, OnePadelTab.MyGame) },
            onOpenPerson = { actions.openPerson(it, OnePadelTab.MyGame) },
            summaryRequest = navigation.myGameSummaryRequest,
        )

        // The Circle tab's settings action opens Account, not the Settings route used by MyGame.
        OnePadelTab.Circle -> CircleScreen(
            onOpenPerson = { actions.openPerson(it, OnePadelTab.Circle) },
            onOpenSettings = { navigation.open(OnePadelRoute.Account, OnePadelTab.Circle) },
        )
    }
}

/**
 * The placeholder passes an empty message and a list icon, so only the unavailable title explains
 * the state.
 */
@Composable
private fun SeriesUnavailable(onBack: () -> Unit) {
    OnePadelScreen(title = stringResource(R.string.common_series), onBack = onBack) {
        OnePadelEmptyState(
            title = stringResource(R.string.common_series_unavailable),
            message = "",
            icon = Icons.AutoMirrored.Rounded.List,
        )
    }
}

/**
 * Public, so other screens can reuse it; the caller's modifier is forwarded to the empty state.
 */
@Composable
fun TournamentUnavailable(
    modifier: Modifier = Modifier,
) {
    // Only the first character is upper-cased before being formatted into the title, so a term
    // "abc" becomes "Abc".
    val term = stringResource(R.string.common_term_one)
    OnePadelEmptyState(
        title = stringResource(
            R.string.common_tournament_unavailable,
            term.replaceFirstChar { it.uppercase() },
        ),
        message = stringResource(R.string.common_tournament_unavailable_detail),
        modifier = modifier,
        icon = Icons.Rounded.EmojiEvents,
    )
}
