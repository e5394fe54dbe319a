package com.tellarex.core.series

/**
 * The board's headline counts: capacity, taken and waitlisted.
 *
 * When the faces are known, `taken` is raised to at least the number of confirmed faces; when
 * they are not, the given count is kept as it is, so a missing count stays missing.
 */
data class ConvocatoriaPlacesTally(
    val capacity: Int,
    val taken: Int?,
    val waiting: Int,
) {
    companion object {
        fun of(
            capacity: Int,
            taken: Int?,
            faces: List<ConvocatoriaFace>?,
        ): ConvocatoriaPlacesTally {
            val list = faces ?: emptyList()
            val confirmed = list.count { !it.isWaitlisted }
            val resolved = when {
                // Known faces with no count give the confirmed number, possibly zero; e.g. three
                // confirmed faces and taken 2 give 3.
                faces != null -> maxOf(confirmed, taken ?: 0)
                else -> taken
            }
            return ConvocatoriaPlacesTally(
                capacity = capacity,
                taken = resolved,
                waiting = list.count { it.isWaitlisted },
            )
        }
    }
}
