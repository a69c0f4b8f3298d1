/*
 * Serializable payload pairing a user with business references; a missing businesses list decodes
 * as empty, a missing current as null.
 */
package com.obbevel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val user: UserInfo,
    val businesses: List<BusinessRef> = emptyList(),
    val current: CurrentBusiness? = null,
)
