/*
 * Models each way a format setup can fail validation as a sealed variant that carries its own
 * numbers. An exhaustive when turns any variant into a Spanish message, so a new variant will not
 * compile until it has a message branch.
 */
package com.tellarex.engine

/**
 * Validation errors for a format. Each variant carries the data
 * needed to describe the problem precisely.
 */
sealed class FormatValidationError {
    data class InsufficientPlayers(val minimum: Int, val actual: Int) : FormatValidationError()
    /**
     * Carries only the required divisor and not the actual count, so the message names just the
     * multiple.
     */
    data class PlayerCountNotMultiple(val of: Int) : FormatValidationError()
    data class GenderImbalance(val males: Int, val females: Int) : FormatValidationError()
    data object RequiresEqualGender : FormatValidationError()
    /**
     * missing drives the plural: 1 gives "jugador", and any other count, including 0, gives
     * "jugadores".
     */
    data class RequiresGenderAssignment(val missing: Int) : FormatValidationError()
    data object RequiresClubAssignment : FormatValidationError()
    data class RequiresMinimumCourts(val courts: Int) : FormatValidationError()
    /**
     * When minimum equals maximum, the message states a single fixed count, so 1 gives "1 pista"
     * and 2 gives "2 pistas"; otherwise it offers the range.
     */
    data class CourtCountOutOfRange(val minimum: Int, val maximum: Int) : FormatValidationError()
    data class Custom(val message: String) : FormatValidationError()

    /**
     * Spanish-language description of the error.
     */
    val errorDescription: String
        get() = when (this) {
            is InsufficientPlayers ->
                "Se necesitan al menos $minimum jugadores (hay $actual)"
            is PlayerCountNotMultiple ->
                "El número de jugadores debe ser múltiplo de $of"
            is GenderImbalance ->
                "Número de hombres ($males) y mujeres ($females) debe ser igual"
            RequiresEqualGender ->
                "Este formato requiere el mismo número de hombres y mujeres"
            is RequiresGenderAssignment ->
                "Falta asignar género a $missing jugador${if (missing == 1) "" else "es"}"
            RequiresClubAssignment ->
                "Cada jugador debe tener un club asignado"
            is RequiresMinimumCourts ->
                "Este formato necesita al menos $courts pistas"
            is CourtCountOutOfRange ->
                if (minimum == maximum) "Este formato usa $maximum pista${if (maximum == 1) "" else "s"}"
                else "Elige entre $minimum y $maximum pistas"
            is Custom -> message
        }
}
