/*
 * Models a contact record that kotlinx.serialization can encode and decode.
 */
package com.obbevel.app.data

import kotlinx.serialization.Serializable

/**
 * Only id is required; optional fields missing from input decode to null.
 */
@Serializable
data class Contact(
    val id: String,
    val waId: String? = null,
    val name: String? = null,
    val profileName: String? = null,
    val profilePicUrl: String? = null
)
