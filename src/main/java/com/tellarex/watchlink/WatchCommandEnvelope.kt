package com.tellarex.watchlink

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * A missing commandID, whether on construction or decoding, becomes a fresh uppercase random UUID.
 */
@Serializable
data class WatchCommandEnvelope(
  val protocolVersion: Int = 1,
  val commandID: String = UUID.randomUUID().toString().uppercase(),
  val command: WatchCommand,
  val tournamentID: String = "00000000-0000-0000-0000-000000000000",
  val roundIndex: Int = -1,
  val revision: Int = 0,
  val secondsRemaining: Int? = null,
  val scores: List<WatchScore>? = null,
)
