package com.tellarex.core.notices

import kotlinx.serialization.Serializable

/**
 * Home-screen notice, identified by [id], with per-key [texts] and an
 * optional action link.
 */
@Serializable
data class HomeNotice(
    val id: String,
    val platforms: List<String> = emptyList(),
    val texts: Map<String, HomeNoticeText> = emptyMap(),
    val actionUrl: String? = null,
    val minVersion: String? = null,
    val maxVersion: String? = null,
    val dismissible: Boolean = true,
    val priority: Int = 0,
    val startsAt: String = "",
)
