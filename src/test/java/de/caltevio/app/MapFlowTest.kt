/*
 * Tests the map screen of the signed-in app against TestBackend, and in MapRulesTest the pure
 * functions behind it. The signIn watcher runs before composeRule and chooses the account's
 * country and permissions from the test method's name, so the unlock test gets its own map file.
 * The helpers find osmdroid's MapView by walking the view tree from the decor view and read
 * markers and the map centre from it. waitFor idles the main looper 100 ms before each check, so
 * osmdroid's animated and debounced work moves on while the test waits. MapRulesTest calls
 * filterPlacesInBounds, PlacesListSort, LostUrbexArt and PlacesLoader directly with hand-built
 * MapPlace values.
 */
package de.caltevio.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import de.caltevio.app.api.AccountService
import de.caltevio.app.api.PlaceCreateService
import de.caltevio.app.data.LostUrbexArt
import de.caltevio.app.data.MapPlace
import de.caltevio.app.data.NetworkSyncManager
import de.caltevio.app.data.PlacesLoader
import de.caltevio.app.ui.map.MapBounds
import de.caltevio.app.ui.map.PlacesListSort
import de.caltevio.app.ui.map.PlacesListSortMode
import de.caltevio.app.ui.map.filterPlacesInBounds
import java.io.File
import java.time.Duration
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 6-8: the map of the signed-in app (MainActivity) against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class MapFlowTest {
    private val code = "secret1"
    private val me = TestBackend.newUsername("m")
    /**
     * A getter, so each use asks ApplicationProvider again.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** Signs in as the sign-in flow does; the job-6 test gets a map file of its own (Polen, empty at first),
     *  the location test a granted location permission. */
    @get:Rule(order = 0)
    val signIn = object : TestWatcher() {
        // starting runs before each test and gets its Description, whose method name picks the
        // setup below.
        override fun starting(description: Description) {
            TestBackend.baseUrl
            // Only tests whose name starts with unlockedMap sign up in Polen; all others sign up
            // in Österreich, whose places the search, filter and sort tests expect.
            val country = if (description.methodName.startsWith("unlockedMap")) "Polen" else "Österreich"
            // The permission is granted before the activity starts, and only for the
            // location-centring test.
            if (description.methodName.startsWith("myLocationCentres")) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            runBlocking {
                val accounts = AccountService()
                accounts.createAccount(me, code, country, "dog", "Rex", true, true).getOrThrow()
                TestBackend.saveSession(me, code)
            }
        }
    }

    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<MainActivity>()

    private fun str(id: Int, vararg args: Any) = composeRule.activity.getString(id, *args)
    private fun shows(text: String) = composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun click(text: String) = composeRule.onNodeWithText(text).performClick()
    /**
     * Each check first lets 100 ms of looper time pass, so conditions that depend on osmdroid work
     * can become true.
     */
    private fun waitFor(cond: () -> Boolean) = composeRule.waitUntil(15_000) {
        // osmdroid animates and debounces on the main looper's clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        cond()
    }
    private fun mapView(): MapView? {
        // Depth-first search of the view hierarchy that returns the first MapView, or null before
        // the map is added.
        fun find(v: View): MapView? = v as? MapView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(composeRule.activity.window.decorView)
    }
    /**
     * Titles of all Marker overlays; an empty list when there is no map yet.
     */
    private fun markerTitles() = mapView()?.overlays?.filterIsInstance<Marker>()?.map { it.title }.orEmpty()
    /**
     * True when the centre lies within 0.01 degrees on both axes; false when there is no map.
     */
    private fun centredOn(lat: Double, lon: Double) =
        mapView()?.mapCenter?.let { abs(it.latitude - lat) < 0.01 && abs(it.longitude - lon) < 0.01 } == true
    /** Names top to bottom as the list shows them. */
    private fun order(vararg names: String) =
        names.sortedBy { composeRule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }

    @Test
    fun unlockedMapDownloadsAndAPlaceAddedOnTheServerShowsAfterTheRefresh() {
        // The map file the app keeps for the account's country, Polen.
        val file = File(app.filesDir, "userdata/Polen.json")
        // The download is done once the file exists, the empty-map message shows and the map view
        // is present.
        waitFor { file.exists() && shows(str(R.string.map_empty_owned)) && mapView() != null }
        // The status badge reads either the zero-network text or the number of sync attempts left,
        // whichever mode is active.
        val badge = if (NetworkSyncManager.isZeroNetworkMode.value) str(R.string.network_sync_zero_mode)
        else str(R.string.network_sync_status, NetworkSyncManager.syncAttemptsLeft.value)
        assertTrue(shows(badge))

        runBlocking {
            // Added on the server after the download, so only a refresh can bring it to the map.
            PlaceCreateService().addPlace(me, code, "Fabryka", "Factory", "Fabrikhallen", "", "", 52.23, 21.01, PNG, "PL", "Polen")
                .getOrThrow()
        }
        // The user looks at the spot; a user action starts the refresh (NetworkSyncManager allows it).
        composeRule.runOnUiThread { mapView()!!.controller.setCenter(GeoPoint(52.23, 21.01)) }
        // Renews the sync budget so the refresh may run.
        NetworkSyncManager.onUserAction("test")
        waitFor { "Fabryka" in markerTitles() }
        // The refreshed map file now contains the new place.
        assertTrue(String(file.readBytes()).contains("Fabryka"))
        assertFalse(shows(str(R.string.map_empty_owned)))
    }

    @Test
    fun searchByNameCentresTheMapAndOpensThePlace() {
        // Markers appearing mean the account's places are loaded.
        waitFor { markerTitles().isNotEmpty() }
        // onNode needs exactly one match, so the search field must be the only editable node on
        // screen.
        composeRule.onNode(hasSetTextAction()).performTextReplacement("nothing like it")
        assertTrue(shows(str(R.string.places_no_results)))
        // This query must produce exactly one hit, listed as Hochfeld barracks.
        composeRule.onNode(hasSetTextAction()).performTextReplacement("kaserne")
        assertTrue(shows(str(R.string.places_count_treffer, 1)))
        click("Hochfeld barracks")
        // Choosing the result centres the map on the place and opens its details.
        waitFor { centredOn(48.2082, 16.3738) && shows("Hochfeld barracks") }
        // The hit count disappearing shows the result list has closed.
        assertFalse(shows(str(R.string.places_count_treffer, 1)))
    }

    @Test
    fun categoryFilterAndListWithItsFiveSortOrders() {
        waitFor { markerTitles().isNotEmpty() }
        click(str(R.string.map_filter_title))
        // onLast takes the last scrollable node, which the click below expects to be the filter
        // list, and scrolls it until Barracks is in view.
        composeRule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText("Barracks"))
        click("Barracks")
        click(str(R.string.ok))
        click(str(R.string.list))
        // With only Barracks selected, the list holds just the one barracks place.
        assertTrue(shows(str(R.string.places_count, 1)) && shows("Hochfeld barracks") && !shows("Iron gallery mine"))
        composeRule.onNodeWithContentDescription(str(R.string.legal_close)).performClick()
        // The filter button's label now carries the number of active categories in parentheses.
        click(str(R.string.map_filter_title) + " (1)")
        click(str(R.string.map_filter_reset))
        click(str(R.string.ok))
        click(str(R.string.list))
        // After the reset all three places are listed again.
        assertTrue(shows(str(R.string.places_count, 3)))

        val mine = "Iron gallery mine"; val barracks = "Hochfeld barracks"; val spa = "Spa hotel Talblick"
        // The sort button reads its label, a colon and the current mode, so the current mode must
        // be tracked to find the button.
        var current = str(R.string.places_list_sort_nearest)
        // Without a position "nearest" is A-Z (German names); equal upload dates fall back to the higher ID.
        listOf(
            R.string.places_list_sort_name_az to listOf(mine, barracks, spa),
            R.string.places_list_sort_global_id_low_high to listOf(barracks, spa, mine),
            R.string.places_list_sort_global_id_high_low to listOf(mine, spa, barracks),
            R.string.places_list_sort_newest_upload to listOf(mine, spa, barracks),
            R.string.places_list_sort_nearest to listOf(mine, barracks, spa),
        ).forEach { (mode, expected) ->
            click(str(R.string.places_list_sort) + ": " + current)
            // The button text is built from the old mode before it changes here; the new mode's
            // label is then picked from the menu.
            current = str(mode)
            click(current)
            // The mode label is the assertion message, so a failure names the sort order that
            // broke.
            assertEquals(current, expected, order(mine, barracks, spa))
        }
        // Choosing a place from the list closes the list and centres the map on the place.
        click(spa)
        waitFor { !shows(str(R.string.places_count, 3)) && centredOn(47.2692, 11.4041) && shows(spa) }
    }

    @Test
    fun myLocationCentresOnTheDevicePositionAndZoomButtonsZoom() {
        waitFor { mapView() != null }
        val zoom = mapView()!!.zoomLevelDouble
        composeRule.onNodeWithContentDescription(str(R.string.zoom_in)).performClick()
        // Each zoom button changes the zoom by exactly one level.
        waitFor { mapView()!!.zoomLevelDouble == zoom + 1 }
        composeRule.onNodeWithContentDescription(str(R.string.zoom_out)).performClick()
        waitFor { mapView()!!.zoomLevelDouble == zoom }

        // Robolectric's LocationManager gives the position (permission granted before the start).
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Robolectric delivers this fix to the app's location listeners; its time is set to now.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.8; longitude = 13.04; time = System.currentTimeMillis()
        })
        // The location overlay is stored as a tag on the MapView; this waits until it has received
        // the fix.
        waitFor { (mapView()!!.getTag(R.id.map_location_overlay) as MyLocationNewOverlay).myLocation != null }
        composeRule.onNodeWithContentDescription(str(R.string.my_location)).performClick()
        // My-location centres on the fix at zoom level 14.
        waitFor { centredOn(47.8, 13.04) && mapView()!!.zoomLevelDouble == 14.0 }
    }

    @Test
    fun myLocationWithoutPermissionExplainsFirst() {
        composeRule.onNodeWithContentDescription(str(R.string.my_location)).performClick()
        // Without the permission, the rationale dialog comes first.
        assertTrue(shows(str(R.string.permission_rationale_body_location)))
        click(str(R.string.permission_rationale_not_now))
        assertFalse(shows(str(R.string.permission_rationale_body_location)))

        // Granted from the explanation while the map shows: the map's location overlay turns on.
        waitFor { mapView() != null }
        val overlay = mapView()!!.getTag(R.id.map_location_overlay) as MyLocationNewOverlay
        // The overlay stays off while the permission is missing.
        assertFalse(overlay.isMyLocationEnabled)
        // Granted in Robolectric first, so continuing from the rationale finds the permission
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        composeRule.onNodeWithContentDescription(str(R.string.my_location)).performClick()
        click(str(R.string.permission_rationale_continue))
        // The same overlay instance turns on without the map being rebuilt.
        waitFor { overlay.isMyLocationEnabled }
    }

    private companion object {
        /**
         * Image argument for addPlace in the unlock test.
         */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="
    }
}

