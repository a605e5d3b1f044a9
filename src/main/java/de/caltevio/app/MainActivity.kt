package de.caltevio.app

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import de.caltevio.app.prefs.SessionPrefs
import de.caltevio.app.ui.theme.LostUrbexTheme

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContent so content can draw behind the system bars.
        enableEdgeToEdge()
        // Created once here, outside setContent, so recomposition reuses the same instance.
        val sessionPrefs = SessionPrefs(this)
        setContent {
            LostUrbexTheme {
                RootContent(sessionPrefs)
            }
        }
    }
}
