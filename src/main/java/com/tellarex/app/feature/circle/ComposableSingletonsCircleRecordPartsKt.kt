/*
 * Holds one shared composable lambda that lays out three legend entries in a flow row.
 */
package com.tellarex.app.feature.circle

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.tellarex.app.R

internal final object `ComposableSingletons$CircleRecordPartsKt` {
  /**
   * The entries run win, tie, then loss, and each pairs a localized word with its matching color.
   */
  internal val `lambda$-1282434865`: @Composable FlowRowScope.() -> Unit = {
    legendWord(stringResource(R.string.circle_legend_won_by_you), winColor())
    legendWord(stringResource(R.string.circle_legend_tied), tieColor())
    legendWord(stringResource(R.string.circle_legend_lost), lossColor())
  }
}
