/*
 * Lists five status kinds as plain enum constants with no properties or behavior.
 */
package com.tellarex.app.ui.components

enum class OnePadelStatusKind {
    Pending,
    Confirmed,
    Error,
    Neutral,
    Warning,
}
