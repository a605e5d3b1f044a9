package de.caltevio.app.data

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Baut den JSON-Datensatz für einen neu angelegten Account.
 */
object LostUrbexAccountDbMirror {

    fun sha256HexUtf8(plain: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(plain.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { b -> "%02x".format(b) }
    }

    fun buildJsonForNewAccount(
        username: String,
        codePlain: String,
        country: String,
        securityQuestionKey: String,
        securityAnswer: String,
        agbAccepted: Boolean,
        policyAccepted: Boolean,
        freigeschalteteKmz: List<String>,
        createdAtIso: String,
    ): JSONObject {
        val u = username.trim()
        val codeHash = sha256HexUtf8(codePlain.trim())
        val kmz = JSONArray()
        freigeschalteteKmz.forEach { kmz.put(it) }
        return JSONObject().apply {
            put("username", u)
            put("usernameDisplay", u)
            put("codeHash", codeHash)
            put("country", country.trim())
            put("createdAt", createdAtIso)
            put("securityQuestionKey", securityQuestionKey.trim().lowercase())
            put("securityAnswer", securityAnswer.trim())
            put("agbAccepted", if (agbAccepted) "yes" else "no")
            put("policyAccepted", if (policyAccepted) "yes" else "no")
            put("freigeschaltet", true)
            put("freigeschalteteKmz", kmz)
            put("caltevio", JSONArray())
            put("createdPlaces", JSONArray())
            put("favorites", JSONArray())
            put("profile", JSONObject())
            put("bilder", JSONArray())
            put("uploads", JSONArray())
            put("settings", JSONObject())
            put("sonstiges", JSONObject())
        }
    }
}
