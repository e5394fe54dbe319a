package com.tellarex.engine

/**
 * A winner announcement entry — one per category (overall, male, female, club).
 */
data class TournamentWinner(
    val player: Player,
    val partner: Player? = null,
    val category: Category,
    val finalStanding: Standing,
) {
    /**
     * Club carries a name, so each club is a separate category.
     */
    sealed class Category {
        data object Male : Category()
        data object Female : Category()
        data object Overall : Category()
        data class Club(val name: String) : Category()
    }

    /**
     * Team entries join both names, e.g. "A & B".
     */
    val displayName: String
        get() = if (partner != null) "${player.name} & ${partner.name}" else player.name
}
