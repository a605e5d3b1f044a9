package de.caltevio.app.ui.map

import android.content.Context

/** Ein Text in beiden Sprachen der Ortsdaten (name/nameEn, description/descriptionEn). */
internal data class BilingualText(val de: String, val en: String)

/**
 * Der eingegebene Text ist die Seite der App-Sprache; die andere Seite kommt aus der maschinellen
 * Übersetzung ([translateText]). Schlägt sie fehl, ist das Ergebnis ein Fehler.
 */
internal suspend fun buildBilingualText(context: Context, appLanguageTag: String, text: String): Result<BilingualText> =
    // Wie MapPlace.localizedName: nur die ersten zwei Buchstaben zählen ("en-US" -> Englisch).
    if (appLanguageTag.take(2).lowercase() == "en") {
        translateText(context, text, "en", "de").map { BilingualText(de = it, en = text) }
    } else {
        translateText(context, text, "de", "en").map { BilingualText(de = text, en = it) }
    }
