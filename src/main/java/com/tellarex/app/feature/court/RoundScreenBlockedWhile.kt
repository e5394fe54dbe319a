package com.tellarex.app.feature.court

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Consomme tous les évènements de pointeur pour bloquer l'arbre sous-jacent. */
private val RoundScreenBlockedWhile: PointerInputEventHandler = PointerInputEventHandler {
    // The Initial pass sees events before child nodes, so consuming here stops them reacting. The
    // loop ends only on cancellation.
    awaitPointerEventScope {
        while (true) {
            awaitPointerEvent(PointerEventPass.Initial)
                .changes
                .forEach { it.consume() }
        }
    }
}
