/*
 * Shows an osmdroid map inside Compose with place markers, a zoom-scaled blue location dot,
 * optional tap-to-pick and two round zoom buttons. The MapView is created only after a 400 ms
 * delay. Its factory sets up tiles, the starting camera, the location overlay and a debounced
 * bounds reporter, and the update block wires the tap overlay and resizes the dot when the zoom
 * changes. Objects shared between these blocks and the effects below live in view tags, and the
 * view itself lives in mapViewRef, which update sets. Effects keyed on a places signature, the map
 * reference and two integer triggers redraw the markers, size the dot and move the camera.
 */
package de.caltevio.app.ui.map

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import de.caltevio.app.BuildConfig
import de.caltevio.app.R
import de.caltevio.app.data.MapPlace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay
import org.osmdroid.util.GeoPoint
import kotlin.math.pow

private const val TAG = "OsmMapContent"

/**
 * Builds a square bitmap twice sizePx wide holding a gradient disc of radius sizePx - 1 centred in
 * it, plus a small translucent highlight up and to the left. For sizePx 30 the bitmap is 60x60,
 * the disc radius is 29 and the highlight has radius 10.5 centred at (23.7, 23.7). A sizePx of 0
 * or less gives a zero or negative bitmap size, which Bitmap.createBitmap rejects with an
 * exception.
 */
internal fun createLocationDotBitmap(sizePx: Int): Bitmap {
    val size = sizePx * 2
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val cx = sizePx.toFloat()
    val cy = sizePx.toFloat()
    val r = (sizePx - 1).toFloat()

    val fillPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        // Colour stops sit at 20%, 60% and 100% of the radius. CLAMP repeats the last colour past
        // r.
        shader = RadialGradient(
            cx, cy, r,
            intArrayOf(
                Color.parseColor("#4DA6FF"),
                Color.parseColor("#007AFF"),
                Color.parseColor("#0055CC")
            ),
            floatArrayOf(0.2f, 0.6f, 1.0f),
            Shader.TileMode.CLAMP
        )
    }
    canvas.drawCircle(cx, cy, r, fillPaint)

    val highlightPaint = Paint().apply {
        isAntiAlias = true
        // White at alpha 120 of 255 lets the gradient show through the highlight.
        color = Color.argb(120, 255, 255, 255)
        style = Paint.Style.FILL
    }
    val hr = sizePx * 0.35f
    canvas.drawCircle(cx - hr * 0.6f, cy - hr * 0.6f, hr, highlightPaint)

    return bitmap
}

