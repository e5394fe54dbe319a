package com.tellarex.app.feature.person

/** Which destructive action a tap is pending confirmation for. */
internal enum class PersonConfirm { REMOVE_FRIEND, BLOCK }
