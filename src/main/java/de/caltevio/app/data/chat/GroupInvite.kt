/*
 * Pending group invitation; id is the inbox message id.
 */
package de.caltevio.app.data.chat

data class GroupInvite(
    val id: String,
    val groupId: String,
    val groupName: String,
    val from: String,
    val timestamp: String
)
