/*
 * Maps a list index to its item's content type through contentType.
 */
package de.caltevio.app.ui.store

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
