/*
 * Holds the two index pairs facing each other on one court.
 */
package com.tellarex.engine

data class CourtAssignment(val pair1: Pair, val pair2: Pair)
