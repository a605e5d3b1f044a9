package de.caltevio.app.ui.store

import androidx.compose.runtime.Composable
import de.caltevio.app.prefs.SessionPrefs

// placeholder until issue 10
@Composable
fun StoreScreen(sessionPrefs: SessionPrefs, onClose: () -> Unit) {}
