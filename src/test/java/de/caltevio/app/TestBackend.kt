package de.caltevio.app

import androidx.test.core.app.ApplicationProvider
import de.caltevio.app.api.AccountService
import de.caltevio.app.prefs.SessionPrefs
import kotlinx.coroutines.runBlocking
import java.io.File
import java.util.UUID

/** Starts the backend replacement (stubs/backend) once per test JVM and points the app at it. */
object TestBackend {
    private const val PROPERTY = "losturbex.api.base.url"

    val baseUrl: String
        get() = System.getProperty(PROPERTY) ?: synchronized(System::class.java) {
            System.getProperty(PROPERTY) ?: start().also { System.setProperty(PROPERTY, it) }
        }

    private fun start(): String {
        val log = File("target/backend.log").apply { parentFile.mkdirs() }
        val process = ProcessBuilder("python3", "stubs/backend/server.py", "0", "stubs/backend/data")
            .redirectError(ProcessBuilder.Redirect.appendTo(log))
            .start()
        val out = process.inputStream.bufferedReader()
        val port = out.readLine()?.removePrefix("PORT ")?.trim() ?: error("backend did not start, see $log")
        Thread { out.forEachLine { } }.apply { isDaemon = true }.start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        return "http://127.0.0.1:$port"
    }

    /** A fresh user name, so tests sharing one backend never collide. */
    fun newUsername(prefix: String = "u"): String = prefix + UUID.randomUUID().toString().take(8)
    /** Signs [username] in as the sign-in flow does: the server's login answer saved in SessionPrefs. */
    fun saveSession(username: String, code: String) = runBlocking {
        val login = AccountService().login(username, code).getOrThrow()
        SessionPrefs(ApplicationProvider.getApplicationContext()).apply {
            saveLoginSessionSync(login.username, code, login.freigeschalteteKmz, login.country)
            markPostLoginInfoShownForUser(login.username)
        }
    }
}
