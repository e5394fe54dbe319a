package com.tellarex.engine

/** A partnership. */
data class Pair(val player1: Player, val player2: Player)
