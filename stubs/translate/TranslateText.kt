// STAND-IN: machine translation can't be had here (no translation service or on-device model in
// this build), so translateText gives the text back unchanged. buildBilingualText (ui/map) calls
// it for the other language of a new place's name and description. pom.xml compiles this folder
// into the app.
package de.caltevio.app.ui.map

import android.content.Context

internal suspend fun translateText(
    context: Context,
    text: String,
    sourceLanguage: String,
    targetLanguage: String,
): Result<String> = Result.success(text)
