/*
 * Turns a lazy-list index into the content type of the item there.
 */
package de.caltevio.app.ui.map

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
