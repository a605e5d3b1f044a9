/*
 * Maps downloaded map filenames to countries and to the region names they unlock, picks a flag
 * emoji for a region name, and looks up an offline per-map price by user country. Filenames go
 * through baseNameFromMapFilename, then countryForKmzFile, then regionNamesForOwnedCountry inside
 * ownedNameSet. The resulting set is queried with isCountryOwned. The object holds only read-only
 * lists and maps, so calls need no particular order.
 */
package de.caltevio.app.data

import java.util.Locale

/**
 * Regionen- und Preislogik für Store/Downloads (KMZ-Dateinamen ↔ Länder, Flaggen, lokale Offline-Preise).
 */
object StoreCountryHelpers {

    /**
     * Shared by regionNamesForOwnedCountry, countryForKmzFile and flagForRegion. A region added
     * here becomes owned together with Deutschland, resolves to Deutschland and gets the German
     * flag.
     */
    private val deutschlandRegionen = listOf(
        "Bayern",
        "Baden Württemberg",
        "Brandenburg",
        "Hessen",
        "NRW",
        "Niedersachsen",
        "Mecklenburg",
        "Rheinland Pfalz",
        "Saarland",
        "Sachsen",
        "Sachsen Anhalt",
        "Schleswig Holstein",
        "Thüringen"
    )

    private val countryNameToFlag = mapOf(
        "Afghanistan" to "🇦🇫",
        "Ägypten" to "🇪🇬",
        "Albanien" to "🇦🇱",
        "Frankreich" to "🇫🇷",
        "Österreich" to "🇦🇹",
        "Niederlande" to "🇳🇱",
        "Russland" to "🇷🇺",
        "Japan" to "🇯🇵"
    )

    /** Clientseitige Länderliste für die Registrierung, falls der Server keine liefert. */
    val registrationCountryChoices: List<String> =
        listOf("Deutschland", "Österreich", "Schweiz", "Frankreich", "Belgien", "Italien", "Polen", "Tschechien")

    /** Dateiname der Server-JSON zu einem freigeschalteten KMZ-Eintrag ("Bayern.kmz" -> "Bayern.json"). */
    fun serverJsonFilenameLikeMapUB(kmzName: String): String = baseNameFromMapFilename(kmzName) + ".json"

    /**
     * Strips one trailing .json or .kmz, matched case-insensitively after trimming, so "
     * Bayern.KMZ" gives "Bayern". Other names come back trimmed but otherwise unchanged.
     */
    fun baseNameFromMapFilename(filename: String): String =
        filename.trim()
            .let { base ->
                when {
                    base.lowercase(Locale.ROOT).endsWith(".json") -> base.dropLast(5)
                    base.lowercase(Locale.ROOT).endsWith(".kmz") -> base.dropLast(4)
                    else -> base
                }
            }

    /**
     * Matches the trimmed name exactly and case-sensitively. Unknown countries expand only to
     * themselves, so "Spanien" gives ["Spanien"].
     */
    fun regionNamesForOwnedCountry(country: String): List<String> {
        val c = country.trim()
        return when (c) {
            "Deutschland" -> listOf(
                "Deutschland",
                "Deutschland 1",
                "Deutschland 1-1",
                "Deutschland X"
            ) + deutschlandRegionen + listOf("Mecklenburg-1")
            "Österreich" -> listOf("Österreich", "Bayern Österreich")
            "Frankreich" -> listOf("Frankreich", "Bunker Frankreich")
            "Schweiz" -> listOf("Schweiz")
            "Italien" -> listOf("Italien")
            "Polen" -> listOf("Polen")
            "Tschechien" -> listOf("Tschechien")
            "Belgien" -> listOf(
                "Belgien",
                "Belgien-Antwerpen",
                "Belgien-Flämisch Brabant",
                "Belgien-Hainaut",
                "Belgien-Limburg",
                "Belgien-Luxemburg",
                "Belgien-Lüttich",
                "Belgien-Namur",
                "Belgien-Ost Flandern",
                "Belgien-Wallonie Brabant",
                "Belgien-West Flandern"
            )
            else -> listOf(c)
        }
    }

    /**
     * Underscores become spaces first, so "Sachsen_Anhalt" matches the region list. Returns null
     * only for blank input; a name that matches no rule is returned as its normalized self.
     */
    fun countryForKmzFile(baseName: String): String? {
        val n = baseName.trim().replace("_", " ")
        if (n.isEmpty()) return null
        val lower = n.lowercase(Locale.ROOT)
        // Vertippter Dateiname wird ebenfalls Deutschland zugeordnet
        if (lower == "deutschand") return "Deutschland"
        if (lower.startsWith("deutschland")) return "Deutschland"
        // The "$it " prefix lets names such as "Bayern Nord" resolve to Deutschland. Comparison
        // here ignores case.
        if (deutschlandRegionen.any { n.equals(it, ignoreCase = true) || n.startsWith("$it ") }) return "Deutschland"
        if (n.equals("Österreich", ignoreCase = true) || n.equals("Bayern Österreich", ignoreCase = true)) return "Österreich"
        if (n.equals("Schweiz", ignoreCase = true)) return "Schweiz"
        if (lower.startsWith("frankreich") || n.equals("Bunker Frankreich", ignoreCase = true)) return "Frankreich"
        if (lower.startsWith("belgien") || n.equals("Belgien", ignoreCase = true)) return "Belgien"
        if (lower.startsWith("polen")) return "Polen"
        if (lower.startsWith("italien")) return "Italien"
        if (lower.startsWith("tschechien")) return "Tschechien"
        return n
    }

