/*
 * Turns a JSON byte payload into a list of ParsedPlace records, with parse as the only public
 * entry point. For each entry in the "places" or "orte" array, it reads the name, coordinates,
 * votes, chat lines, image strings and optional text fields. It then settles the category through
 * a chain of fallbacks: explicit keys at top level, the same keys in nested blocks, any value
 * equal to a known LostUrbexArt category, keyword rules on the place name, and finally
 * "Sonstiges". Generic labels such as "urbex" are passed over wherever isGenericArt is checked.
 * Any exception discards everything parsed so far and returns an empty list.
 */
package de.caltevio.app.data

import org.json.JSONArray
import org.json.JSONObject

object LandJSON {
    /**
     * Keys are tried in this order, so subcategory-style keys win over broad category or type keys
     * when both hold a usable value. Spelling and case variants are listed separately because
     * JSONObject key lookup is case-sensitive.
     */
    private val artKeyOrder = listOf(
        "unterkategorie", "unterKategorie", "Unterkategorie",
        "subcategory", "Subcategory", "subCategory",
        "placeType", "place_type", "placeCategory", "place_category",
        "losplaceArt", "losplaceType", "markerType", "marker_type",
        "detailArt", "detailType",
        "kind", "Kind",
        "kategorie", "Kategorie", "category", "Category",
        "typ", "Typ", "type", "Type",
        "genre", "class", "klasse", "art", "Art",
    )

    /**
     * Rules are tried in list order and the first rule with a matching keyword decides. Matching
     * is by substring of the lowercased name, so "kasern" also hits "Kaserne". Because order
     * decides, "Schlosshotel" yields "Schlösser" rather than "Hotels & Resorts": the castle rule
     * comes before the hotel rule. Some keywords carry leading or trailing spaces, such as "villa
     * " or " mine", so they only match at a word edge.
     */
    private val inferArtNameRules: List<Pair<List<String>, String>> = listOf(
        listOf("raketenstellung", "raketenstellungen") to "Raketenstellungen",
        listOf("flugplatz", "flughafen", "airfield", "militärflughafen") to "Flugplätze",
        listOf("bunker", "bunkers", "luftschutz") to "Bunker",
        listOf("kasern", "baracke", "militär", "military") to "Kasernen",
        listOf("cement plant", "steel mill", "brick factory", "abandoned factory", "power station", "industrial plant", "paper mill", "steelworks", "ironworks") to "Fabrikhallen",
        listOf("gravel pit", "sand pit", "open pit", "opencast", "quarry", "carrière", "carriere", "cantera", "cava di", "cava ", "miniera", "mina ") to "Bergwerke & Minen",
        listOf("hôpital", "hopital", "hospital", "ospedale", "ospedal", "sanatorio") to "Krankenhäuser",
        listOf("château", "chateau", "castillo", "castel", "schloss", "castle", "burgruine", "palast", "palazzo") to "Schlösser",
        listOf("manoir", "villa ", " country house") to "Villen & Herrenhäuser",
        listOf("usine", "fabbrica", "fábrica", "fabrica", "cimenterie", "fonderie", "atelier") to "Fabrikhallen",
        listOf("bergwerk", "zeche", "grube", "schacht", "minen ", " mine", "kieswerk", "kiesgrube", "kiestagebau", "schotterwerk", "sandwerk", "tonwerk", "steinbruch", "steinbrüche", "steinbrueche", "schottergrube", "sandgrube", "tagebau", "baggersee") to "Bergwerke & Minen",
        listOf("brauerei", "brennerei", "distillery", "brauhaus") to "Brauereien & Brennereien",
        listOf("schlachthof", "schlacht", "slaughter") to "Schlachthöfe",
        listOf("fabrik", "factory", "industrie", "kraftwerk", "werkstatt", "craft", "zyklon", "kessel", "spinnerei", "zement", "stahl", "hütte", "schmelz", "mühle", "muehle", "silo", "industriehalle", "gewerbehalle", "ziegelwerk", "sägewerk", "saegewerk", "zementwerk", "betonwerk", "asphaltwerk", "papierwerk", "glaswerk", "chemiewerk", "eisenwerk", "lackwerk", "textilwerk", "walzwerk", "hüttenwerk", "wasserwerk", "gaswerk") to "Fabrikhallen",
        listOf("labor", "laboratory", "forschung") to "Labore",
        listOf("psychiatr", "irrenanstalt", "nervenklinik") to "Psychiatrien",
        listOf("kinderkurheim", "lungenheilstätte", "lungenheilstaette", "kurheim", "sanatorium", "heilstätte", "heilstaette", "sanator", "kuranstalt", "moorbad", "kurbad", "rehaklinik", "fachklinik", "lungenklinik", "nervenheilanstalt") to "Heilstätten & Sanatorien",
        listOf("klinikum", "krankenhaus", "hospital", "klinik", "clinic", "notaufnahme") to "Krankenhäuser",
        listOf("kurhaus", "thermalbad") to "Hotels & Resorts",
        listOf("hotel", "pension", "resort", "hostel", "motel", "gasthof", "herberge") to "Hotels & Resorts",
        listOf("burg ") to "Schlösser",
        listOf("villa", "manoir", "herrenhaus", "landhaus", "anwesen") to "Villen & Herrenhäuser",
        listOf("wohnhaus", "mehrfamilienhaus", "einfamilienhaus", "stadthaus", "wohnblock") to "Zivile & Wohngebäude",
        listOf("geisterstadt", "ghost town") to "Geisterstädte",
        listOf("freizeitpark", "theme park") to "Freizeitparks",
        listOf("kino", "theater", "theatre", "cinema") to "Kinos & Theater",
        listOf("bahnhof", "gleis", "depot", "rangier", "eisenbahn", "stellwerk", "signalbox") to "Bahnhöfe & Depots",
        listOf("gefängnis", "gefaengnis", "prison", "jail", "knast") to "Gefängnisse",
    )

