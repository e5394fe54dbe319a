package com.tellarex.core.series

import com.tellarex.core.backend.ConvocatoriaSite
import com.tellarex.core.backend.ConvocatoriaSiteRule
import com.tellarex.core.backend.ConvocatoriaSiteText
import com.tellarex.core.backend.ConvocatoriaVenue

/**
 * The working copy of a series' venue and notes while the organizer edits it.
 *
 * Name, address, coordinate and notes are kept as separate columns instead of
 * one [ConvocatoriaVenue], so each may be empty independently of the others.
 */
data class ConvocatoriaSiteDraft(
    val name: String = "",
    val address: String = "",
    val coordinate: ConvocatoriaVenue.Coordinate? = null,
    val notes: String = "",
) {

    /** Takes over the name, address and pin of [venue]; the notes stay. */
    fun apply(venue: ConvocatoriaVenue) =
        copy(name = venue.name, address = venue.address ?: "", coordinate = venue.coordinate)

    /** The single-line name field. A blank name also clears the address and the pin. */
    fun editName(text: String) =
        if (ConvocatoriaSiteText.line(text) == null) copy(name = text, address = "", coordinate = null)
        else copy(name = text)

    /**
     * The address field. An unchanged text keeps the draft as it is; a changed
     * one drops the pin, which belonged to the old address.
     */
    fun editAddress(text: String) =
        if (text == address) this
        else copy(address = text, coordinate = null)

    /** The notes field. Its limit is measured, not typed-at, so it does not cap. */
    fun editNotes(text: String) = copy(notes = text)

    /** The venue goes; the notes stay. */
    fun clearVenue() = copy(name = "", address = "", coordinate = null)

    /**
     * Counted on the text as ConvocatoriaSiteText.text returns it, not on the raw field, and this
     * is the count checked against the 500 limit below.
     */
    val notesLength: Int get() = ConvocatoriaSiteText.length(ConvocatoriaSiteText.text(notes))

    /** Whether a name or an address holds text; a pin alone does not count. */
    val hasVenue: Boolean get() =
        ConvocatoriaSiteText.line(name) != null || ConvocatoriaSiteText.line(address) != null

    /** The first rule this draft breaks, or null when it is saveable. */
    val problem: ConvocatoriaSiteRule?
        get() {
            // A null from line() means the field is blank, so a name of only spaces counts as no
            // name.
            val cleanName = ConvocatoriaSiteText.line(name)
            val cleanAddress = ConvocatoriaSiteText.line(address)
            // Only the first broken rule is reported, so the order matters: an 81-character name
            // with a bad pin reports NAME_TOO_LONG, not COORDINATES_INVALID.
            return when {
                // The limits are name 80, address 160 and notes 500, each measured by
                // ConvocatoriaSiteText.length on the cleaned text.
                ConvocatoriaSiteText.length(cleanName) > ConvocatoriaSiteRule.MAX_NAME_LENGTH ->
                    ConvocatoriaSiteRule.NAME_TOO_LONG
                ConvocatoriaSiteText.length(cleanAddress) > ConvocatoriaSiteRule.MAX_ADDRESS_LENGTH ->
                    ConvocatoriaSiteRule.ADDRESS_TOO_LONG
                notesLength > ConvocatoriaSiteRule.MAX_NOTES_LENGTH ->
                    ConvocatoriaSiteRule.NOTES_TOO_LONG
                // A pin is checked before the name rule, so a bad pin without a name reports
                // COORDINATES_INVALID first.
                coordinate != null && !coordinate.isValid ->
                    ConvocatoriaSiteRule.COORDINATES_INVALID
                // An address or a pin needs a name alongside it.
                cleanName == null && (cleanAddress != null || coordinate != null) ->
                    ConvocatoriaSiteRule.NAME_REQUIRED
                else -> null
            }
        }

    /** Null while the draft breaks a rule. */
    fun validated(): ConvocatoriaSite? =
        if (problem != null) null
        else ConvocatoriaSite.fromColumns(
            name,
            address,
            coordinate?.latitude,
            coordinate?.longitude,
            notes,
        )

    companion object {

        /** A draft reading [site], or an empty one when [site] is null. */
        fun of(site: ConvocatoriaSite?): ConvocatoriaSiteDraft =
            ConvocatoriaSiteDraft(
                name = site?.venue?.name.orEmpty(),
                address = site?.venue?.address.orEmpty(),
                coordinate = site?.venue?.coordinate,
                notes = site?.notes.orEmpty(),
            )
    }
}
