package com.tellarex.watchlink

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WatchCommandRoundTripTest {
    private class Phone(var phase: WatchPhase) : WatchCommandTarget {
        val submitted = mutableListOf<List<WatchScore>>()
        override val snapshot get() = WatchSnapshot("ABC-1", submitted.size + 3, 0, 4, phase)
        override fun startRound(watchSecondsRemaining: Int?) = Unit
        override fun pauseRound() = Unit
        override fun endRound() = Unit
        override fun setRoundDuration(seconds: Int) = Unit
        override fun goBack() = Unit
        override fun startTournamentFromSummary() = Unit
        override fun submitScores(scores: List<WatchScore>, roundIndex: Int): String? {
            submitted += scores
            phase = WatchPhase.ROUND_READY
            return null
        }
    }

    @Test
    fun watchCommandTravelsToThePhoneAndItsAckComesBackOnce() {
        // The watch writes the tournament ID in lower case; the phone holds it in upper case.
        val sent = WatchCommandEnvelope(
            command = WatchCommand.SUBMIT_SCORES, tournamentID = "abc-1", roundIndex = 0,
            scores = listOf(WatchScore("m1", 6, 3)),
        )
        val bytes = WatchCodec.encodeCommand(sent)
        assertTrue(bytes.decodeToString().contains("\"command\":\"submitScores\""))
        val received = (WatchCodec.decodeCommand(bytes) as WatchDecoded.Ok).value
        assertEquals(sent, received)

        val phone = Phone(WatchPhase.RESULT_INPUT)
        val router = WatchCommandRouter()
        val ack = WatchCodec.decodeAck(WatchCodec.encodeAck(router.handle(received, phone)))
        assertEquals(WatchAck.accept(sent.commandID, 4), ack)
        // A retry is answered from the history without scoring twice.
        assertEquals(true, router.handle(received, phone).accepted)
        assertEquals(1, phone.submitted.size)

        // Another tournament and a stale round are rejected with their reasons.
        val other = router.handle(sent.copy(commandID = "X1", tournamentID = "other"), phone)
        assertEquals(WatchAckReason.OTHER_TOURNAMENT, other.reasonCode)
        val stale = router.handle(WatchCommandEnvelope(command = WatchCommand.PAUSE, roundIndex = 2), phone)
        assertEquals(WatchAckReason.STALE_ROUND, stale.reasonCode)

        // A newer protocol keeps the command ID for the reply; anything else is malformed.
        assertEquals(WatchDecoded.OtherVersion(2, "C9"),
            WatchCodec.decodeCommand("""{"protocolVersion":2,"commandID":"C9"}""".encodeToByteArray()))
        assertEquals(WatchDecoded.Malformed, WatchCodec.decodeCommand("[1]".encodeToByteArray()))
    }
}
