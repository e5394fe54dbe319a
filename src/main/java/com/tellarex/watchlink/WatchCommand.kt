/*
 * Defines the watch commands; each is serialized as the string in its SerialName, not the constant
 * name, and each is marked as round-scoped or not.
 */
package com.tellarex.watchlink

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class WatchCommand {
  @SerialName("play") PLAY,
  @SerialName("pause") PAUSE,
  @SerialName("submitScores") SUBMIT_SCORES,
  @SerialName("setDuration") SET_DURATION,
  @SerialName("back") BACK,
  @SerialName("resume") RESUME,
  @SerialName("endRound") END_ROUND,
  @SerialName("next") NEXT,
  @SerialName("requestSnapshotCommand") REQUEST_SNAPSHOT;

  /**
   * Seven constants return true, and BACK and REQUEST_SNAPSHOT return false; the when has no else
   * branch, so a new constant will not compile until it is added here.
   */
  fun isRoundScoped(): Boolean = when (this) {
    PLAY, PAUSE, RESUME, END_ROUND, SUBMIT_SCORES, NEXT, SET_DURATION -> true
    BACK, REQUEST_SNAPSHOT -> false
  }
}
