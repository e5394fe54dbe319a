/*
 * A serializable request body holding one entry id under pEntryId.
 */
package com.tellarex.core.backend

import kotlinx.serialization.Serializable

@Serializable
class EntryIdRequest(val pEntryId: String)
