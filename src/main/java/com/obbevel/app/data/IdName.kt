package com.obbevel.app.data

import kotlinx.serialization.Serializable

/** An `{id, name}` reference, e.g. the assigned user of a conversation. */
@Serializable
data class IdName(
    val id: String,
    val name: String? = null
)
