/*
 * Parses chat timestamps leniently: Instant.parse first, then ISO offset date-time, otherwise
 * Instant.EPOCH instead of throwing.
 */
package de.caltevio.app.data.chat

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

fun parseChatTimestamp(s: String): Instant =
    runCatching { Instant.parse(s) }.getOrElse {
        runCatching { OffsetDateTime.parse(s, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant() }
            .getOrElse { Instant.EPOCH }
    }
