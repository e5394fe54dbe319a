package com.tellarex.app.feature.play

import android.os.Build

/**
 * Decide si mostrar la introducción de alertas en el tab Juega. Es pura, así se testea aparte.
 */
object PlayAlertsIntroRule {
    /** Demora antes de mostrarla. */
    const val DELAY_MILLIS: Long = 700

    /** Una semana sin mostrarla tras descartarla. */
    const val COOLDOWN_MILLIS: Long = 7L * 24 * 60 * 60 * 1000

    /** Clave de la preferencia con el momento en que se descartó. */
    const val DISMISSED_KEY = "onepadel.alertsIntro.dismissedAt"

    /**
     * All conditions must hold. A null dismissal means it was never dismissed. The cooldown is
     * inclusive, so the intro shows again exactly 604,800,000 ms after dismissal. Tests pass
     * isSuppressed and nowMillis explicitly.
     */
    fun shouldShow(
        isSignedIn: Boolean,
        notificationsUnanswered: Boolean,
        dismissedAtMillis: Long?,
        isSuppressed: Boolean = isSuppressedByLaunch(),
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean =
        isSignedIn && notificationsUnanswered && !isSuppressed &&
            (dismissedAtMillis == null || nowMillis - dismissedAtMillis >= COOLDOWN_MILLIS)

    /**
     * Bajo Robolectric se suprime. En un teléfono real la huella no es de Robolectric y siempre
     * devuelve `false`.
     */
    fun isSuppressedByLaunch(): Boolean = Build.FINGERPRINT == "robolectric"
}
