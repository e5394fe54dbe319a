package com.tellarex.core.live

/**
 * La pista en la que está el usuario en una ronda, derivada de la pantalla pública.
 *
 * El emparejamiento es por **id de persona** (preferente) y, como respaldo, por nombre.
 */
sealed interface LiveMyCourt {

    /** Jugando: una pista con su rótulo y el marcador ya normalizado a la perspectiva de tu pareja. */
    data class Playing(
        val court: Int,
        /** Nombre de tu compañero, si lo hay. */
        val partner: String?,
        /** Los nombres de la pareja rival. */
        val rivals: List<String>,
        /** `null` si falta el marcador o la fase no lo admite. */
        val score: Score?,
    ) : LiveMyCourt

    /** Descansa esta ronda: no está en ninguna pista pero figura en la clasificación. */
    data object Resting : LiveMyCourt

    /** No hay ronda o no se encontró al usuario ni en las pistas ni en la clasificación. */
    data object Unknown : LiveMyCourt

    /** Marcador normalizado: [mine] = tu pareja, [theirs] = la rival. */
    data class Score(val mine: Int, val theirs: Int)

    companion object {
        /** Localiza la pista del usuario en la snapshot. */
        fun find(snapshot: LiveSnapshot, personId: String?, name: String?): LiveMyCourt {
            // Without a round the result is Unknown, even when the standings list the user.
            val round = snapshot.round ?: return Unknown
            val needleId = personId?.lowercase()
            // A blank or whitespace-only name counts as no name and never matches.
            val needleName = name?.trim()?.takeIf { it.isNotEmpty() }

            for (court in round.courts) {
                for (pairIndex in 1..2) {
                    val names = if (pairIndex == 1) court.pair1 else court.pair2
                    val ids = if (pairIndex == 1) (court.pair1PersonIds ?: emptyList()) else (court.pair2PersonIds ?: emptyList())
                    val mine = when {
                        // The id match wins, and the name is tried only when there is no id or it
                        // is not in this pair. The id index then picks the partner from names, so
                        // ids must follow the order of names.
                        needleId != null -> ids.indexOfFirst { it?.lowercase() == needleId }
                        else -> -1
                    }.takeIf { it >= 0 } ?: needleName?.let { target ->
                        names.indexOfFirst { it.equals(target, ignoreCase = true) }
                    } ?: -1
                    if (mine < 0) continue

                    // Null when the pair holds a single name.
                    val partner = names.filterIndexed { index, _ -> index != mine }.firstOrNull()
                    val rivals = if (pairIndex == 1) court.pair2 else court.pair1
                    val s1 = court.score1
                    val s2 = court.score2
                    // Scores are flipped for pair 2: score1 6 and score2 3, with the user in pair
                    // 2, give mine 3 and theirs 6.
                    val score: Score? = if (s1 == null || s2 == null || !snapshot.phase.allowsScores) {
                        null
                    } else if (pairIndex == 1) {
                        Score(mine = s1, theirs = s2)
                    } else {
                        Score(mine = s2, theirs = s1)
                    }
                    // The first matching court wins.
                    return Playing(court = court.court, partner = partner, rivals = rivals, score = score)
                }
            }

            val standings = snapshot.standings
            // Resting is decided by name only, so without a usable name the result is Unknown.
            if (standings != null && needleName != null && standings.any { it.name.equals(needleName, ignoreCase = true) }) {
                return Resting
            }
            return Unknown
        }
    }
}
