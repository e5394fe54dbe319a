package com.tellarex.core.backend

import kotlinx.serialization.Serializable

/** Cuerpo con una lista de ids de persona. */
@Serializable
internal class PersonIdsRequest(val pPersonIds: List<String>)
