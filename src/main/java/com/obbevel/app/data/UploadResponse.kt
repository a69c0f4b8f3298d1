package com.obbevel.app.data

import kotlinx.serialization.Serializable

/** An uploaded file, ready to be sent as a message of [kind] (image, video, audio or document). */
@Serializable
data class UploadResponse(
    val kind: String,
    val url: String,
    val mimeType: String? = null,
    val fileName: String? = null,
    val size: Long? = null,
    val mediaId: String? = null,
)
