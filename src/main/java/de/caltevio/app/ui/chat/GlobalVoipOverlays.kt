package de.caltevio.app.ui.chat

import androidx.compose.runtime.Composable
import de.caltevio.app.prefs.SessionPrefs

// placeholder until issue 9
@Composable
fun GlobalVoipOverlays(sessionPrefs: SessionPrefs) {}