    /**
     * Last-resort industrial match: 3 to 20 letters, umlauts and ß included, directly followed by
     * "werk" at a word end. So "altes mahlwerk" matches "mahlwerk", while "werkstatt" does not
     * match here.
     */
    private val werkIndustrialFallback = Regex("[a-zäöüß]{3,20}werk\\b")
    /**
     * Compared against the whole matched text, so the match must equal an entry exactly to be
     * rejected.
     */
    private val werkFallbackDenylist = setOf("kunstwerk", "feuerwerk", "werkzeug")

    /**
     * Blank text, and any label in this set after trim and lowercase, counts as carrying no
     * category. For example, "  Lost Places " is treated as generic.
     */
    private fun isGenericArt(s: String): Boolean {
        val t = s.trim().lowercase()
        if (t.isEmpty()) return true
        return t in setOf(
            "lost places", "lost place", "caltevio", "losplace", "lostplace", "urbex", "lost", "lost urbex", "lost-places",
        )
    }

    /**
     * The result depends only on which rule matches first. All keywords within one rule map to the
     * same category.
     */
    private fun inferArtFromPlaceName(name: String): String? {
        val n = name.lowercase()
        for ((keywords, category) in inferArtNameRules) {
            for (kw in keywords.sortedByDescending { it.length }) {
                if (n.contains(kw)) return category
            }
        }
        // Runs only when no keyword rule matched. find takes just the first "...werk" match, so a
        // denylisted first match returns null even if a later word in the name would qualify.
        val m = werkIndustrialFallback.find(n) ?: return null
        if (m.value in werkFallbackDenylist) return null
        return "Fabrikhallen"
    }

    /**
     * Up to four passes, each returning on its first hit. The first takes non-generic values of
     * artKeyOrder at top level. The second takes anything readArtFlat finds in the first nested
     * block present, in the order details, meta, properties, extra, attributes, data. The third
     * runs a deep search for a known category. The fourth takes any non-empty key value, even a
     * generic one. Example: {"type":"urbex","details":{"kategorie":"Bunker"}} skips "urbex" and
     * returns "Bunker".
     */
    private fun readArt(obj: JSONObject): String {
        for (k in artKeyOrder) {
            val v = obj.optString(k, "").trim()
            if (v.isNotEmpty() && !isGenericArt(v)) return v
        }
        for (nest in listOf("details", "meta", "properties", "extra", "attributes", "data")) {
            val o = obj.optJSONObject(nest) ?: continue
            val inner = readArtFlat(o)
            if (inner.isNotEmpty()) return inner
        }
        findKnownLostUrbexCategory(obj)?.let { return it }
        for (k in artKeyOrder) {
            val v = obj.optString(k, "").trim()
            if (v.isNotEmpty()) return v
        }
        return ""
    }

    /**
     * Same passes as readArt without the nested-block step. Its final pass can return a generic
     * label, which callers still have to filter.
     */
    private fun readArtFlat(obj: JSONObject): String {
        for (k in artKeyOrder) {
            val v = obj.optString(k, "").trim()
            if (v.isNotEmpty() && !isGenericArt(v)) return v
        }
        findKnownLostUrbexCategory(obj)?.let { return it }
        for (k in artKeyOrder) {
            val v = obj.optString(k, "").trim()
            if (v.isNotEmpty()) return v
        }
        return ""
    }

