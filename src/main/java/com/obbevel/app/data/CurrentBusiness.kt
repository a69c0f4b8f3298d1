/*
 * Serializable business record; decoding requires only business, and other fields default when
 * missing.
 */
package com.obbevel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CurrentBusiness(
    val business: IdName,
    val role: String? = null,
    val permissions: List<String> = emptyList(),
    val isConnected: Boolean = false,
    val phoneNumber: PhoneNumberInfo? = null,
)
