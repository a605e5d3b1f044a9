/*
 * Disposable effect result whose dispose does nothing, for effects needing no cleanup.
 */
package de.caltevio.app.ui.map

internal class NoopDisposable : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {}
}
