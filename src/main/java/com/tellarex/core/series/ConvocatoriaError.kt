package com.tellarex.core.series

import com.tellarex.core.backend.OnePadelUserFacingError
import com.tellarex.core.backend.ServerRule
import com.tellarex.core.backend.UserFacingError
import com.tellarex.core.backend.UserFacingMessage

/** Error de cara al usuario en la carga de convocatorias. */
sealed interface ConvocatoriaError {
    data object NotSignedIn : ConvocatoriaError

    /** La slice `convocatorias` aún no está desplegada en este backend. */
    data object OpeningNotDeployed : ConvocatoriaError

    /** Migración de sedes aún no desplegada. */
    data object SiteNotDeployed : ConvocatoriaError

    /** La sede elegida ya no existe en el catálogo compartido. */
    data object OccurrenceNotFound : ConvocatoriaError

    /**
     * Catch-all for any failure that has no dedicated case above.
     */
    data class Backend(val message: UserFacingMessage) : ConvocatoriaError

    /**
     * Rules the shared mapper has no entry for fall back to the generic message rather than
     * leaving the UI without text.
     */
    companion object {
        /** Construye el error a partir de una regla conocida del mapeador compartido. */
        fun of(rule: ServerRule): ConvocatoriaError =
            Backend(UserFacingMessage(OnePadelUserFacingError.rule(rule) ?: UserFacingError.GENERIC))
    }
}
