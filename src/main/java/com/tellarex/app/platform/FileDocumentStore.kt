package com.tellarex.app.platform

import com.tellarex.core.store.DocumentStore

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * File-backed [DocumentStore]: one JSON file per document under [directory].
 *
 * Writes and deletes go off the calling thread, in order, on one worker, while reads hit a
 * concurrent in-memory cache filled from every read and write. Keys with no file on disk are
 * remembered too, so they aren't rescanned on every read.
 */
class FileDocumentStore(private val directory: File) : DocumentStore {
    private val cache = ConcurrentHashMap<String, String>()
    private val missing = ConcurrentHashMap.newKeySet<String>()
    // One thread: writes land in submission order, so a delete queued after a save can never be
    // undone by that save.
    private val writer: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "onepadel-documents")
    }

    init {
        directory.mkdirs()
    }

    @Synchronized
    override fun read(key: String): String? {
        cache[key]?.let { return it }
        if (key in missing) return null
        val file = fileFor(key)
        return if (file.exists()) file.readText().also { cache[key] = it }
        else { missing.add(key); null }
    }

    @Synchronized
    override fun write(key: String, value: String) {
        // The cache is updated before the file write is queued, so reads see the new value at
        // once, even while the disk write is still pending.
        cache[key] = value
        missing.remove(key)
        writer.execute {
            val target = fileFor(key)
            // Writing to a temp file and then renaming means the target file holds either the old
            // or the new full text, never a half-written one.
            val temp = File(directory, target.name + ".tmp")
            temp.writeText(value)
            // If the rename fails, the old file is removed and the rename is tried once more.
            if (!temp.renameTo(target)) {
                target.delete()
                temp.renameTo(target)
            }
        }
    }

    @Synchronized
    override fun delete(key: String) {
        cache.remove(key)
        // Marked missing so reads return null straight away, without finding a file the worker
        // hasn't deleted yet.
        missing.add(key)
        writer.execute { fileFor(key).delete() }
    }

    private fun fileFor(key: String): File {
        // Every character outside letters, digits, '.', '_' and '-' becomes '_', e.g. "user/42:a"
        // maps to "user_42_a.json".
        val safe = key.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(directory, "$safe.json")
    }
}
