/*
 * Serializable flag payload; a missing enabled field decodes as false.
 */
package com.obbevel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EnabledResponse(val enabled: Boolean = false)
