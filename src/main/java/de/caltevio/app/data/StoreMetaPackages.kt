/*
 * Recognises the special packages vip, weltweit and europa by their trimmed, lower-cased name, and
 * maps each one to an emoji and an optional description string resource. partitionCountries splits
 * a shop list into these packages, sorted by DISPLAY_ORDER, and the remaining countries in their
 * original order.
 */
package de.caltevio.app.data

import androidx.annotation.StringRes
import de.caltevio.app.R
import java.util.Locale

/**
 * Sonder-Pakete (VIP, Weltweit, Europa), die im Shop getrennt von den einzelnen Ländern geführt werden.
 */
object StoreMetaPackages {

    /**
     * Lookups compare against these lower-case keys, so " VIP " also matches.
     */
    private val META_KEYS = setOf("vip", "weltweit", "europa")

    /** Reihenfolge der Sonder-Pakete; unbekannte Namen landen am Ende. */
    private val DISPLAY_ORDER = listOf("vip", "weltweit", "europa")

    fun isMetaPackageName(name: String): Boolean =
        name.lowercase(Locale.ROOT).trim() in META_KEYS

    /**
     * First holds the special names and second all others, both in their original spelling; an
     * empty list yields two empty lists.
     */
    fun partitionCountries(list: List<String>): Pair<List<String>, List<String>> {
        val meta = list.filter { isMetaPackageName(it) }.toMutableList()
        val normal = list.filterNot { isMetaPackageName(it) }
        if (meta.size > 1) {
            // Sorts by rank, so [europa, Vip] becomes [Vip, europa].
            meta.sortBy { DISPLAY_ORDER.indexOf(it.lowercase(Locale.ROOT).trim()).let { i -> if (i >= 0) i else 99 } }
        }
        return meta to normal
    }

    fun flagEmoji(displayName: String): String {
        return when (displayName.lowercase(Locale.ROOT).trim()) {
            "weltweit" -> "\uD83C\uDF10" // 🌐
            "europa" -> "\uD83C\uDDEA\uD83C\uDDFA" // 🇪🇺
            "vip" -> "\uD83D\uDC51" // 👑
            else -> "\uD83D\uDCE6" // 📦
        }
    }

    @StringRes
    fun descriptionResId(displayName: String): Int? {
        // Any other name returns null, so callers must handle a missing description.
        return when (displayName.lowercase(Locale.ROOT).trim()) {
            "weltweit" -> R.string.store_meta_weltweit_desc
            "europa" -> R.string.store_meta_europa_desc
            "vip" -> R.string.store_meta_vip_desc
            else -> null
        }
    }
}