/** The rules the map rests on: bounds filter and marker limits, sort orders, category filter, dedupe. */
class MapRulesTest {
    /**
     * The id joins file and name, so equal names in different files stay distinct; by default a
     * place belongs to Deutschland.json.
     */
    private fun place(name: String, lat: Double = 50.0, lon: Double = 8.0, gid: Int? = null, art: String = "Bunker",
                      file: String = "Deutschland.json", createdAt: String? = null) =
        MapPlace("$file-$name", name, art, lat, lon, sourceJsonFilename = file, globalId = gid, createdAt = createdAt)

    @Test
    fun boundsFilterPadsTheRegionAndThinsMarkersByItsHeight() = runBlocking {
        val region = MapBounds(50.0, 51.0, 8.0, 9.0)
        // edge lies 0.04 past 51.0 and 9.0 and is kept, while out lies 0.06 past 51.0 and is
        // dropped, so the padding falls between the two.
        val kept = filterPlacesInBounds(region, listOf(place("edge", 51.04, 9.04), place("out", 51.06, 8.5), place("in", 50.5, 8.5)))
        assertEquals(listOf("edge", "in"), kept.map { it.name })
        // 1000 places, 5.6° high (~620 km): limit 350, every 2nd place is kept.
        val many = (0 until 1000).map { place("p$it", 50.0 + it * 0.005, 8.5) }
        assertEquals(500, filterPlacesInBounds(MapBounds(50.0, 55.6, 8.0, 9.0), many).size)
        // The whole world (> 10,000 km high): limit 50, every 20th place.
        assertEquals(50, filterPlacesInBounds(MapBounds(-85.0, 85.0, -180.0, 180.0), many).size)
    }

