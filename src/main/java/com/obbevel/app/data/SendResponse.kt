/*
 * Serializable wrapper around one required Message field named item, with no default, so decoding
 * fails when it is missing.
 */
package com.obbevel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SendResponse(val item: Message)
