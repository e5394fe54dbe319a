package com.tellarex.core.series

/**
 * Where distances are counted from: the user's location, or why there is none.
 */
interface OpenRetasLocator {
  suspend fun locate(): Result

  /**
   * Not sealed, so a when over Result needs an else branch.
   */
  interface Result {
    data object Denied : Result

    data class Found(
      val latitude: Double,
      val longitude: Double,
      val approximate: Boolean,
      val cityName: String?,
    ) : Result

    data object Unavailable : Result
  }
}
