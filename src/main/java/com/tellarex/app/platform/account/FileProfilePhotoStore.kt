/*
 * Keeps the profile photo bytes in memory and mirrors them to a file. The first read loads the
 * file once. Writes and deletes update memory at once and queue their file work on one background
 * thread, so the file operations run in the order they were called.
 */
package com.tellarex.app.platform.account

import com.tellarex.core.profile.ProfilePhotoStore
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * File-backed [ProfilePhotoStore]: an in-memory copy for synchronous access plus a
 * single background writer thread so blob writes never block the caller.
 */
class FileProfilePhotoStore(private val file: File) : ProfilePhotoStore {

    @Volatile
    private var cached: ByteArray? = null
    @Volatile
    private var loaded = false
    private val writer: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "onepadel-profile-photo")
    }

    @Synchronized
    override fun read(): ByteArray? {
        if (!loaded) {
            // A missing or unreadable file yields null, and setting loaded means it is not read
            // again.
            cached = file.takeIf(File::exists)?.let { runCatching { it.readBytes() }.getOrNull() }
            loaded = true
        }
        return cached
    }

    @Synchronized
    override fun write(data: ByteArray) {
        // The copy keeps later changes the caller makes to the array out of the cache and the
        // file.
        cached = data.copyOf()
        loaded = true
        val bytes = checkNotNull(cached)
        writer.execute {
            file.parentFile?.mkdirs()
            // The bytes go to a sibling temporary file and are then renamed into place, so the
            // real file never holds a partial write. If the rename fails, the old file is deleted
            // and the rename is tried once more.
            val temporary = File(file.path + ".tmp")
            temporary.writeBytes(bytes)
            if (!temporary.renameTo(file)) {
                file.delete()
                temporary.renameTo(file)
            }
        }
    }

    @Synchronized
    override fun delete() {
        cached = null
        loaded = true
        writer.execute { file.delete() }
    }
}
