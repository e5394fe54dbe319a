/*
 * Wraps one WatchCommand with a protocol version, command ID, tournament and round position,
 * revision and optional payloads; omitted fields take these defaults.
 */
package com.tellarex.watchlink

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class WatchCommandEnvelope(
  val protocolVersion: Int = 1,
  val commandID: String = UUID.randomUUID().toString().uppercase(),
  val command: WatchCommand,
  val tournamentID: String = WatchProtocol.UNKNOWN_TOURNAMENT_ID,
  val roundIndex: Int = WatchProtocol.UNKNOWN_ROUND_INDEX,
  val revision: Int = 0,
  val secondsRemaining: Int? = null,
  val scores: List<WatchScore>? = null,
)