@SuppressLint("MissingPermission")
@Composable
fun OsmMapContent(
    places: List<MapPlace>,
    onPlaceClick: (MapPlace) -> Unit,
    modifier: Modifier = Modifier,
    centerOnLocationTrigger: Int = 0,
    onCenterOnLocationDone: () -> Unit = {},
    centerOnPlaceTrigger: Int = 0,
    centerOnPlace: MapPlace? = null,
    onCenterOnPlaceDone: () -> Unit = {},
    onVisibleRegionChanged: (MapBounds) -> Unit = {},
    refreshTrigger: Int = 0,
    onMapSingleTap: ((Double, Double) -> Unit)? = null,
    appLanguageTag: String = "en-US"
) {
    val context = LocalContext.current
    // Keeps the newest tap callback so the update block can hand it to the holder the tap overlay
    // reads.
    val onMapTapRef = rememberUpdatedState(onMapSingleTap)
    // This main-thread handler debounces bounds reports and brings dot bitmaps built on a worker
    // thread back to the UI thread.
    val handler = remember { Handler(Looper.getMainLooper()) }
    // Set by the update block and read by the effects and zoom buttons. It stays null until the
    // MapView exists.
    val mapViewRef = remember { mutableStateOf<MapView?>(null) }
    // Makes sure the camera jumps to the first place only once for the lifetime of this
    // composition.
    val didInitialCamera = remember { mutableStateOf(false) }
    val shouldShowMapView = remember { mutableStateOf(false) }

    // The MapView is composed only after 400 ms, so the marker effect below has to poll for it.
    LaunchedEffect(Unit) { delay(400); shouldShowMapView.value = true }

    val zoomInLabel = stringResource(R.string.zoom_in)
    val zoomOutLabel = stringResource(R.string.zoom_out)
    // Checked on every recomposition, so a permission granted while the map shows enables the overlay.
    val hasLocationPermission = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

    Box(modifier = modifier.fillMaxSize()) {
        if (shouldShowMapView.value) {
            AndroidView(
                factory = {
                    MapView(context).apply {
                        setTileSource(TileSourceFactory.MAPNIK)
                        setMultiTouchControls(true)
                        zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
                        // Initial camera at zoom 5 over 50N 8E until places or a trigger move it.
                        controller.setZoom(5.0)
                        controller.setCenter(GeoPoint(50.0, 8.0))

                        val locationOverlay = MyLocationNewOverlay(
                            GpsMyLocationProvider(context),
                            this
                        ).apply {
                            // Location tracking runs only while fine location permission is
                            // granted. The update block re-applies this on each update.
                            if (hasLocationPermission) enableMyLocation() else disableMyLocation()
                        }
                        // A 2 px placeholder, which makes a 4x4 bitmap, until the update block or
                        // the map effect installs the zoom-sized dot. The hotspot at the bitmap
                        // centre keeps the dot centred on the fix.
                        val initialBmp = createLocationDotBitmap(2)
                        locationOverlay.setPersonIcon(initialBmp)
                        locationOverlay.setDirectionArrow(initialBmp, initialBmp)
                        locationOverlay.setPersonHotspot(
                            initialBmp.width / 2f,
                            initialBmp.height / 2f
                        )
                        // View tags let the update block and the effects, which only get the view,
                        // reach objects created here.
                        setTag(R.id.map_location_overlay, locationOverlay)

                        // Reads boundingBox when it runs, not when it is created, and reports it
                        // as south, north, west, east.
                        val updateBoundsRunnable = Runnable {
                            val bbox = boundingBox
                            if (bbox != null) {
                                onVisibleRegionChanged(
                                    MapBounds(
                                        bbox.latSouth,
                                        bbox.latNorth,
                                        bbox.lonWest,
                                        bbox.lonEast
                                    )
                                )
                            }
                        }
                        setTag(R.id.map_bounds_runnable, updateBoundsRunnable)

                        // Debounce visible-region updates while the map moves
                        addMapListener(object : MapListener {
                            // Each scroll or zoom cancels the pending report and schedules a new
                            // one 120 ms later. A report is therefore sent only once movement
                            // pauses for 120 ms.
                            override fun onScroll(event: ScrollEvent?): Boolean {
                                handler.removeCallbacks(updateBoundsRunnable)
                                handler.postDelayed(updateBoundsRunnable, 120)
                                return false
                            }

                            override fun onZoom(event: ZoomEvent?): Boolean {
                                handler.removeCallbacks(updateBoundsRunnable)
                                handler.postDelayed(updateBoundsRunnable, 120)
                                return false
                            }
                        })

                        // Queued on the view so the first bounds report happens after the view is
                        // attached, not during construction.
                        post {
                            handler.removeCallbacks(updateBoundsRunnable)
                            handler.postDelayed(updateBoundsRunnable, 120)
                        }
                    }
                },
                update = { map ->
                    mapViewRef.value = map
                    var holder = map.getTag(R.id.map_pick_callback_holder) as? MapTapCallbackHolder
                    if (holder == null) {
                        // The holder is created once per view and only its latest field changes,
                        // so the tap overlay never needs to be rebuilt for a new lambda.
                        holder = MapTapCallbackHolder()
                        map.setTag(R.id.map_pick_callback_holder, holder)
                    }
                    holder.latest = onMapTapRef.value
                    var tapOverlay = map.getTag(R.id.map_events_pick_overlay) as? MapEventsOverlay
                    if (onMapSingleTap != null) {
                        if (tapOverlay == null) {
                            // Reads the latest callback from the holder so the overlay never keeps a stale one
                            tapOverlay = MapEventsOverlay(object : MapEventsReceiver {
                                // Returning true marks the single tap as consumed, even when no
                                // callback is set or the point is null.
                                override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean {
                                    val tapHolder = map.getTag(R.id.map_pick_callback_holder) as? MapTapCallbackHolder
                                    p?.let { tapHolder?.latest?.invoke(it.latitude, it.longitude) }
                                    return true
                                }
                                override fun longPressHelper(p: GeoPoint?): Boolean = false
                            })
                            // Index 0 puts the tap overlay first in the overlay list, ahead of the
                            // location overlay and the markers that are added later.
                            map.overlays.add(0, tapOverlay)
                            map.setTag(R.id.map_events_pick_overlay, tapOverlay)
                        }
                    } else {
                        // When the callback becomes null, the overlay is removed and its tag
                        // cleared, so a later non-null callback creates a fresh overlay.
                        if (tapOverlay != null) {
                            map.overlays.remove(tapOverlay)
                            map.setTag(R.id.map_events_pick_overlay, null)
                        }
                    }

                    val currentZoom = map.zoomLevelDouble
                    val lastZoom = map.getTag(R.id.map_last_zoom) as? Double ?: -999.0

                    val locOverlay = map.getTag(R.id.map_location_overlay) as? MyLocationNewOverlay
                    locOverlay?.let { ov ->
                        if (hasLocationPermission) ov.enableMyLocation() else ov.disableMyLocation()
                        // lastZoom defaults to -999, so the first update always rebuilds the dot.
                        // The tag is written before the thread starts, so later updates at the
                        // same zoom skip the rebuild.
                        if (currentZoom != lastZoom) {
                            map.setTag(R.id.map_last_zoom, currentZoom)
                            Thread {
                                // The scale factor is 2^((zoom - 15) * 0.35) on a 30 px base,
                                // clamped to 22..44. Zoom 15 gives 30, zoom 5 gives about 2,
                                // clamped to 22, and zoom 18 gives about 62, clamped to 44.
                                val sf = 2.0.pow((currentZoom - 15.0) * 0.35)
                                val blueDotSizePx = (30.0 * sf).toInt().coerceIn(22, 44)
                                val blueDotBmp = createLocationDotBitmap(blueDotSizePx)
                                // Overlay setters and invalidate run on the main thread. Only the
                                // bitmap drawing happens on the worker thread.
                                handler.post {
                                    ov.setPersonIcon(blueDotBmp)
                                    ov.setDirectionArrow(blueDotBmp, blueDotBmp)
                                    ov.setPersonHotspot(blueDotBmp.width / 2f, blueDotBmp.height / 2f)
                                    map.invalidate()
                                }
                            }.start()
                        }
                        // Adds the location overlay once, after the tap overlay.
                        if (!map.overlays.contains(ov)) {
                            map.overlays.add(ov)
                        }
                    }

                    if (places.isNotEmpty() && !didInitialCamera.value) {
                        // The first place in the list decides the opening view: zoom 8, animated
                        // over 500 ms.
                        val first = places.first()
                        map.controller.animateTo(GeoPoint(first.latitude, first.longitude), 8.0, 500)
                        didInitialCamera.value = true
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
        }

        // Zoom buttons sit on the left edge, vertically centred, with 80 dp top padding.
        Column(
            modifier = Modifier.align(Alignment.CenterStart).padding(start = 12.dp, top = 80.dp, end = 12.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Surface(
                modifier = Modifier.size(48.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.75f),
                tonalElevation = 0.dp,
                onClick = { mapViewRef.value?.controller?.zoomIn() }
            ) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.Add, contentDescription = zoomInLabel, modifier = Modifier.size(24.dp))
                }
            }
            Surface(
                modifier = Modifier.size(48.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.75f),
                tonalElevation = 0.dp,
                onClick = { mapViewRef.value?.controller?.zoomOut() }
            ) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.Remove, contentDescription = zoomOutLabel, modifier = Modifier.size(24.dp))
                }
            }
        }
    }

    // Recomputed when the list instance or refreshTrigger changes. Because the effect is keyed on
    // the resulting string, an equal list with the same trigger does not redraw the markers.
    // Places are joined with the NUL character, and each place contributes its id, position, name,
    // art, votes and image count.
    val placesSignature = remember(places, refreshTrigger) {
        val placesData = places.joinToString("\u0000") {
            "${it.id}|${it.latitude}|${it.longitude}|${it.name}|${it.art}|${it.upvoteCount}|${it.downvoteCount}|${it.imageBase64List.size}"
        }
        // Logs only in debug builds.
        if (BuildConfig.DEBUG) Log.d(TAG, "🗺️ placesSyncKey updated - places: ${places.size}, refreshTrigger: $refreshTrigger")
        "$placesData|refresh:$refreshTrigger"
    }

    // A new signature cancels any run still in progress and starts over.
    LaunchedEffect(placesSignature) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "🗺️ LaunchedEffect triggered - updating markers. Places count: ${places.size}, refreshTrigger: $refreshTrigger")
        }
        // Wait up to 80 x 50 ms for the MapView to be created
        var attempts = 0
        // Polls for up to 80 x 50 ms = 4 s. If the map is still missing, the markers wait until
        // the signature changes again.
        while (mapViewRef.value == null && attempts < 80) {
            delay(50)
            attempts++
        }
        val map = mapViewRef.value ?: return@LaunchedEffect

        val density = context.resources.displayMetrics.density

        // Rasterises the pin once per run, off the main thread, into a square bitmap as wide as
        // the drawable's intrinsic height at the screen density. A missing drawable or a
        // non-positive height skips the marker update.
        val (pinIconTemplate, pinSizePx) = withContext(Dispatchers.Default) {
            val pinDrawable = ResourcesCompat.getDrawableForDensity(
                context.resources,
                R.drawable.ic_map_pin,
                (density * DisplayMetrics.DENSITY_DEFAULT).toInt(),
                context.theme
            ) ?: return@withContext null
            val sizePx = pinDrawable.intrinsicHeight
            if (sizePx <= 0) return@withContext null
            val pinBitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            pinDrawable.setBounds(0, 0, sizePx, sizePx)
            pinDrawable.draw(Canvas(pinBitmap))
            BitmapDrawable(context.resources, pinBitmap) to sizePx
        } ?: return@LaunchedEffect

        withContext(Dispatchers.Main) {
            // Replace the previously added place markers
            map.overlays.removeAll { it is Marker && it.relatedObject is MapPlace }
            places.forEach { place ->
                val marker = Marker(map).apply {
                    position = GeoPoint(place.latitude, place.longitude)
                    // Bottom-centre anchoring puts the pin's lower edge on the place coordinates.
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                    // Each marker gets its own BitmapDrawable with fixed bounds, all sharing the
                    // one pin bitmap.
                    icon = BitmapDrawable(map.resources, pinIconTemplate.bitmap).apply {
                        setBounds(0, 0, pinSizePx, pinSizePx)
                    }
                    title = place.name
                    relatedObject = place
                    // Returning true marks the click as handled after passing the place to the
                    // caller.
                    setOnMarkerClickListener { _, _ ->
                        onPlaceClick(place)
                        true
                    }
                }
                map.overlays.add(marker)
            }
            (map.getTag(R.id.map_bounds_runnable) as? Runnable)?.let { handler.post(it) }
            map.invalidate()
        }
    }
    // Runs when the map reference first becomes available. After 400 ms it sizes the dot with the
    // same formula as the update block. For example, zoom 5 gives 22 px, so the bitmap is 44x44.
    LaunchedEffect(mapViewRef.value) {
        val map = mapViewRef.value ?: return@LaunchedEffect
        delay(400)
        val locOverlay = map.getTag(R.id.map_location_overlay) as? MyLocationNewOverlay ?: return@LaunchedEffect
        val zoom = withContext(Dispatchers.Main) { map.zoomLevelDouble }
        val sf = 2.0.pow((zoom - 15.0) * 0.35)
        val blueDotSizePx = (30.0 * sf).toInt().coerceIn(22, 44)
        val bmp = withContext(Dispatchers.Default) { createLocationDotBitmap(blueDotSizePx) }
        withContext(Dispatchers.Main) {
            locOverlay.setPersonIcon(bmp)
            locOverlay.setDirectionArrow(bmp, bmp)
            locOverlay.setPersonHotspot(bmp.width / 2f, bmp.height / 2f)
            // Recording the zoom here stops the update block from rebuilding the same dot again.
            map.setTag(R.id.map_last_zoom, zoom)
            map.invalidate()
        }
    }

    LaunchedEffect(centerOnLocationTrigger) {
        // A trigger of 0 or less is ignored without calling the done callback. The default trigger
        // is 0.
        if (centerOnLocationTrigger <= 0) return@LaunchedEffect
        val map = mapViewRef.value
        // With no map yet, the request is dropped but still reported as done so the caller can
        // reset the trigger.
        if (map == null) {
            onCenterOnLocationDone()
            return@LaunchedEffect
        }
        val locOverlay = map.getTag(R.id.map_location_overlay) as? MyLocationNewOverlay
        val myLoc = locOverlay?.myLocation
        // The location is taken from the first source that has one: the overlay's current fix,
        // then the passive provider's last known location on the IO dispatcher, then GPS, then
        // network.
        var geoPoint = if (myLoc != null) GeoPoint(myLoc.latitude, myLoc.longitude) else null
        if (geoPoint == null) {
            val lastLocation = withContext(Dispatchers.IO) {
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                locationManager?.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
            }
            geoPoint = lastLocation?.let { GeoPoint(it.latitude, it.longitude) }
        }
        val loc = geoPoint
            ?: run {
                    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                    locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                        ?: locationManager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                }?.let { GeoPoint(it.latitude, it.longitude) }
        // Animates to zoom 14 over 800 ms. The done callback runs whether or not any location was
        // found.
        if (loc != null) map.controller.animateTo(loc, 14.0, 800)
        onCenterOnLocationDone()
    }

    LaunchedEffect(centerOnPlaceTrigger) {
        // As above, non-positive triggers are ignored, and a null place still reports done.
        if (centerOnPlaceTrigger <= 0) return@LaunchedEffect
        val place = centerOnPlace
        if (place == null) {
            onCenterOnPlaceDone()
            return@LaunchedEffect
        }

        // The place is read before the 280 ms wait and the map after it, so a map that appears
        // during the wait is still used.
        delay(280)
        val map = mapViewRef.value
        if (map == null) {
            onCenterOnPlaceDone()
            return@LaunchedEffect
        }
        // Same zoom 14 and 800 ms animation as centring on the user's location.
        map.controller.animateTo(GeoPoint(place.latitude, place.longitude), 14.0, 800)
        onCenterOnPlaceDone()
    }
}
