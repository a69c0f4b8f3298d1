/*
 * Serializable response carrying an optional masked string, null when absent.
 */
package com.obbevel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OtpRequestResponse(
    val masked: String? = null,
)
