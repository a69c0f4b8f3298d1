/*
 * Serializable wrapper for message templates; if items is left out of the input, it decodes as an
 * empty list.
 */
package com.obbevel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TemplateList(val items: List<MessageTemplate> = emptyList())
