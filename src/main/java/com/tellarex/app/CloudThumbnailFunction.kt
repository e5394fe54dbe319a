package com.tellarex.app

import com.tellarex.app.platform.account.ProfilePhotoPreparer

/** Delegates cloud thumbnail preparation to the profile-photo preparer. */
internal class CloudThumbnailFunction(private val preparer: ProfilePhotoPreparer) :
    (ByteArray) -> ByteArray? {
    /**
     * The bytes go straight to the preparer; this class adds no handling.
     */
    override fun invoke(bytes: ByteArray): ByteArray? = preparer.thumbnail(bytes)
}
