package de.caltevio.app.data.chat

import java.util.UUID

/**
 * Random UUID string; no collision check is made against existing ids.
 */
fun newMessageId(): String = UUID.randomUUID().toString()
