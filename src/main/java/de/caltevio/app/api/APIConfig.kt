package de.caltevio.app.api

import android.util.Log
import de.caltevio.app.BuildConfig

object APIConfig {
    val BASE_URL: String by lazy {
        // Trailing slashes stripped so appended paths never produce double slashes.
        // The JVM property losturbex.api.base.url points runs and tests at another backend.
        val url = (System.getProperty("losturbex.api.base.url") ?: BuildConfig.LOSTURBEX_API_BASE_URL).trim().trimEnd('/')
        if (BuildConfig.DEBUG) {
            Log.d("APIConfig", "BASE_URL initialized: $url")
        }
        url
    }
}
