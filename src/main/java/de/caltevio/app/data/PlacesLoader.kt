/*
 * Downloads server JSON for unlocked map entries into local userdata storage and turns the cached
 * files into MapPlace lists. syncUserdata fetches each distinct JSON file through a throttled
 * OkHttp client and saves it; the loaders then read only that cache, so a sync has to run first
 * for fresh data. Files are ordered Deutschland.json first, then other German files, then the
 * rest, and are parsed with LandJSON into places whose ids come from filename and globalId.
 * loadPlacesFromUserdata returns one deduplicated list, while the incremental variant hands
 * undeduplicated batches of four files to a main-thread callback.
 */
package de.caltevio.app.data

import android.content.Context
import de.caltevio.app.api.AccountService
import de.caltevio.app.network.MapSyncThrottleInterceptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Lädt Places aus dem lokalen Cache (userdata/); Server-JSON wird vorher per [syncUserdata] dorthin geladen.
 */
class PlacesLoader(private val context: Context, private val accountService: AccountService = AccountService()) {

    companion object {
        /** Sortiert nach [jsonLoadPriority] (bei Gleichstand Ursprungsreihenfolge) und behält pro globalId nur den ersten Eintrag. */
        fun dedupePlacesForMapLoad(places: List<MapPlace>): List<MapPlace> {
            // Empty and single-element lists come back unchanged.
            if (places.size <= 1) return places
            // Pairing each place with its original index makes the sort stable within a priority,
            // so file order and order inside a file survive for ties.
            val ordered = places.withIndex()
                .sortedWith(compareBy<IndexedValue<MapPlace>> { jsonLoadPriority(it.value.sourceJsonFilename) }.thenBy { it.index })
                .map { it.value }
            val seenGid = mutableSetOf<Int>()
            val out = ArrayList<MapPlace>(ordered.size)
            for (p in ordered) {
                val g = p.globalId
                // Places without a positive globalId are never compared and are all kept.
                if (g != null && g > 0) {
                    // add returns false for an id already seen, so the later, lower-priority copy
                    // is dropped; e.g. globalId 7 in Deutschland.json (priority 0) and in a
                    // priority-2 file keeps only the Deutschland entry.
                    if (!seenGid.add(g)) continue
                }
                out.add(p)
            }
            return out
        }

        /**
         * Deutschland.json zuerst (0), danach weitere Dateien für Deutschland (1), sonst 2; leere Namen zuletzt (99).
         */
        private fun jsonLoadPriority(filename: String?): Int {
            if (filename.isNullOrBlank()) return 99
            if (filename.equals("Deutschland.json", ignoreCase = true)) return 0
            // The map filename is reduced to its base name before the country lookup, so only
            // files mapped to "Deutschland" get priority 1.
            val base = StoreCountryHelpers.baseNameFromMapFilename(filename)
            if (StoreCountryHelpers.countryForKmzFile(base) == "Deutschland") return 1
            return 2
        }

        /**
         * Places sharing a positive globalId get the same key across files, such as "gid:42";
         * other places fall back to their own id.
         */
        fun mergeKeyForMapPlace(p: MapPlace): String =
            if (p.globalId != null && p.globalId > 0) "gid:${p.globalId}" else p.id
    }

    /** Eigener Client für den Server-Sync, mit [MapSyncThrottleInterceptor]. */
    private val mapSyncHttpClient = OkHttpClient.Builder()
        .addInterceptor(MapSyncThrottleInterceptor())
        .build()

    /**
     * With globalId 42 from "Deutschland.json" the id is "Deutschland.json_42"; without one it
     * depends on coordinates and name hash, so editing either yields a new id.
     */
    private fun stablePlaceId(filename: String, p: ParsedPlace): String =
        if (p.globalId != null && p.globalId > 0) {
            "${filename}_${p.globalId}"
        } else {
            "${filename}_${p.lat}_${p.lon}_${p.name.hashCode()}"
        }

