package com.obbevel.app.data

import kotlinx.serialization.Serializable

/** The signed-in staff member. */
@Serializable
data class UserInfo(
    val id: String,
    val name: String? = null,
    val email: String? = null,
)
