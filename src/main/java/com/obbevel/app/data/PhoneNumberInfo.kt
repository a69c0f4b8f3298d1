/*
 * Serializable pair of optional phone strings; either field defaults to null when absent from the
 * input.
 */
package com.obbevel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PhoneNumberInfo(
    val display: String? = null,
    val verifiedName: String? = null,
)