    /**
     * For each file this adds the base name, its underscore-to-space variant, the resolved country
     * and every region of that country. For example, "Bayern.kmz" adds "Bayern", "Deutschland" and
     * all German region names, so owning one German file marks every German region as owned.
     */
    fun ownedNameSet(freigeschalteteKmz: List<String>): Set<String> {
        val owned = mutableSetOf<String>()
        for (file in freigeschalteteKmz) {
            val base = baseNameFromMapFilename(file)
            owned.add(base)
            owned.add(base.replace("_", " "))
            // Continues only when the base name is blank, as for ".kmz". In that case the empty
            // string has already been added above.
            val country = countryForKmzFile(base) ?: continue
            owned.add(country)
            for (r in regionNamesForOwnedCountry(country)) {
                owned.add(r)
            }
        }
        return owned
    }

    /**
     * Tries an exact lookup first, then a linear case-insensitive scan of the set. Blank input is
     * never reported as owned.
     */
    fun isCountryOwned(countryDisplayName: String, owned: Set<String>): Boolean {
        val t = countryDisplayName.trim()
        if (t.isEmpty()) return false
        if (owned.contains(t)) return true
        return owned.any { it.equals(t, ignoreCase = true) }
    }

    fun flagForRegion(name: String): String {
        val n = name.trim()
        if (n.isEmpty()) return "🗺️"
        // Matching here is case-sensitive, unlike in countryForKmzFile, so "bayern" falls through
        // the checks below to the generic map and the default map emoji.
        if (n.startsWith("Deutschland") || deutschlandRegionen.any { n == it || n.startsWith("$it ") }) return "🇩🇪"
        if (n == "Österreich" || n == "Bayern Österreich") return "🇦🇹"
        if (n == "Schweiz") return "🇨🇭"
        if (n.startsWith("Frankreich") || n == "Bunker Frankreich") return "🇫🇷"
        if (n.startsWith("Belgien")) return "🇧🇪"
        if (n.startsWith("Polen")) return "🇵🇱"
        if (n.startsWith("Italien")) return "🇮🇹"
        if (n.startsWith("England")) return "🇬🇧"
        if (n.startsWith("Niederlande")) return "🇳🇱"
        if (n.startsWith("Luxemburg")) return "🇱🇺"
        if (n.startsWith("Spanien")) return "🇪🇸"
        if (n.startsWith("Portugal")) return "🇵🇹"
        if (n.startsWith("USA")) return "🇺🇸"
        // Falls back to a prefix search over countryNameToFlag, taking the first matching key in
        // mapOf insertion order.
        return countryNameToFlag.entries.firstOrNull { n.startsWith(it.key) }?.value ?: "🗺️"
    }

    /**
     * Blank input defaults to Deutschland. The table is rebuilt on every call.
     */
    fun offlinePricePerMap(userCountry: String): Pair<String, Double> {
        val key = userCountry.trim().ifBlank { "Deutschland" }
        val table = mapOf(
            "Deutschland" to ("€" to 0.99),
            "Österreich" to ("€" to 0.99),
            "Schweiz" to ("CHF" to 0.95),
            "Vereinigte Staaten" to ("$" to 1.09),
            "USA" to ("$" to 1.09),
            "Vereinigtes Königreich" to ("£" to 0.85),
            "England" to ("£" to 0.85),
            "Indien" to ("₹" to 89.0),
            "Japan" to ("¥" to 158.0),
            "China" to ("¥" to 7.8),
            "Brasilien" to ("R$" to 5.45),
            "Türkei" to ("₺" to 31.5),
            "Polen" to ("zł" to 4.15),
            "Tschechien" to ("Kč" to 24.75),
            "Kanada" to ("CA$" to 1.49),
            "Australien" to ("A$" to 1.68)
        )
        table[key]?.let { return it }
        // Takes the first entry in insertion order where either string contains the other. For
        // "USA (Ost)", no earlier key matches, and it contains "USA", giving ("$", 1.09). Anything
        // unmatched falls through to euro 0.99.
        table.entries.firstOrNull { key.contains(it.key) || it.key.contains(key) }?.let { return it.value }
        return "€" to 0.99
    }

    /**
     * Writes the symbol before the amount with two decimals, using the default locale. On a German
     * locale the separator is a comma, giving "€0,99".
     */
    fun formatOfflinePrice(symbol: String, amount: Double): String =
        if (amount >= 1.0) {
            String.format("%s%.2f", symbol, amount)
        } else {
            String.format("%s%.2f", symbol, amount)
        }
}
