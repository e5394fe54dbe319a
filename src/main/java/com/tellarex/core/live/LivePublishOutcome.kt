package com.tellarex.core.live

/** Resultado de una publicación frente al servidor. */
sealed class LivePublishOutcome {

    /**
     * Both outcomes carry the resulting snapshot, so callers can show it whether or not the
     * publication applied.
     */
    abstract val snapshot: LiveSnapshot

    /** El servidor aceptó la snapshot. */
    data class Applied(override val snapshot: LiveSnapshot) : LivePublishOutcome()

    /** El servidor conservó una versión más reciente; [snapshot] es la resultante. */
    data class Superseded(override val snapshot: LiveSnapshot) : LivePublishOutcome()

    /** Si el servidor aplicó la publicación. */
    val wasApplied: Boolean
        get() = when (this) {
            is Applied -> true
            is Superseded -> false
        }
}
