package com.tellarex.core.model

import com.tellarex.engine.FormatDescriptor
import com.tellarex.engine.KOCChampionRule
import com.tellarex.engine.KOCPartnerMode
import com.tellarex.engine.TournamentFormatID
import com.tellarex.engine.TournamentFormatRegistry

// Format descriptors derived from engine-level format metadata.

fun kocChampionRuleFromRawValue(raw: String): KOCChampionRule? =
    KOCChampionRule.fromRawValue(raw)

/** Registry descriptor for [id], adjusted for fixed-partner King of the Court. */
fun formatDescriptor(
    id: TournamentFormatID,
    kocPartnerMode: KOCPartnerMode?,
): FormatDescriptor {
    // The registry lookup comes first so the fixed-partner variant keeps every other registry
    // value.
    val descriptor = TournamentFormatRegistry.descriptor(id)
    // Only King of the Court with fixed partners is changed; other formats, other partner modes
    // and a null mode return the registry descriptor as is.
    return if (id == TournamentFormatID.KING_OF_THE_COURT && kocPartnerMode == KOCPartnerMode.FIXED) {
        // Only the thirteenth descriptor property is switched on; all others are kept.
        descriptor.copy(
            descriptor.component1(),
            descriptor.component2(),
            descriptor.component3(),
            descriptor.component4(),
            descriptor.component5(),
            descriptor.component6(),
            descriptor.component7(),
            descriptor.component8(),
            descriptor.component9(),
            descriptor.component10(),
            descriptor.component11(),
            descriptor.component12(),
            true,
            descriptor.component14(),
        )
    } else descriptor
}
