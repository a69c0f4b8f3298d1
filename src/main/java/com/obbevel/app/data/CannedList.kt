package com.obbevel.app.data

import kotlinx.serialization.Serializable

/** A whole list of saved replies. */
@Serializable
data class CannedList(val items: List<CannedResponse> = emptyList())
