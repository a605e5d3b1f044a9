/*
 * Calls the app's AccountService and PlaceDeleteByIdService, plus raw OkHttp requests, against
 * TestBackend without any screen. Each test makes fresh accounts through newAccount() with code
 * "secret1", so no two tests share a user. Together they pin down the code checks, map downloads
 * limited to unlocked countries, and delete votes on places.
 */
package de.caltevio.app

import de.caltevio.app.api.AccountService
import de.caltevio.app.api.PlaceDeleteByIdService
import de.caltevio.app.api.PlaceServiceError
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's api clients against the backend replacement: job 22 and the rules the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class BackendApiTest {
    /**
     * The init block comes before the accounts property, so the baseUrl read runs before
     * AccountService is constructed.
     */
    init { TestBackend.baseUrl }

    private val accounts = AccountService()

    /**
     * Question "game" with answer "Bello" is what the password-reset check below relies on.
     */
    private fun newAccount(country: String = "Deutschland"): String = runBlocking {
        val name = TestBackend.newUsername()
        accounts.createAccount(name, "secret1", country, "game", "Bello", true, true).getOrThrow()
        name
    }

    @Test
    fun accountCallsNoScreenUses() = runBlocking {
        val name = newAccount()
        // checkUsername is false for a taken name and true for a free one.
        assertFalse(accounts.checkUsername(name))
        assertTrue(accounts.checkUsername(TestBackend.newUsername()))
        assertEquals("game", accounts.fetchSecurityQuestion(name))
        // A reset needs the right security answer; after it, only the new code logs in.
        assertTrue(accounts.resetPassword(name, "wrong", "secret2").isFailure)
        assertTrue(accounts.resetPassword(name, "Bello", "secret2").isSuccess)
        assertTrue(accounts.login(name, "secret2").isSuccess)
        // There is no avatar before the upload; afterwards the uploaded Base64 string is returned
        // unchanged.
        assertNull(accounts.fetchPublicAvatar(name))
        assertTrue(accounts.uploadAvatar(name, "secret2", "aGVsbG8="))
        assertEquals("aGVsbG8=", accounts.fetchPublicAvatar(name))
    }

    @Test
    fun wrongCodeIsRefusedAndUnlockGatesMapFiles() = runBlocking {
        val name = newAccount("Österreich")
        assertTrue(accounts.login(name, "secret9").isFailure)
        assertTrue(accounts.exportAccount(name, "secret9").isFailure)
        val http = OkHttpClient()
        // downloadUrl puts the file, name and code into the URL; only the HTTP status of the GET
        // is returned.
        fun status(file: String, code: String) =
            http.newCall(Request.Builder().url(accounts.downloadUrl(file, name, code)!!).build()).execute().code
        // The expected statuses are 200 for an unlocked country, 403 for a locked one and 401 for
        // a wrong code.
        assertEquals(200, status("Österreich.json", "secret1"))
        assertEquals(403, status("Deutschland.json", "secret1"))
        assertEquals(401, status("Österreich.json", "secret9"))
        // addCountry returns the full unlocked list in order, and after it the new country's file
        // downloads with 200.
        assertEquals(listOf("Österreich", "Deutschland"), accounts.addCountry(name, "secret1", "Deutschland").getOrThrow())
        assertEquals(200, status("Deutschland.json", "secret1"))
    }

    @Test
    fun deleteVotesOncePerUserAndRemoveThePlaceAtTheThreshold() = runBlocking {
        val voters = List(2) { newAccount() }
        // The place is created by a raw POST, and the globalId read from the JSON reply identifies
        // it for the votes.
        val created = JSONObject(
            OkHttpClient().newCall(
                Request.Builder().url("${TestBackend.baseUrl}/api/place/create").post(
                    JSONObject(mapOf("username" to voters[0], "code" to "secret1", "name" to "Ruine ${voters[0]}",
                        "art" to "Ruine", "lat" to 51.1, "lon" to 10.2, "countryIso" to "DE", "image" to "aGVsbG8="))
                        .toString().toRequestBody("application/json".toMediaType())
                ).build()
            ).execute().body!!.string()
        )
        val globalId = created.getInt("globalId")
        val service = PlaceDeleteByIdService()
        // The first vote returns true to false; the second value becomes true only when the second
        // distinct valid voter votes.
        assertEquals(true to false, service.submitDeleteVote(globalId, "Deutschland.json", voters[0], "secret1").getOrThrow())
        val again = service.submitDeleteVote(globalId, "Deutschland.json", voters[0], "secret1")
        // A repeated vote by the same user is refused with an error containing already_voted.
        assertTrue((again.exceptionOrNull() as PlaceServiceError.ServerError).msg.contains("already_voted"))
        // A wrong code is refused, and the vote is not counted.
        assertTrue(service.submitDeleteVote(globalId, "Deutschland.json", voters[1], "wrong").isFailure)
        assertEquals(true to true, service.submitDeleteVote(globalId, "Deutschland.json", voters[1], "secret1").getOrThrow())
        // Once removed, the place can no longer be found by its globalId.
        assertTrue(accounts.findCountryByGlobalId(globalId).isFailure)
    }
}
