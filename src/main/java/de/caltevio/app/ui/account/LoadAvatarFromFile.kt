/*
 * Reads a user's stored avatar string through LostUrbexUserdata.loadAvatarBase64ForUser, returning
 * null whenever that call does.
 */
package de.caltevio.app.ui.account

import android.content.Context
import de.caltevio.app.data.LostUrbexUserdata

internal suspend fun loadAvatarFromFile(context: Context, user: String): String? =
    LostUrbexUserdata.loadAvatarBase64ForUser(context, user)
