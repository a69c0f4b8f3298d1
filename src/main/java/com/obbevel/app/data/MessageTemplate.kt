package com.obbevel.app.data

import kotlinx.serialization.Serializable

/**
 * A message template. Only [id] and [name] are required; every other field
 * is optional and defaults to null when absent.
 */
@Serializable
data class MessageTemplate(
    val id: String,
    val name: String,
    /** Locale tag of the template. */
    val language: String? = null,

    /** Template category. */
    val category: String? = null,

    /** Body text of the template. */
    val bodyText: String? = null,

    /** Header type. Null = no header. */
    val headerType: String? = null,

    /** Header text. */
    val headerText: String? = null,

    /** Footer text. */
    val footerText: String? = null,

    /** Sample values for the body placeholders. */
    val bodyExamples: List<String>? = null,

    /** Number of placeholders in the body. */
    val variableCount: Int? = null,
)
