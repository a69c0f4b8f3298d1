package com.obbevel.app

import java.io.File

/** Text cache of the last replies (profile, inbox, transcripts), one file a key in the app's cache folder. */
object DiskCache {
    private val dir: File get() = File(TabliApp.instance.cacheDir, "disk-cache")

    private fun file(key: String) = File(dir, key.replace(Regex("[^A-Za-z0-9._-]"), "_"))

    fun load(key: String): String? = file(key).takeIf { it.isFile }?.readText()

    fun save(key: String, text: String) {
        dir.mkdirs()
        file(key).writeText(text)
    }

    fun clear() {
        dir.deleteRecursively()
    }
}
