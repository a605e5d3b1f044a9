/*
 * Wraps the server's account endpoints for registration, login, password reset, avatars,
 * countries, exports, created places and coupons. Each suspend method moves to Dispatchers.IO,
 * then either builds an OkHttp request inline or hands off to a helper object or a same-named
 * extension function. Most calls report failures as a Result carrying an AccountServiceError,
 * while a few return a plain Boolean, a nullable String or a list. All requests share the
 * instance's client and jsonBody. When no client is passed, every instance uses the single client
 * from the companion object.
 */
package de.caltevio.app.api

import de.caltevio.app.data.StoreCountryHelpers
// The extensions below carry the members' own names; the aliases reach them from inside the class.
import de.caltevio.app.api.fetchPublicAvatar as fetchPublicAvatarAction
import de.caltevio.app.api.fetchSecurityQuestion as fetchSecurityQuestionAction
import de.caltevio.app.api.findCountryByGlobalId as findCountryByGlobalIdAction
import de.caltevio.app.api.redeemLostUrbexCoupon as redeemLostUrbexCouponAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** HTTP-Client für Account-Endpoints (Registrieren, Login, Fragen, Exporte). */
class AccountService(
    val client: OkHttpClient = defaultClient
) {
    /**
     * The JSON media type attached to every POST body built here, as in exportAccount and login.
     */
    val jsonBody = "application/json".toMediaType()

    /** Prüft einen Benutzernamen beim Server. */
    suspend fun checkUsername(username: String): Boolean = withContext(Dispatchers.IO) {
        // The helper object is invoked through its invoke operator, and comparing with true turns
        // both false and null into false.
        AccountServiceCheckUsername(username, this@AccountService)() == true
    }

    /**
     * Ländervorschläge vom Server (GET `/api/account/countries`, JSON-Array oder Objekt mit `countries` / `data` / `list` / `items` / `countryList`).
     * Bei Fehler oder leer: [de.caltevio.app.data.StoreCountryHelpers.registrationCountryChoices] (clientseitige Liste).
     */
    suspend fun fetchCountries(): List<String> = withContext(Dispatchers.IO) {
        // The lookup needs no credentials, so this is a plain GET with no body.
        val req = Request.Builder()
            .url("${APIConfig.BASE_URL}/api/account/countries")
            .get()
            .build()
        // Any failure along this path yields an empty list: a non-200 status, a network exception
        // or an unparsable body. The fallback below then takes over.
        val fromApi = try {
            val response = client.newCall(req).execute()
            val body = response.body?.string() ?: ""
            if (response.code != 200) emptyList()
            else parseCountriesFromResponseBody(body)
        } catch (_: Throwable) {
            emptyList()
        }
        // Only an empty result falls back to the client-side list; one parsed country is enough to
        // use the server answer.
        if (fromApi.isNotEmpty()) fromApi else StoreCountryHelpers.registrationCountryChoices
    }

    private fun parseCountriesFromResponseBody(body: String): List<String> {
        val t = body.trim()
        // A body starting with "<" is markup, such as an error page, rather than JSON, so it
        // counts as no data.
        if (t.isEmpty() || t.startsWith("<")) return emptyList()
        return try {
            when {
                t.startsWith("[") -> parseCountryJsonArray(JSONArray(t))
                else -> {
                    val o = JSONObject(t)
                    // A linked set keeps the order in which countries are first seen and drops
                    // duplicates across keys. For example, {"data":["A"],"items":["A","B"]} yields
                    // [A, B].
                    val merged = linkedSetOf<String>()
                    for (key in listOf("countries", "data", "list", "items", "countryList")) {
                        o.optJSONArray(key)?.let { merged.addAll(parseCountryJsonArray(it)) }
                    }
                    // Entries under optionalMaps are merged after the five standard keys, so they
                    // come last in the result.
                    o.optJSONArray("optionalMaps")?.let { merged.addAll(parseCountryJsonArray(it)) }
                    merged.toList()
                }
            }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    private fun parseCountryJsonArray(arr: JSONArray): List<String> {
        val out = linkedSetOf<String>()
        for (i in 0 until arr.length()) {
            // Each element is handled by its type: strings are trimmed and blanks skipped. For
            // objects, name is used first, then country, then label. Numbers, nulls and nested
            // arrays are ignored.
            when (val v = arr.opt(i)) {
                is String -> if (v.isNotBlank()) out.add(v.trim())
                is JSONObject -> {
                    val n = v.optString("name", v.optString("country", v.optString("label", ""))).trim()
                    if (n.isNotEmpty()) out.add(n)
                }
            }
        }
        return out.toList()
    }

    /** Legt ein neues Konto an. */
    suspend fun createAccount(
        username: String,
        code: String,
        country: String,
        securityQuestionKey: String,
        securityAnswer: String,
        agbAccepted: Boolean,
        policyAccepted: Boolean
    ): Result<AccountCreateResult> = withContext(Dispatchers.IO) {
        createAccountRequest(
            username, code, country, securityQuestionKey, securityAnswer,
            agbAccepted, policyAccepted
        )
    }

    /** Export des Accounts (code per POST). Gibt den getrimmten Body als String zurück. */
    suspend fun exportAccount(username: String, code: String): Result<String> = withContext(Dispatchers.IO) {
        // Username and code are trimmed before sending, so stray whitespace typed into the form is
        // not sent.
        val body = JSONObject().apply {
            put("username", username.trim())
            put("code", code.trim())
        }.toString()
        val req = Request.Builder()
            .url("${APIConfig.BASE_URL}/api/account/export")
            .post(body.toRequestBody(jsonBody))
            .build()
        try {
            // use closes the response on every branch, including the early failure results.
            client.newCall(req).execute().use { response ->
                when (response.code) {
                    200 -> {
                        val text = response.body?.string()?.trim().orEmpty()
                        // A 200 answer with an empty or markup body is treated as a failed export,
                        // not returned as an export string.
                        if (text.isEmpty() || text.startsWith("<")) {
                            Result.failure(AccountServiceError.ServerError("empty_export"))
                        } else {
                            Result.success(text)
                        }
                    }
                    401, 404 -> Result.failure(AccountServiceError.ServerError("export_denied"))
                    503 -> Result.failure(AccountServiceError.StorageNotConfigured)
                    else -> Result.failure(AccountServiceError.ServerError("Status ${response.code}"))
                }
            }
        } catch (e: Throwable) {
            // Any thrown exception becomes Network, whether from the call or from reading the
            // body.
            Result.failure(AccountServiceError.Network(e))
        }
    }

    /** Login: code per POST JSON-Body. */
    suspend fun login(username: String, code: String): Result<LoginResult> = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("username", username.trim())
            put("code", code.trim())
        }.toString()
        val req = Request.Builder()
            .url("${APIConfig.BASE_URL}/api/account/login")
            .post(body.toRequestBody(jsonBody))
            .build()
        try {
            client.newCall(req).execute().use { response ->
                when (response.code) {
                    401 -> Result.failure(AccountServiceError.ServerError("Account not found"))
                    503 -> Result.failure(AccountServiceError.StorageNotConfigured)
                    200 -> {
                        // A missing body is parsed as {}, which then fails the ok check below. A
                        // body that is not JSON throws, and the catch reports it as a Network
                        // error.
                        val json = JSONObject(response.body?.string() ?: "{}")
                        if (!json.optBoolean("ok", false)) {
                            // The labelled return leaves withContext at once with this failure,
                            // skipping the parsing below.
                            return@withContext Result.failure(AccountServiceError.ServerError("Invalid response"))
                        }
                        val username = json.optString("username", "")
                        val arr = json.optJSONArray("freigeschalteteKmz")
                        val freigeschalteteKmz = if (arr != null) (0 until arr.length()).map { arr.getString(it) } else emptyList()
                        val country = json.optString("country", "")
                        // A blank or JSON null avatar is turned into null, so callers only need to check
                        // for null.
                        val avatar = json.optString("avatar", null)?.takeIf { it.isNotBlank() && !json.isNull("avatar") }
                        // An absent key gives null. A present key whose value is not an int gives
                        // 3. For example, {"losturbexCouponMapsRemaining":"x"} yields 3, while
                        // omitting the key yields null.
                        val losturbexCouponMapsRemaining = if (json.has("losturbexCouponMapsRemaining"))
                            json.optInt("losturbexCouponMapsRemaining", 3) else null
                        Result.success(LoginResult(username, freigeschalteteKmz, country, avatar, losturbexCouponMapsRemaining))
                    }
                    else -> Result.failure(AccountServiceError.ServerError("Status ${response.code}"))
                }
            }
        } catch (e: Throwable) {
            Result.failure(AccountServiceError.Network(e))
        }
    }

    /** Liefert die gueltige Download-URL fuer eine JSON-Karte inkl. Auth-Query-Parametern. */
    fun downloadUrl(filename: String, username: String, code: String): String? {
        // The name is accepted only if it ends in .json, in any case, and contains no "..".
        // Otherwise no URL is built.
        if (!filename.lowercase().endsWith(".json") || filename.contains("..")) return null
        // Each part is form-encoded separately, so spaces become '+' and '&' or '=' cannot split
        // the query. For example, "My Map.json" becomes "My+Map.json".
        val encFile = java.net.URLEncoder.encode(filename, "UTF-8")
        val encUser = java.net.URLEncoder.encode(username, "UTF-8")
        val encCode = java.net.URLEncoder.encode(code, "UTF-8")
        return "${APIConfig.BASE_URL}/api/json/$encFile?username=$encUser&code=$encCode"
    }

    // ── Oeffentlicher Avatar ─────────────────────────────────────────────────

    /** Laedt den oeffentlichen Avatar (Base64) eines Nutzers. null = kein Avatar. */
    suspend fun fetchPublicAvatar(username: String): String? = withContext(Dispatchers.IO) {
        // The alias is required here. The unqualified name would resolve to this member and call
        // itself recursively.
        fetchPublicAvatarAction(username)
    }

    // ── Avatar ───────────────────────────────────────────────────────────────

    /** Speichert den Avatar auf dem Server. */
    suspend fun uploadAvatar(username: String, code: String, base64: String): Boolean =
        withContext(Dispatchers.IO) {
            // Only the thread hop happens here; the request itself is built by
            // uploadAvatarRequest.
            uploadAvatarRequest(username, code, base64)
        }

    /** Fuegt dem Account ein Land hinzu. */
    suspend fun addCountry(username: String, code: String, country: String): Result<List<String>> =
        withContext(Dispatchers.IO) {
            // A one-shot helper object is created with this service and run through its invoke
            // operator. Its Result becomes this method's result.
            AccountServiceAddCountry(username, code, country, this@AccountService)()
        }

    /**
     * Setzt das Passwort mit der Antwort auf die Sicherheitsfrage zurueck.
     */
    // noinspection SpellCheckingInspection
    suspend fun resetPassword(
        username: String,
        securityAnswer: String,
        newCode: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Only the security answer and the new code are passed on; no current code is needed.
        resetPasswordRequest(username, securityAnswer, newCode)
    }

    /** Ruft den Sicherheitsfrage-Key fuer den Benutzernamen ab (fuer den Reset-Flow). */
    suspend fun fetchSecurityQuestion(username: String): String? = withContext(Dispatchers.IO) {
        fetchSecurityQuestionAction(username)
    }

    /**
     * Aendert das Passwort eingeloggter Nutzer.
     * [oldCode] = aktueller Anmeldecode
     * [newCode] = neuer Anmeldecode
     */
    // noinspection SpellCheckingInspection
    suspend fun changePassword(username: String, oldCode: String, newCode: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            // Same pattern as addCountry: the helper receives this service and is invoked straight
            // away.
            AccountServiceChangePassword(username, oldCode, newCode, this@AccountService)()
        }

    /** Loescht den Account auf dem Server. */
    // noinspection SpellCheckingInspection
    suspend fun deleteAccount(username: String, code: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            deleteAccountRequest(username, code)
        }

    /** Lädt die von diesem Account erzeugten Orte vom Server. */
    suspend fun fetchMyPlaces(username: String, code: String): List<MyCreatedPlace> =
        withContext(Dispatchers.IO) {
            fetchMyPlacesRequest(username, code)
        }

    /** Prüft einen LostUrbex-Gutscheincode. */
    suspend fun validateLostUrbexCoupon(
        username: String,
        code: String,
        couponCode: String
    ): Result<Int> = withContext(Dispatchers.IO) {
        // The Int in a successful Result comes from validateLostUrbexCouponRequest; this wrapper
        // only moves the call onto the IO dispatcher.
        validateLostUrbexCouponRequest(username, code, couponCode)
    }

    /** Löst einen LostUrbex-Gutschein für die angegebenen Länder ein. */
    suspend fun redeemLostUrbexCoupon(
        username: String,
        code: String,
        couponCode: String,
        countries: List<String>
    ): Result<RedeemCouponResult> = withContext(Dispatchers.IO) {
        // The list of countries is passed through unchanged together with the credentials and
        // coupon code.
        redeemLostUrbexCouponAction(username, code, couponCode, countries)
    }

    /** Sucht das Land zu einer globalen ID. */
    suspend fun findCountryByGlobalId(globalId: Int): Result<GlobalIdCountryResult> =
        withContext(Dispatchers.IO) {
            // Moves the lookup onto the IO dispatcher, like the other aliased extension calls.
            findCountryByGlobalIdAction(globalId)
        }

    companion object {
        /**
         * Because this lives in the companion, every AccountService built without a client shares
         * one OkHttpClient and its connection pool. It waits 30 seconds to connect and 60 seconds
         * each to read and write.
         */
        private val defaultClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }
}
