package com.tellarex.core.profile

/** Persistent storage of the local profile photo bytes. */
interface ProfilePhotoStore {
    /**
     * Null means no photo bytes are stored.
     */
    fun read(): ByteArray?
    fun write(data: ByteArray)
    fun delete()
}
