/*
 * Serializable media metadata in which every field is optional and decodes as null when its key is
 * absent.
 */
package com.obbevel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MessageMedia(
    val mimeType: String? = null,
    val fileName: String? = null,
    val caption: String? = null,
    val fileSize: Long? = null,
    val publicUrl: String? = null,
)
