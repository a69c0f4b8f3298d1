package com.obbevel.app.data

import kotlinx.serialization.Serializable

/** Tokens from any of the three sign-ins; expiresIn is the access token's life in seconds. */
@Serializable
data class AuthResponse(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Int,
)
