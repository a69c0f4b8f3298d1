/*
 * Holds a file's bytes, name, MIME type and optional preview image.
 */
package com.obbevel.app.ui

import android.graphics.Bitmap

class PendingFile(
    val bytes: ByteArray,
    val fileName: String,
    val mimeType: String,
    val preview: Bitmap?,
)
