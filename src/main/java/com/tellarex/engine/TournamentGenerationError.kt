/*
 * Generation failures carry a fixed Spanish user-facing message, exposed both as errorDescription
 * and as the exception message.
 */
package com.tellarex.engine

/** Errors raised while generating a tournament. */
sealed class TournamentGenerationError(val errorDescription: String) : Exception(errorDescription) {
    class InvalidPlayerCount : TournamentGenerationError("Número de jugadores no válido para este formato")
    class GenerationFailed : TournamentGenerationError("No se pudo generar el calendario")
}
