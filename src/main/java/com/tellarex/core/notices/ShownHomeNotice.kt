package com.tellarex.core.notices

/** A decided notice ready to display. */
data class ShownHomeNotice(
    val id: String,
    val title: String,
    val body: String,
    val actionLabel: String?,
    val actionUrl: String?,
    val dismissible: Boolean,
)
