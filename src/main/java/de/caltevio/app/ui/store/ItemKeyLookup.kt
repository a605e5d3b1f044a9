/*
 * Maps a list index to its item's key through the key function.
 */
package de.caltevio.app.ui.store

private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
