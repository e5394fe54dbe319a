package com.tellarex.core.series

/**
 * The arithmetic behind the "Places" card, kept pure: which faces are confirmed, and what fills
 * each circle (a known person, an anonymous taken place, a free place or a waiting one).
 * [ConvocatoriaPlacesTally.of] supplies the counts, and [slots] materialises nothing past the
 * [MAX_CIRCLES] it can draw.
 */
object ConvocatoriaPlaces {

    // Past this many circles the tally still carries every figure; only the drawing stops.
    const val MAX_CIRCLES = 64

    /** Avatars drawn in the compact facepile. */
    const val MAX_STRIP_FACES = 5

    /** The compact facepile's input. [anonymous] is the part of `taken` no face could be shown
     *  for; [extra] is how many taken places stand past [MAX_STRIP_FACES]. */
    data class Strip(
        val faces: List<ConvocatoriaFace>,
        val anonymous: Int,
        val extra: Int,
    )

    /**
     * The circles of the board: confirmed people when [faces] is known, otherwise [taken]
     * anonymous places (the first one marked as the viewer's when [viewerHoldsPlace]), then the
     * free places, then the waiting ones, never more than [MAX_CIRCLES] for the last three kinds.
     */
    fun slots(
        capacity: Int,
        taken: Int?,
        faces: List<ConvocatoriaFace>?,
        viewerHoldsPlace: Boolean,
    ): List<ConvocatoriaPlaceSlot> {
        /**
         * When faces are known the tally's taken is never below the confirmed faces, so free
         * places never overlap the people drawn.
         */
        val tally = ConvocatoriaPlacesTally.of(capacity, taken, faces)
        val out = mutableListOf<ConvocatoriaPlaceSlot>()

        // Known people when there is a list; otherwise anonymous taken places.
        if (faces != null) {
            // People are not capped at MAX_CIRCLES; if they fill it, the free and waiting circles
            // below get no room.
            confirmedFaces(faces).forEach { out += ConvocatoriaPlaceSlot.Person(it) }
        } else taken?.let {
            repeat(minOf(it, MAX_CIRCLES)) { index ->
                out += ConvocatoriaPlaceSlot.Taken(index, viewerHoldsPlace && index == 0)
            }
        }

        /**
         * An unknown taken count draws no free circles at all, since the free number cannot be
         * worked out.
         */
        tally.taken?.let { takenCount ->
            // Free places are capacity minus taken, limited by the circles still left.
            val naturalFree = maxOf(0, capacity - takenCount)
            // E.g. capacity 8, taken 3: five free places, but with 62 circles already drawn only
            // two fit.
            val freeRoom = maxOf(0, MAX_CIRCLES - out.size)
            repeat(minOf(naturalFree, freeRoom)) { index -> out += ConvocatoriaPlaceSlot.Free(index) }
        }
        // Waiting places fill whatever circles remain.
        val waiting = minOf(tally.waiting, maxOf(0, MAX_CIRCLES - out.size))
        repeat(waiting) { index -> out += ConvocatoriaPlaceSlot.Waiting(index) }
        return out
    }

    /**
     * The compact facepile: the first [MAX_STRIP_FACES] confirmed faces, the anonymous remainder
     * up to that limit, and the count past it. Null when no count is known.
     */
    fun strip(taken: Int?, faces: List<ConvocatoriaFace>): Strip? {
        val shown = confirmedFaces(faces).take(MAX_STRIP_FACES)
        // E.g. taken 7 with two faces: drawn 5, anonymous 3, extra 2. A null count gives null even
        // when faces exist.
        val drawn = taken?.let { minOf(it, MAX_STRIP_FACES) } ?: return null
        return Strip(
            faces = shown,
            anonymous = maxOf(0, drawn - shown.size),
            extra = taken - drawn,
        )
    }

    fun confirmedFaces(faces: List<ConvocatoriaFace>?): List<ConvocatoriaFace> =
        (faces ?: emptyList())
            .filter { !it.isWaitlisted }
            // The viewer's own face leads; the id keeps the order stable.
            .sortedWith(compareBy({ if (it.isMe) 0 else 1 }, { it.id }))
}