    /**
     * Depth-first search for a string value that, after trimming, is exactly in LostUrbexArt's
     * known list. Nested objects, and objects inside arrays, are searched recursively; arrays
     * directly inside arrays are not. The known list is fetched again on every recursive call.
     */
    private fun findKnownLostUrbexCategory(obj: JSONObject): String? {
        val known = LostUrbexArt.getAlleBekanntenArtenOhneSonstiges()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            when (val v = obj.opt(k)) {
                is String -> {
                    val t = v.trim()
                    if (t in known) return t
                }
                is JSONObject -> {
                    findKnownLostUrbexCategory(v)?.let { return it }
                }
                is JSONArray -> {
                    for (i in 0 until v.length()) {
                        val e = v.opt(i)
                        if (e is String && e.trim() in known) return e.trim()
                        if (e is JSONObject) findKnownLostUrbexCategory(e)?.let { return it }
                    }
                }
            }
        }
        return null
    }

    fun parse(jsonData: ByteArray): List<ParsedPlace> {
        return try {
            val json = JSONObject(jsonData.decodeToString())
            // "places" is preferred over "orte". A root that is not a JSON object throws and lands
            // in the catch.
            val arr = json.optJSONArray("places") ?: json.optJSONArray("orte") ?: return emptyList()
            val places = mutableListOf<ParsedPlace>()
            for (i in 0 until arr.length()) {
                // getJSONObject throws on a non-object entry, which ends the whole parse with an
                // empty result.
                val obj = arr.getJSONObject(i)
                val name = obj.optString("name", "").trim().ifEmpty { "Unbekannt" }
                var art = readArt(obj).trim()
                // Name inference only runs when the data gave nothing usable. Example: art "lost
                // place" with name "Zeche Zollverein" matches "zeche" and becomes "Bergwerke &
                // Minen".
                if (art.isEmpty() || isGenericArt(art)) {
                    inferArtFromPlaceName(name)?.let { art = it }
                }
                // Checked again because inference returns null when no rule or werk match applies.
                if (art.isEmpty() || isGenericArt(art)) art = "Sonstiges"
                // Missing or non-numeric coordinates become 0.0, and the place is still kept.
                val lat = obj.optDouble("lat", 0.0)
                val lon = obj.optDouble("lon", 0.0)
                val up = obj.optInt("upvoteCount", 0)
                val down = obj.optInt("downvoteCount", 0)
                val chatArr = obj.optJSONArray("chat") ?: JSONArray()
                val chatMessages = mutableListOf<String>()
                // This loop's i shadows the outer index only inside the loop. Non-object entries
                // are skipped, and a message without a username becomes ": text".
                for (i in 0 until chatArr.length()) {
                    val chat = chatArr.optJSONObject(i) ?: continue
                    val un = chat.optString("username", "")
                    val tx = chat.optString("text", "")
                    if (un.isNotEmpty() || tx.isNotEmpty()) chatMessages.add("$un: $tx")
                }
                val imagesArr = obj.optJSONArray("images") ?: JSONArray()
                val imageBase64List = mutableListOf<String>()
                for (i in 0 until imagesArr.length()) {
                    val raw = imagesArr.optString(i, "")
                    // All whitespace is stripped so that line-wrapped base64 becomes one string.
                    // Entries that are empty after cleaning are dropped.
                    val cleaned = raw.replace(Regex("\\s"), "")
                    if (cleaned.isNotEmpty()) imageBase64List.add(cleaned)
                }
                places.add(
                    ParsedPlace(
                        name = name,
                        lat = lat,
                        lon = lon,
                        art = art,
                        upvoteCount = up,
                        downvoteCount = down,
                        chatMessages = chatMessages,
                        imageBase64List = imageBase64List,
                        createdAt = obj.optString("createdAt", "").trim().takeIf { it.isNotBlank() },
                        globalId = obj.optInt("globalId", 0).takeIf { it > 0 },
                        description = obj.optString("description", "").takeIf { it.isNotBlank() },
                        nameEn = obj.optString("nameEn", "").takeIf { it.isNotBlank() },
                        descriptionEn = obj.optString("descriptionEn", "").takeIf { it.isNotBlank() },
                    ),
                )
            }
            places
        } catch (_: Throwable) {
            emptyList()
        }
    }
}
