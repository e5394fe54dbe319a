/*
 * Holds one language's serializable notice copy with an optional action label.
 */
package com.tellarex.core.notices

import kotlinx.serialization.Serializable

@Serializable
data class HomeNoticeText(
    val title: String = "",
    val body: String = "",
    val action: String? = null,
)
