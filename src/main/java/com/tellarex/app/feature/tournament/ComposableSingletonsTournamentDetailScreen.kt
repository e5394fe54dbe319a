/*
 * Keeps the tournament detail screen's composable pieces as fields of one object, so each use
 * shares one lambda instance: a settings icon, an unavailable-tournament page and a share-podium
 * button.
 */
package com.tellarex.app.feature.tournament

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

import com.tellarex.app.R
import com.tellarex.app.ui.components.OnePadelPage
import com.tellarex.app.ui.components.OnePadelSecondaryButton
import com.tellarex.app.ui.shell.TournamentUnavailable

/**
 * Composable lambdas shared by the tournament detail screen.
 */
internal object ComposableSingletonsTournamentDetailScreen {
    /**
     * Settings icon; its content description is the tournament_settings string.
     */
    @JvmField
    val `lambda--322607217`: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.MoreHoriz,
            stringResource(R.string.tournament_settings),
        )
    }

    /**
     * The field declared below is read only inside the lambda body, when the page composes, so the
     * object is fully initialized by then despite the declaration order.
     */
    @JvmField
    val `lambda--882545590`: @Composable (PaddingValues) -> Unit = { padding ->
        OnePadelPage(
            padding = padding,
            content = ComposableSingletonsTournamentDetailScreen.`lambda-248006695`,
        )
    }

    @JvmField
    val `lambda-248006695`: @Composable ColumnScope.() -> Unit = { TournamentUnavailable() }

    /**
     * The caller supplies the click handler, and the test tag lets UI tests locate the button.
     */
    @JvmField
    val `lambda--1769251365`: @Composable (() -> Unit) -> Unit = { open ->
        OnePadelSecondaryButton(
            stringResource(R.string.tournament_share_podium),
            open,
            modifier = Modifier.testTag("tournament.sharePodium"),
            trailingIcon = Icons.Rounded.Share,
        )
    }
}
