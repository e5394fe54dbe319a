package com.tellarex.core.live

import com.tellarex.core.backend.UserFacingMessage
import java.time.Instant

/** Estado visible de la publicación. */
sealed class LivePublishState {

    data object Idle : LivePublishState()

    data object Publishing : LivePublishState()

    /**
     * The version and time of the last accepted publication.
     */
    data class Published(val version: Int, val at: Instant) : LivePublishState()

    data class Error(val message: UserFacingMessage) : LivePublishState()

    /**
     * Unlike NotLinked, there is an event to publish to.
     */
    data object Offline : LivePublishState()

    /** Torneo local sin vínculo a un evento remoto: nada que publicar. */
    data object NotLinked : LivePublishState()
}
