package com.tellarex.core.backend

import com.tellarex.engine.PersonID

/**
 * Profile data to upload.
 *
 * @param personId person owning the profile
 * @param name display name
 * @param phone phone number, if provided
 * @param photoUrl remote image URL, if any
 */
data class ProfileUpload(
    val personId: PersonID,
    val name: String,
    val phone: String?,
    val photoUrl: String?,
)
