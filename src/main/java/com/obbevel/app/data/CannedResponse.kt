/*
 * Serializable saved reply holding an id, shortcut, title and body, all required strings.
 */
package com.obbevel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CannedResponse(
    val id: String,
    val shortcut: String,
    val title: String,
    val body: String,
)
