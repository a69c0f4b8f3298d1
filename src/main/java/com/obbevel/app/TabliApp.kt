/*
 * Publishes the Application as instance in onCreate, before AppSession.start() runs, for app-wide
 * code to reach.
 */
package com.obbevel.app

import android.app.Application
import com.obbevel.app.data.AppSession

class TabliApp : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        AppSession.start()
    }

    companion object {
        lateinit var instance: TabliApp
            private set
    }
}
