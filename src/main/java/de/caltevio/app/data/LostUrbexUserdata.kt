/*
 * Stores and reads raw byte files in a userdata folder inside app-internal storage. filePath
 * reduces a name to its last path segment and accepts only .json names. save, load and the size
 * lookup all go through it, so they share that rule. Avatars are read from profile_<name>.json via
 * load. Account files use <username>.db through a separate name check.
 */
package de.caltevio.app.data

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.Locale
import org.json.JSONObject

object LostUrbexUserdata {
    private const val SUBDIR = "userdata"

    /** Profil-JSON: Dateiname nur als `profile_<cleanUsername>.json` lokal speichern. */
    private const val PROFILE_PREFIX = "profile_"

    fun userdataDir(context: Context): File {
        val dir = File(context.filesDir, SUBDIR)
        // The folder is created lazily on each call, so callers never have to create it first.
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    fun filePath(context: Context, filename: String): File? {
        // Strips any directory part and checks the extension case-insensitively, so
        // "a/b/profile_x.JSON" becomes "profile_x.JSON" while "notes.txt" gives null.
        val safe = filename.substringAfterLast('/').takeIf { it.lowercase().endsWith(".json") }
            ?: return null
        return File(userdataDir(context), safe)
    }

    @Throws(IOException::class)
    fun save(context: Context, data: ByteArray, filename: String) {
        // A rejected filename writes nothing without any error, but write failures throw
        // IOException.
        filePath(context, filename)?.writeBytes(data)
    }

    fun load(context: Context, filename: String): ByteArray? {
        val file = filePath(context, filename) ?: return null
        // A missing file gives null, the same result as a rejected name.
        if (!file.exists()) return null
        return file.readBytes()
    }

    /**
     * Profilbild direkt aus lokalen App-Dateien lesen (ohne Netz).
     * Kommt aus `userdata/profile_<cleanUsername>.json`, Feld `avatarBase64`.
     */
    fun loadAvatarBase64ForUser(context: Context, username: String?): String? {
        return try {
            val raw = username?.trim() ?: return null
            if (raw.isEmpty()) return null
            // Keeps only letters, digits and underscores, capped at 64 characters, so " ab.cd_1 "
            // becomes "abcd_1". Case is kept here, unlike in accountDbFile.
            val clean = raw.filter { it.isLetterOrDigit() || it == '_' }.take(64)
            if (clean.isEmpty()) return null
            val bytes = load(context, "$PROFILE_PREFIX$clean.json") ?: return null
            // optString yields "" when the field is absent, and blank values are then turned into
            // null.
            val av = JSONObject(String(bytes, Charsets.UTF_8)).optString("avatarBase64", "")
            av.takeIf { it.isNotBlank() }
        } catch (_: Throwable) {
            null
        }
    }

    fun clear(context: Context) {
        // Deletes only the direct entries of the folder, and the delete results are ignored.
        userdataDir(context).listFiles()?.forEach { it.delete() }
    }

    /** Größe einer lokal gespeicherten JSON in `userdata/`, sonst null. */
    fun localJsonSizeBytes(context: Context, filename: String): Long? {
        val f = filePath(context, filename) ?: return null
        // Directories and absent files give null.
        if (!f.exists() || !f.isFile) return null
        val len = f.length()
        // An empty file also gives null, so 0 is never returned.
        return len.takeIf { it > 0L }
    }

    /**
     * Uses 1024-based units with a Locale.US decimal point: 1023 gives "1023 B" and 1536 gives
     * "1.5 KB".
     */
    fun formatFileSize(bytes: Long): String = when {
        bytes < 1024L -> "$bytes B"
        bytes < 1024L * 1024L -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
        bytes < 1024L * 1024L * 1024L -> String.format(Locale.US, "%.2f MB", bytes / (1024.0 * 1024.0))
        else -> String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0))
    }

    /**
     * Accountgebundene DB-Datei (JSON).
     * Ablage in `userdata/<username>.db` (kein Datenbanksystem, nur Dateiname).
     */
    fun accountDbFile(context: Context, username: String): File? {
        // Lowercasing makes "Max" and "max" share one file. No .json suffix or character filter
        // applies here.
        val u = username.trim()
            .lowercase()
        if (u.isEmpty()) return null
        // Names containing slashes are rejected, so the file stays directly in userdata.
        if (u.contains('/') || u.contains('\\')) return null
        return File(userdataDir(context), "$u.db")
    }

    fun saveAccountDbJson(context: Context, username: String, jsonUtf8: ByteArray): Boolean {
        val f = accountDbFile(context, username) ?: return false
        // Write errors return false instead of throwing, unlike save.
        return runCatching {
            f.writeBytes(jsonUtf8)
            true
        }.getOrDefault(false)
    }
}
