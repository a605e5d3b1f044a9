/*
 * Builds the JSON record for a newly created account. Text inputs are trimmed, and the question
 * key is also lowercased. The access code is stored only as a salted PBKDF2 hash next to its hex
 * salt, and all other collections start as empty arrays or objects. sha256HexUtf8 is a separate
 * plain-hash helper.
 */
package de.caltevio.app.data

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Baut den JSON-Datensatz für einen neu angelegten Account.
 */
object LostUrbexAccountDbMirror {

    /**
     * Lowercase hex with two characters per byte, so the result is always 64 characters long.
     */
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
        // The same trimmed value is written to both username and usernameDisplay, with its case
        // kept.
        val u = username.trim()
        // Salted, slow hash: the record alone does not give the code back.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // Uses 100,000 iterations and a 256-bit key, giving 64 hex characters. The code is trimmed
        // before hashing, so any check must trim the same way and reuse the salt stored in
        // codeSalt.
        val codeHash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(codePlain.trim().toCharArray(), salt, 100_000, 256)).encoded
            .joinToString("") { b -> "%02x".format(b) }
        val kmz = JSONArray()
        freigeschalteteKmz.forEach { kmz.put(it) }
        return JSONObject().apply {
            put("username", u)
            put("usernameDisplay", u)
            put("codeHash", codeHash)
            put("codeSalt", salt.joinToString("") { b -> "%02x".format(b) })
            put("country", country.trim())
            put("createdAt", createdAtIso)
            // The question key is normalized to lowercase, while the answer is only trimmed.
            put("securityQuestionKey", securityQuestionKey.trim().lowercase())
            put("securityAnswer", securityAnswer.trim())
            // Consent flags are stored as the strings "yes" or "no", whereas freigeschaltet is a
            // real boolean true.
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
