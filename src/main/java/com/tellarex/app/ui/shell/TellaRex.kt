/*
 * Hosts the app's root screen: per-tab navigation stacks, an organizer layer that replaces the
 * tabs while open, a sign-in sheet, and handling of incoming links. TellaRex creates one
 * navigation object and one set of shell actions, then sends each collected link either to a
 * navigation call or to a caller callback. Tabs and the organizer layer both read and change the
 * saved organizerOpen flag, and the fade on Tabs follows it. Tabs wraps the selected tab in a
 * saveable state scope, and TabStack renders that tab's back stack with NavDisplay.
 */
package com.tellarex.app.ui.shell

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.lifecycle.viewmodel.navigation3.rememberViewModelStoreNavEntryDecorator
import androidx.navigation3.runtime.rememberSaveableStateHolderNavEntryDecorator
import androidx.navigation3.ui.NavDisplay

import com.tellarex.app.feature.account.SignInSheet
import com.tellarex.app.ui.components.LocalOnePadelOpenPerson
import com.tellarex.app.ui.components.OnePadelFace
import com.tellarex.app.ui.theme.OnePadelTheme
import com.tellarex.app.ui.theme.rememberReduceMotion

import kotlinx.coroutines.flow.Flow

/**
 * The root destination switch. It owns navigation, tab identity, organizer presentation, deep links, and the
 * sign-in entry point.
 */
@Composable
fun TellaRex(
    links: Flow<OnePadelIncomingLink>,
    onLinkConsumed: () -> Unit,
    profile: OnePadelFace?,
    isOnCourt: Boolean,
    viewerPersonId: String? = null,
    confirmingSignIn: Boolean = false,
    onGuestResult: (String) -> Unit = {},
    knowsPerson: (String) -> Boolean = { false },
) {
    val navigation = rememberOnePadelNavigation()
    var organizerOpen by rememberSaveable { mutableStateOf(false) }
    // confirmingSignIn only sets the first value; after that the saved flag wins, so a later
    // change to the parameter does not reopen the sheet.
    var presentingSignIn by rememberSaveable { mutableStateOf(confirmingSignIn) }
    val reduceMotion = rememberReduceMotion()
    // The actions lambda below is created once per navigation instance, so it reads the viewer id
    // through this state to see the newest value rather than the one from first composition.
    val currentViewerPersonId by rememberUpdatedState(viewerPersonId)

    // Keyed only on navigation, so the same actions object, and the same person-opening rule, is
    // kept across recompositions.
    val onePadelShellActions = remember(navigation) {
        OnePadelShellActions(
            navigation,
            { organizerOpen = true },
            { personId: String, tab: OnePadelTab ->
                // The viewer's own avatar leads to their game summary instead of a person page.
                if (currentViewerPersonId != null && personId == currentViewerPersonId) {
                    navigation.openMyGameSummary()
                } else {
                    navigation.open(OnePadelRoute.Person(personId), tab)
                }
            },
        )
    }

    // Collection restarts only when a different Flow instance is passed in.
    LaunchedEffect(links) {
        links.collect { link ->
            when (link) {
                is OnePadelIncomingLink.Invite -> {
                    // An invite takes priority over a pending sign-in sheet, so the sheet is
                    // dismissed before the invite opens.
                    presentingSignIn = false
                    navigation.openInvite(link.invite)
                }
                is OnePadelIncomingLink.Tournament -> navigation.open(
                    OnePadelRoute.Tournament(link.tournamentId),
                    OnePadelTab.MyGame,
                )
                is OnePadelIncomingLink.Friend -> openFriendLink(
                    link.personId,
                    knowsPerson,
                    onePadelShellActions,
                    navigation,
                )
                is OnePadelIncomingLink.GuestResult -> {
                    presentingSignIn = false
                    onGuestResult(link.token)
                }
                is OnePadelIncomingLink.AuthCallback,
                is OnePadelIncomingLink.Unsupported -> Unit
            }
            // Runs after every branch, including the AuthCallback and Unsupported ones that do
            // nothing, so each collected link is reported as consumed.
            onLinkConsumed()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .semantics { testTagsAsResourceId = true },
        contentAlignment = Alignment.TopStart,
    ) {
        // The fade lasts 300 ms when reduce motion is on and 150 ms otherwise.
        AnimatedVisibility(
            visible = !organizerOpen,
            enter = fadeIn(animationSpec = tween(if (reduceMotion) 300 else 150)),
            exit = fadeOut(animationSpec = tween(if (reduceMotion) 300 else 150)),
        ) {
            Tabs(
                navigation = navigation,
                actions = onePadelShellActions,
                profile = profile,
            )
        }
        // The first callback only closes the organizer. The second also closes it, and with a
        // non-null id opens that tournament in the MyGame tab; with a null id it only closes.
        OrganizerLayer(
            organizerOpen,
            isOnCourt,
            reduceMotion,
            { organizerOpen = false },
            { id: String? ->
                organizerOpen = false
                id?.let {
                    navigation.open(
                        OnePadelRoute.Tournament(it),
                        OnePadelTab.MyGame,
                    )
                }
            },
        )
    }

    if (presentingSignIn) {
        // The sheet's only callback clears the flag, which removes the sheet from composition.
        SignInSheet({ presentingSignIn = false })
    }
    AppUpdateSheet(isOnCourt = isOnCourt)
    OnePadelMomentOverlay()
}

@Composable
private fun Tabs(
    navigation: OnePadelNavigation,
    actions: OnePadelShellActions,
    profile: OnePadelFace?,
) {
    val selectedTab = navigation.selectedTab
    // Saved state is keyed by tab, so each tab keeps its own saved UI state when the user switches
    // away and back.
    val stateHolder = rememberSaveableStateHolder()

    // Back on the root of any tab but Play returns to Play.
    BackHandler(enabled = selectedTab != OnePadelTab.Play && navigation.path(selectedTab).size == 1) {
        navigation.selectedTab = OnePadelTab.Play
    }

    Scaffold(
        bottomBar = {
            OnePadelTabBar(selectedTab, { navigation.selectedTab = it }, profile)
        },
        containerColor = OnePadelTheme.colors.surfaces.background,
    ) { innerPadding ->
        stateHolder.SaveableStateProvider(selectedTab) {
            // Gives nested composables a person opener that already targets the current tab, so
            // they do not need to know which tab they are in.
            CompositionLocalProvider(
                LocalOnePadelOpenPerson provides { personId: String ->
                    actions.openPerson(personId, selectedTab)
                },
            ) {
                TabStack(
                    tab = selectedTab,
                    navigation = navigation,
                    actions = actions,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding)
                        .consumeWindowInsets(innerPadding),
                )
            }
        }
    }
}

@Composable
private fun TabStack(
    tab: OnePadelTab,
    navigation: OnePadelNavigation,
    actions: OnePadelShellActions,
    modifier: Modifier,
) {
    // The entry provider is rebuilt only when the tab or the actions change.
    val entryProvider = remember(tab, actions) { onePadelEntryProvider(tab, actions) }
    // Back pops only this tab's stack. The decorators give each entry its own saved state and its
    // own ViewModel store.
    NavDisplay(
        backStack = navigation.path(tab),
        modifier = modifier,
        onBack = { navigation.pop(tab) },
        entryDecorators = listOf(
            rememberSaveableStateHolderNavEntryDecorator(),
            rememberViewModelStoreNavEntryDecorator(),
        ),
        entryProvider = entryProvider,
    )
}
