/*
 * Holds a win/tie/loss triple that can be built from a rival or partner record; played sums all
 * three and balance is wins minus losses.
 */
package com.tellarex.core.results

/** Wins, ties and losses. */
data class OnePadelCircleRecord(val wins: Int, val ties: Int, val losses: Int) {
    constructor(rival: OnePadelRival) : this(rival.wins, rival.ties, rival.losses)
    constructor(partner: OnePadelPartner) : this(partner.wins, partner.ties, partner.losses)

    val played: Int get() = wins + ties + losses
    val balance: Int get() = wins - losses
}
