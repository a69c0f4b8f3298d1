/*
 * Serializable optional header, footer and button data for a template; any field left out of the
 * input decodes as null.
 */
package com.obbevel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TemplateDecor(
    val headerType: String? = null,
    val headerText: String? = null,
    val footerText: String? = null,
    val buttons: List<TemplateButton>? = null
)