    @Test
    fun placesListSortsNearestFirstAndPutsPlacesWithoutIdOrDateLast() {
        // near has id 7 and no date, far has id 3 and the older date, noId has no id but the
        // newest date.
        val near = place("Zeche", 50.01, 8.0, gid = 7)
        val far = place("Anlage", 51.0, 8.0, gid = 3, createdAt = "2024-01-01T00:00:00Z")
        val noId = place("Mühle", 50.5, 8.0, createdAt = "2025-01-01T00:00:00Z")
        val all = listOf(far, noId, near)
        fun sorted(mode: PlacesListSortMode, lat: Double? = null) = PlacesListSort.apply(all, mode, lat, lat?.let { 8.0 }).map { it.name }
        // With the position 50.0, 8.0 distance decides: 0.01, 0.5 and then 1.0 degrees away.
        assertEquals(listOf("Zeche", "Mühle", "Anlage"), sorted(PlacesListSortMode.DistanceNearest, 50.0))
        // Without a position, nearest falls back to alphabetical order by name.
        assertEquals(listOf("Anlage", "Mühle", "Zeche"), sorted(PlacesListSortMode.DistanceNearest))
        // The newer date comes first, and near, which has no date, goes last.
        assertEquals(listOf("Mühle", "Anlage", "Zeche"), sorted(PlacesListSortMode.NewestFirst))
        // In both id orders the place without an id goes last.
        assertEquals(listOf("Anlage", "Zeche", "Mühle"), sorted(PlacesListSortMode.GlobalIdLowToHigh))
        assertEquals(listOf("Zeche", "Anlage", "Mühle"), sorted(PlacesListSortMode.GlobalIdHighToLow))
    }

    @Test
    fun categoryFilterTakesUnknownArtsAsSonstigesAndDedupeKeepsDeutschlandFirst() {
        // An empty filter set matches every art.
        assertTrue(LostUrbexArt.matchesFilter("Bunker", emptySet()))
        // An art outside the known categories matches Sonstiges, while Bunker matches neither
        // Sonstiges nor the military category.
        assertTrue(LostUrbexArt.matchesFilter("Wasserturm", setOf("Sonstiges")))
        assertFalse(LostUrbexArt.matchesFilter("Bunker", setOf("Sonstiges")))
        assertFalse(LostUrbexArt.matchesFilter("Bunker", setOf("Militär & Verteidigung")))

        // Global id 5 is in both the Österreich and the Deutschland file; places without an id are
        // all kept.
        val deduped = PlacesLoader.dedupePlacesForMapLoad(listOf(
            place("AT copy", gid = 5, file = "Österreich.json"), place("DE", gid = 5), place("no id", file = "Österreich.json"), place("no id 2"),
        ))
        // Only the Deutschland copy of id 5 survives, and Deutschland places come before
        // Österreich's.
        assertEquals(listOf("DE", "no id 2", "no id"), deduped.map { it.name })
    }
}
