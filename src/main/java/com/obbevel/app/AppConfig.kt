package com.obbevel.app

import android.os.Build
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Where the backend lives and how the app names itself to it. */
object AppConfig {
    /** The service's address; a run points it elsewhere (the stub) with -Dapp.baseUrl=http://127.0.0.1:PORT. */
    val baseUrl: String get() = System.getProperty("app.baseUrl") ?: "https://app.example"

    val deviceName: String get() = "${Build.MANUFACTURER} ${Build.MODEL}"

    val userAgent: String get() = "Tabli-Android/1.0.0 (Android ${Build.VERSION.RELEASE})"

    /** True when [url] points at the backend's own host, the only one that gets the bearer token. */
    fun isOurs(url: String): Boolean = url.toHttpUrlOrNull()?.host == baseUrl.toHttpUrlOrNull()?.host
}
