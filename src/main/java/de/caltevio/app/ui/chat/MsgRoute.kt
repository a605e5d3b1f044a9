/*
 * Closed set of destinations in the messages area: the list, a direct chat, or a group by id.
 */
package de.caltevio.app.ui.chat

/** Typisierte Navigation im Messages-Bereich. */
sealed interface MsgRoute {
    data object List : MsgRoute
    data class Direct(val partner: String, val display: String) : MsgRoute
    data class Group(val id: String) : MsgRoute
}
