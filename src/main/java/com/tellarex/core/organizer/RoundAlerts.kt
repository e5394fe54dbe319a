/*
 * Round-end alert contract: schedule an alert some seconds ahead, cancel it, play the round-end
 * sound, or clear delivered alerts.
 */
package com.tellarex.core.organizer

/**
 * Round-end alerts.
 */
public interface RoundAlerts {
    public fun schedule(secondsFromNow: Int, roundNumber: Int, totalRounds: Int)

    public fun cancel()

    public fun playRoundEnd()

    public fun clearDelivered()
}
