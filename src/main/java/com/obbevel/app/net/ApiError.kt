/*
 * An exception with a status, user message and optional code; the factories set the codes the two
 * flags compare.
 */
package com.obbevel.app.net

class ApiError(val status: Int, override val message: String, val code: String? = null) : Exception(message) {
    val isSessionExpired: Boolean get() = code == "SESSION_EXPIRED"
    val isOffline: Boolean get() = code == "OFFLINE"

    companion object {
        fun sessionExpired() =
            ApiError(401, "Your session has ended. Please sign in again.", "SESSION_EXPIRED")
        /**
         * Offline errors use status 0.
         */
        fun offline() =
            ApiError(0, "Can't reach Tabli. Check your internet connection.", "OFFLINE")
    }
}
