/*
 * Points at one score cell: the entry index and which pair's side.
 */
package com.tellarex.app.feature.court

import androidx.compose.runtime.Stable

@Stable
data class ScoreField(val entry: Int, val isPair1: Boolean)
