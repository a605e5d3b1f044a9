/*
 * Key function that returns null for every item, whatever its value.
 */
package de.caltevio.app.ui.store

private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
