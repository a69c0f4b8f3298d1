package com.obbevel.app

import android.content.Context

/** Secrets (the refresh token) in the app's private storage. */
object SecureStore {
    private val prefs get() = TabliApp.instance.getSharedPreferences("secure", Context.MODE_PRIVATE)

    fun get(key: String): String? = prefs.getString(key, null)

    fun set(key: String, value: String) = prefs.edit().putString(key, value).commit()

    fun delete(key: String) = prefs.edit().remove(key).commit()
}
