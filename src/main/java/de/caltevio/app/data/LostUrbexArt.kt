/*
 * Defines the fixed taxonomy of place types: five main categories, each with an emoji and four
 * German subcategories, plus a catch-all value. The German strings are the stored keys.
 * displayName swaps them for English labels only when the app language tag starts with "en".
 * matchesFilter compares a place's stored type against the selected keys, and selecting the
 * catch-all also matches any type that is not in the known list.
 */
package de.caltevio.app.data

/**
 * Fünf Kategorien mit deutschen Unterkategorien (Orts-"art" bleibt intern Deutsch).
 * EN-UI nutzt [displayName]. Freitext: [SONSTIGES] und andere unbekannte Werte.
 */
object LostUrbexArt {
    /** Sammelwert für Orte, deren Art zu keiner bekannten Unterkategorie gehört. */
    private const val SONSTIGES = "Sonstiges"

    /**
     * Each Triple holds (emoji, main category, subcategories). Main and sub names are both stored
     * keys and keys of DE_TO_EN, so a name renamed here but not there shows untranslated.
     */
    val kategorien: List<Triple<String, String, List<String>>> = listOf(
        Triple(
            "🏠",
            "Zivile & Wohngebäude",
            listOf("Villen & Herrenhäuser", "Geisterstädte", "Hotels & Resorts", "Schlösser"),
        ),
        Triple(
            "🏭",
            "Industrie & Handwerk",
            listOf("Fabrikhallen", "Bergwerke & Minen", "Brauereien & Brennereien", "Schlachthöfe"),
        ),
        Triple(
            "🏥",
            "Medizin & Forschung",
            listOf("Heilstätten & Sanatorien", "Krankenhäuser", "Psychiatrien", "Labore"),
        ),
        Triple(
            "🎖️",
            "Militär & Verteidigung",
            listOf("Kasernen", "Bunker", "Flugplätze", "Raketenstellungen"),
        ),
        Triple(
            "🎢",
            "Freizeit & Verkehr",
            listOf("Freizeitparks", "Kinos & Theater", "Bahnhöfe & Depots", "Gefängnisse"),
        ),
    )

    /**
     * Holds the 25 names from kategorien plus SONSTIGES, 26 entries in all, and is used only for
     * lookups.
     */
    private val DE_TO_EN: Map<String, String> = linkedMapOf(
        "Zivile & Wohngebäude" to "Civil & residential buildings",
        "Industrie & Handwerk" to "Industry & craft",
        "Medizin & Forschung" to "Medical & research",
        "Militär & Verteidigung" to "Military & defense",
        "Freizeit & Verkehr" to "Leisure & transport",
        "Villen & Herrenhäuser" to "Villas & mansions",
        "Geisterstädte" to "Ghost towns",
        "Hotels & Resorts" to "Hotels & resorts",
        "Schlösser" to "Castles",
        "Fabrikhallen" to "Factories",
        "Bergwerke & Minen" to "Mines",
        "Brauereien & Brennereien" to "Breweries & distilleries",
        "Schlachthöfe" to "Slaughterhouses",
        "Heilstätten & Sanatorien" to "Sanatoriums",
        "Krankenhäuser" to "Hospitals",
        "Psychiatrien" to "Psychiatric hospitals",
        "Labore" to "Laboratories",
        "Kasernen" to "Barracks",
        "Bunker" to "Bunkers",
        "Flugplätze" to "Airfields",
        "Raketenstellungen" to "Missile sites",
        "Freizeitparks" to "Theme parks",
        "Kinos & Theater" to "Cinemas & theaters",
        "Bahnhöfe & Depots" to "Stations & depots",
        "Gefängnisse" to "Prisons",
        SONSTIGES to "Other",
    )

    fun getAlleArten(): List<String> {
        val liste = mutableListOf<String>()
        // Each main category comes before its four subcategories, so the list mixes both levels.
        for ((_, hauptkat, subs) in kategorien) {
            liste.addAll(listOf(hauptkat) + subs)
        }
        // SONSTIGES is appended last, giving 26 entries.
        liste.add(SONSTIGES)
        return liste
    }

    /**
     * The list is rebuilt on every call, including once per matchesFilter check that reaches it.
     */
    fun getAlleBekanntenArtenOhneSonstiges(): Set<String> = getAlleArten().filter { it != SONSTIGES }.toSet()

    /** Anzeigename je nach App-Sprache (Schlüssel bleibt deutsch). */
    fun displayName(placeArt: String, appLanguageTag: String): String {
        // Trimming and lowercasing make "EN" and " en-US" count as English. Any other tag,
        // including "", returns the key unchanged.
        val t = appLanguageTag.trim().lowercase()
        if (!t.startsWith("en")) return placeArt
        // Free-text types that are not in the map fall back to themselves.
        return DE_TO_EN[placeArt] ?: placeArt
    }

    fun matchesFilter(placeArt: String, selected: Set<String>): Boolean {
        // An empty selection means no filter, so every place passes.
        if (selected.isEmpty()) return true
        if (selected.contains(placeArt)) return true
        // For example, with selected = {"Sonstiges"}, an unknown type "Wassertürme" matches but
        // "Bunker" does not. Main category names count as known, so selecting one matches only
        // places stored with exactly that string, not its subcategories.
        if (selected.contains(SONSTIGES)) {
            if (placeArt == SONSTIGES) return true
            if (placeArt !in getAlleBekanntenArtenOhneSonstiges()) return true
        }
        return false
    }
}
