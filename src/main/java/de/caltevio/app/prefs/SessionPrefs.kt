/*
 * Keeps the login session, saved login data, unlocked map list, country, coupon count, avatar and
 * app settings in one private SharedPreferences file. Single-value setters write with apply(),
 * which does not wait for the disk. The bulk save methods change several keys in one editor and
 * commit() synchronously. The saved-login getters fall back to the current session values. The
 * defer flag exists only in memory and is consumed once.
 */
package de.caltevio.app.prefs

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Lokale Anmelde- und Kartenfreischaltungen.
 */
class SessionPrefs(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Not persisted, so a new SessionPrefs instance starts with false.
     */
    private val deferMapSyncThreeSecondsAfterLogin = AtomicBoolean(false)

    fun markDeferMapSyncThreeSecondsAfterLogin() {
        deferMapSyncThreeSecondsAfterLogin.set(true)
    }

    /**
     * getAndSet returns the old value and clears it atomically, so after one mark only the first
     * caller sees true.
     */
    fun consumeDeferMapSyncThreeSecondsAfterLogin(): Boolean = deferMapSyncThreeSecondsAfterLogin.getAndSet(false)

    /**
     * A blank stored value reads as null. With Android SharedPreferences, putting null removes the
     * key.
     */
    var username: String?
        get() = prefs.getString(KEY_USERNAME, null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().putString(KEY_USERNAME, value).apply()

    var sessionCode: String?
        get() = prefs.getString(KEY_SESSION_CODE, null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().putString(KEY_SESSION_CODE, value).apply()

    /**
     * Letzte erfolgreiche Anmeldedaten; ohne gespeicherten Wert gilt [username] bzw. [sessionCode].
     */
    var savedUsername: String?
        get() = prefs.getString(KEY_SAVED_USERNAME, null)?.takeIf { it.isNotBlank() } ?: username
        set(value) = prefs.edit().putString(KEY_SAVED_USERNAME, value).apply()

    /**
     * Falls back to sessionCode, so both are null after clearSession.
     */
    var savedCode: String?
        get() = prefs.getString(KEY_SAVED_CODE, null)?.takeIf { it.isNotBlank() } ?: sessionCode
        set(value) = prefs.edit().putString(KEY_SAVED_CODE, value).apply()

    /**
     * Stored as a set, so duplicates collapse and order is lost. The getter sorts, e.g.
     * ["b","a","b"] reads back as ["a","b"].
     */
    var freigeschalteteKmz: List<String>
        get() = prefs.getStringSet(KEY_FREIGESCHALTETE_KMZ, null)?.toList()?.sorted() ?: emptyList()
        set(value) = prefs.edit().putStringSet(KEY_FREIGESCHALTETE_KMZ, value.toSet()).apply()

    var userCountry: String?
        get() = prefs.getString(KEY_USER_COUNTRY, null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().putString(KEY_USER_COUNTRY, value).apply()

    /** Verbleibende Coupon-Kartenfreischaltungen (0–99, Standard 3). */
    var couponMapsRemaining: Int
        get() = prefs.getInt(KEY_COUPON_MAPS_REMAINING, 3)
        set(value) = prefs.edit().putInt(KEY_COUPON_MAPS_REMAINING, value.coerceIn(0, 99)).apply()

    /**
     * Null is written as "", which the getter's blank check turns back into null.
     */
    var avatarBase64: String?
        get() = prefs.getString(KEY_AVATAR_BASE64, null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().putString(KEY_AVATAR_BASE64, value ?: "").apply()

    /**
     * Nach erfolgreicher Registrierung: gewählter Benutzername, Kartenfreischaltungen und Land.
     * Sitzungscode und gespeicherte Login-Daten werden entfernt.
     */
    fun saveAfterRegistrationSync(username: String, freigeschalteteKmz: List<String>, country: String?) {
        // The coupon count and the settings are left as they are. A null country is stored as "",
        // which userCountry reads as null.
        prefs.edit()
            .putString(KEY_USERNAME, username)
            .putStringSet(KEY_FREIGESCHALTETE_KMZ, freigeschalteteKmz.toSet())
            .putString(KEY_USER_COUNTRY, country ?: "")
            .remove(KEY_SESSION_CODE)
            .remove(KEY_SAVED_CODE)
            .remove(KEY_SAVED_USERNAME)
            .putString(KEY_AVATAR_BASE64, "")
            .commit()
    }

    fun saveLoginSessionSync(
        username: String,
        code: String,
        freigeschalteteKmz: List<String>,
        country: String?,
        avatar: String? = null,
        couponMapsRemaining: Int? = null,
    ) {
        // All keys go into one editor, and the commit below writes them together.
        val ed = prefs.edit()
            .putString(KEY_USERNAME, username)
            .putString(KEY_SESSION_CODE, code)
            .putString(KEY_SAVED_USERNAME, username)
            .putString(KEY_SAVED_CODE, code)
            .putStringSet(KEY_FREIGESCHALTETE_KMZ, freigeschalteteKmz.toSet())
            .putString(KEY_USER_COUNTRY, country ?: "")
            .putString(KEY_AVATAR_BASE64, avatar ?: "")
        // With null, the stored coupon count stays. Otherwise it is clamped, e.g. 150 becomes 99
        // and -1 becomes 0.
        if (couponMapsRemaining != null) {
            ed.putInt(KEY_COUPON_MAPS_REMAINING, couponMapsRemaining.coerceIn(0, 99))
        }
        ed.commit()
    }

    /** Neuer Code nach Passwortwechsel – auch in den gespeicherten Login-Daten. */
    fun saveNewPasswordSync(newCode: String) {
        // Both keys are updated so that savedCode does not fall behind with the old code.
        prefs.edit()
            .putString(KEY_SESSION_CODE, newCode)
            .putString(KEY_SAVED_CODE, newCode)
            .commit()
    }

    /** Automatisch anmelden beim App-Start (Standard: an). */
    var autoLogin: Boolean
        get() = prefs.getBoolean(KEY_AUTO_LOGIN, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_LOGIN, value).apply()

    /** Neue Chat-Bilder automatisch in die Galerie speichern (Standard: an). */
    var saveChatImagesToGallery: Boolean
        get() = prefs.getBoolean(KEY_SAVE_CHAT_IMAGES_TO_GALLERY, true)
        set(value) = prefs.edit().putBoolean(KEY_SAVE_CHAT_IMAGES_TO_GALLERY, value).apply()

    /**
     * A missing or blank value yields "en-US", and the setter stores "en-US" in place of a blank
     * tag.
     */
    var appLanguageTag: String
        get() = prefs.getString(KEY_APP_LANGUAGE, DEFAULT_APP_LANGUAGE)
            ?.takeIf { it.isNotBlank() }
            ?: DEFAULT_APP_LANGUAGE
        set(value) {
            prefs.edit().putString(KEY_APP_LANGUAGE, value.ifBlank { DEFAULT_APP_LANGUAGE }).apply()
        }

    /** Hinweis nach der Anmeldung nur, wenn er für diesen Benutzernamen noch nicht zuletzt gezeigt wurde. */
    fun shouldShowPostLoginInfoForUser(username: String?): Boolean {
        // The name is trimmed, so " x " matches a stored "x". A null or blank name never shows the
        // hint.
        val u = username?.trim().orEmpty()
        if (u.isEmpty()) return false
        val last = prefs.getString(KEY_POST_LOGIN_INFO_LAST_USER, "").orEmpty()
        return last != u
    }

    fun markPostLoginInfoShownForUser(username: String?) {
        val u = username?.trim().orEmpty()
        if (u.isEmpty()) return
        prefs.edit().putString(KEY_POST_LOGIN_INFO_LAST_USER, u).apply()
    }

    /**
     * A missing key reads as an empty set, which gives false.
     */
    fun isChatImageAlreadySaved(messageId: String): Boolean =
        prefs.getStringSet(KEY_CHAT_SAVED_IMAGE_IDS, emptySet())?.contains(messageId) == true

    /** Merkt eine gespeicherte Bild-Nachricht (höchstens 2000 IDs, älteste werden entfernt). */
    fun markChatImageSaved(messageId: String) {
        // The set returned by getStringSet is copied before it is changed. An ID that is already
        // present returns early without a write.
        val current = prefs.getStringSet(KEY_CHAT_SAVED_IMAGE_IDS, emptySet()).orEmpty()
        if (messageId in current) return
        val next = current.toMutableSet()
        next.add(messageId)
        // Drops the first element in the copy's iteration order until no more than 2000 remain.
        while (next.size > 2000) {
            val drop = next.firstOrNull() ?: break
            next.remove(drop)
        }
        prefs.edit().putStringSet(KEY_CHAT_SAVED_IMAGE_IDS, next).apply()
    }

    /**
     * Löscht Sitzung, gespeicherte Login-Daten, Kartenfreischaltungen, Land und Avatar.
     */
    fun clearSession() {
        // The coupon count, autoLogin, gallery setting, language, saved chat image IDs and
        // post-login marker are kept.
        prefs.edit()
            .remove(KEY_USERNAME)
            .remove(KEY_SESSION_CODE)
            .remove(KEY_SAVED_USERNAME)
            .remove(KEY_SAVED_CODE)
            .remove(KEY_FREIGESCHALTETE_KMZ)
            .remove(KEY_USER_COUNTRY)
            .remove(KEY_AVATAR_BASE64)
            .apply()
    }

    /** Entspricht [clearSession]. */
    fun clearAllAndLogout() {
        clearSession()
    }

    companion object {
        /**
         * These names are the stored keys, so renaming one loses the value saved under it.
         */
        private const val PREFS_NAME = "losturbex_session"
        private const val KEY_USERNAME = "LostUrbexUsername"
        private const val KEY_SESSION_CODE = "LostUrbexSessionCode"
        private const val KEY_SAVED_USERNAME = "LostUrbexSavedUsername"
        private const val KEY_SAVED_CODE = "LostUrbexSavedCode"
        private const val KEY_FREIGESCHALTETE_KMZ = "LostUrbexFreigeschalteteKmz"
        private const val KEY_USER_COUNTRY = "LostUrbexUserCountry"
        private const val KEY_COUPON_MAPS_REMAINING = "LostUrbexCouponMapsRemaining"
        private const val KEY_AVATAR_BASE64 = "LostUrbexAvatarBase64"
        private const val KEY_AUTO_LOGIN = "LostUrbexAutoLogin"
        private const val KEY_APP_LANGUAGE = "LostUrbexAppLanguage"
        private const val KEY_POST_LOGIN_INFO_LAST_USER = "LostUrbexPostLoginInfoLastUser"
        private const val KEY_SAVE_CHAT_IMAGES_TO_GALLERY = "LostUrbexSaveChatImagesToGallery"
        private const val KEY_CHAT_SAVED_IMAGE_IDS = "LostUrbexChatSavedImageIds"
        private const val DEFAULT_APP_LANGUAGE = "en-US"
    }
}
