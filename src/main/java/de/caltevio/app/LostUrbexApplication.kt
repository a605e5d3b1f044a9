/*
 * Sets up process-wide state once per app start: it applies the stored language tag as the app
 * locale, starts VoIP call control and its idle polling, then loads osmdroid settings from private
 * preferences and sets the user agent osmdroid sends.
 */
package de.caltevio.app

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import de.caltevio.app.prefs.SessionPrefs
import de.caltevio.app.voip.VoipCallController
import org.osmdroid.config.Configuration

class LostUrbexApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val tag = SessionPrefs(this).appLanguageTag
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
        VoipCallController.init(this)
        VoipCallController.ensureIdlePolling()
        
        // OSMDroid Konfiguration
        Configuration.getInstance().load(this, getSharedPreferences("osmdroid", MODE_PRIVATE))
        Configuration.getInstance().userAgentValue = "LostUrbex/1.0"
    }
}
