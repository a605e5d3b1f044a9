package de.caltevio.app.ui.map

/** Hält den jeweils aktuellen Tap-Callback der Karte (im View-Tag gespeichert). */
class MapTapCallbackHolder {
    var latest: ((Double, Double) -> Unit)? = null
}
