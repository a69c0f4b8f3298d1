package com.obbevel.app.data

import com.obbevel.app.AppConfig
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Nests a "device" object into the enclosing JSON builder; internal, so the sign-in calls in
 * AppSession can use it.
 */
internal fun JsonObjectBuilder.device() = putJsonObject("device") {
    put("platform", "android")
    put("deviceName", AppConfig.deviceName)
    put("appVersion", "1.0.0")
}
