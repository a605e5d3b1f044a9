package de.caltevio.app.api

import android.util.Log
import de.caltevio.app.BuildConfig

object APIConfig {
    val BASE_URL: String by lazy {
        // Trailing slashes stripped so appended paths never produce double slashes.
        val url = "https://caltevio-api.example".trim().trimEnd('/')
        if (BuildConfig.DEBUG) {
            Log.d("APIConfig", "BASE_URL initialized: $url")
        }
        url
    }
}
