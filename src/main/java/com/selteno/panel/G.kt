/*
 * Keeps the app-wide shared objects in a companion object: onCreate sets the context, the
 * preferences manager and the web helper once per process start. Any code that reads them must run
 * after the Application has been created, which Robolectric does before each test builds an
 * activity.
 */
package com.selteno.panel

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import android.widget.Toast

import com.selteno.panel.Classes.PreferencesManager
import com.selteno.panel.Helpers.WebHelper

/**
 * The app: holds what every screen shares, made once when the app starts.
 */
class G : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        preferencesManager = PreferencesManager(this)
        webHelper = WebHelper()
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        var currentActivity: Activity? = null
        @SuppressLint("StaticFieldLeak")
        var context: Context? = null
        /**
         * Both lateinit fields throw UninitializedPropertyAccessException if they are read before
         * onCreate has run.
         */
        lateinit var preferencesManager: PreferencesManager
        lateinit var webHelper: WebHelper

        fun toast(message: String) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        fun log(message: String) {
            Log.d(BuildConfig.APPLICATION_ID, message)
        }
    }
}
