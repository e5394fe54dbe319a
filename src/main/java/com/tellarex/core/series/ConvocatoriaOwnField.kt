package com.tellarex.core.series

/**
 * A field an occurrence can change on its own, with its raw wire value.
 */
enum class ConvocatoriaOwnField(val rawValue: String) {
    /**
     * parse matches these strings exactly, and its output follows this declaration order.
     */
    STARTS_AT("starts_at"),
    CAPACITY("capacity"),
    TITLE("title"),
    VENUE("venue"),
    NOTES("notes"),
    ;

    companion object {
        /** Known raw values only, without duplicates, in declaration order. */
        fun parse(values: List<String>?): List<ConvocatoriaOwnField> =
            (values ?: emptyList()).mapNotNull { raw ->
                entries.firstOrNull { it.rawValue == raw }
            }.distinct().sortedBy { it.ordinal }
    }
}
