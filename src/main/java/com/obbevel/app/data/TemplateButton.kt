/*
 * Decoded button; missing type or text fields decode to null.
 */
package com.obbevel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TemplateButton(val type: String? = null, val text: String? = null)
