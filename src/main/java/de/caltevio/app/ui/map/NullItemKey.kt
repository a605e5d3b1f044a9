/*
 * Key function that returns null for every item, whatever its value.
 */
package de.caltevio.app.ui.map

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
