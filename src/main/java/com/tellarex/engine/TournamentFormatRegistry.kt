/*
 * Maps a format ID to a new format object built with the given name collator, so each call returns
 * a fresh instance. Ten IDs get their own class, and any other ID falls back to AmericanoFormat.
 */
package com.tellarex.engine

/** Factory for resolving a format implementation from its ID. */
object TournamentFormatRegistry {
    fun format(id: TournamentFormatID, collator: NameCollator = NameCollator.default): TournamentFormat =
        when (id) {
            TournamentFormatID.AMERICANO -> AmericanoFormat(collator)
            TournamentFormatID.MEXICANO -> MexicanoFormat(collator)
            TournamentFormatID.MIXICANO -> MixicanoFormat(collator)
            TournamentFormatID.MONRAD -> MonradFormat(collator)
            TournamentFormatID.ROUND_ROBIN_FIXED -> RoundRobinFixedFormat(collator)
            TournamentFormatID.BEAT_THE_BOX -> BeatTheBoxFormat(collator)
            TournamentFormatID.KING_OF_THE_COURT -> KingOfTheCourtFormat(collator)
            TournamentFormatID.QUEUE_KING_OF_COURT -> QueueKingOfCourtFormat(collator)
            TournamentFormatID.AMERICANO_MEZCLA -> MixAmericanoFormat(collator)
            TournamentFormatID.TEAM_MEXICANO -> TeamMexicanoFormat(collator)
            else -> AmericanoFormat(collator)
        }

    /**
     * Builds a throwaway format with the default collator only to read its descriptor.
     */
    fun descriptor(id: TournamentFormatID): FormatDescriptor = format(id).descriptor
}
