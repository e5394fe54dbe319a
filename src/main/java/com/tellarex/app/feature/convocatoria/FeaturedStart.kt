/*
 * Bundles a featured start's title, test tag and click handler.
 */
package com.tellarex.app.feature.convocatoria

data class FeaturedStart(
    val title: String,
    val testTag: String,
    val onClick: () -> Unit
)
