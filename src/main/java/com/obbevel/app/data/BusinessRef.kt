/*
 * Serializable business reference: an id and name, plus a role that defaults to null.
 */
package com.obbevel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BusinessRef(
    val id: String,
    val name: String,
    val role: String? = null,
)