    /**
     * Lädt die Server-JSON der freigeschalteten Dateien nach userdata/.
     * Fehler und Antworten ungleich 200 werden übersprungen.
     */
    suspend fun syncUserdata(
        freigeschalteteKmz: List<String>,
        username: String,
        code: String
    ) = withContext(Dispatchers.IO) {
        // Several unlocked entries can map to the same JSON file; distinct downloads it once, and
        // sorting fixes the request order.
        val jsonFiles = freigeschalteteKmz.map { StoreCountryHelpers.serverJsonFilenameLikeMapUB(it) }.distinct()
        for (filename in jsonFiles.sorted()) {
            // Files without a download URL are skipped entirely.
            val url = accountService.downloadUrl(filename, username, code) ?: continue
            try {
                val req = Request.Builder().url(url).get().build()
                mapSyncHttpClient.newCall(req).execute().use { resp ->
                    if (resp.code == 200) {
                        // A missing body leaves any previously cached copy of this file in place.
                        val data = resp.body?.bytes() ?: return@use
                        LostUrbexUserdata.save(context, data, filename)
                    }
                }
            } catch (_: Exception) { continue }
        }
    }

    /**
     * Alle POI aus userdata/ laden, nach Priorität sortiert und per globalId dedupliziert.
     */
    fun loadPlacesFromUserdata(freigeschalteteKmz: List<String>): List<MapPlace> {
        val jsonFiles = freigeschalteteKmz.map { StoreCountryHelpers.serverJsonFilenameLikeMapUB(it) }.distinct()
            .sortedWith(compareBy<String> { jsonLoadPriority(it) }.thenBy { it })
        val all = mutableListOf<MapPlace>()
        for (filename in jsonFiles) {
            // Files that were never cached are skipped, so unsynced entries contribute no places.
            val data = LostUrbexUserdata.load(context, filename) ?: continue
            val parsed = LandJSON.parse(data)
            for (p in parsed) {
                val id = stablePlaceId(filename, p)
                all.add(
                    MapPlace(id, p.name, p.art, p.lat, p.lon, p.imageBase64List, p.chatMessages, p.upvoteCount, p.downvoteCount, filename, p.globalId, p.description, p.nameEn, p.descriptionEn, p.createdAt)
                )
            }
        }
        return dedupePlacesForMapLoad(all)
    }

    suspend fun syncAndLoadPlaces(
        freigeschalteteKmz: List<String>,
        username: String,
        code: String
    ): List<MapPlace> = withContext(Dispatchers.IO) {
        // Runs to completion before loading, so the load sees every file saved here.
        syncUserdata(freigeschalteteKmz, username, code)
        loadPlacesFromUserdata(freigeschalteteKmz)
    }

    /**
     * Erst Netzwerk (Sync), dann Parsen in Batches zu je 4 Dateien.
     * Deutschland zuerst, danach übrige Dateien nach Priorität und Name.
     * onBatch auf dem Main-Thread.
     */
    suspend fun syncAndLoadPlacesIncremental(
        freigeschalteteKmz: List<String>,
        username: String,
        code: String,
        onBatch: (List<MapPlace>) -> Unit
    ) {
        syncUserdata(freigeschalteteKmz, username, code)
        val jsonFiles = freigeschalteteKmz.map { StoreCountryHelpers.serverJsonFilenameLikeMapUB(it) }.distinct()
            .sortedWith(compareBy<String> { jsonLoadPriority(it) }.thenBy { it })
        val batchSize = 4
        // With 9 files the chunks cover indices 0–3, 4–7 and 8.
        for (i in jsonFiles.indices step batchSize) {
            val chunk = jsonFiles.subList(i, minOf(i + batchSize, jsonFiles.size))
            val batch = withContext(Dispatchers.IO) {
                chunk.flatMap { filename ->
                    val data = LostUrbexUserdata.load(context, filename) ?: return@flatMap emptyList()
                    LandJSON.parse(data).map { p ->
                        val stableId = stablePlaceId(filename, p)
                        MapPlace(
                            stableId,
                            p.name,
                            p.art,
                            p.lat,
                            p.lon,
                            p.imageBase64List,
                            p.chatMessages,
                            p.upvoteCount,
                            p.downvoteCount,
                            filename,
                            p.globalId,
                            p.description,
                            p.nameEn,
                            p.descriptionEn,
                            p.createdAt
                        )
                    }
                }
            }
            // Batches bypass dedupePlacesForMapLoad, so a globalId present in two files can reach
            // onBatch twice.
            withContext(Dispatchers.Main) { onBatch(batch) }
            // Lets other coroutines run between batches and stops the loop if the coroutine was
            // cancelled.
            yield()
        }
    }

}
