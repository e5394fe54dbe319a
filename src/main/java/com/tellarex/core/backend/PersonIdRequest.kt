package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/** Cuerpo con un único id de persona. */
@Serializable
internal class PersonIdRequest(val pPersonId: String)
