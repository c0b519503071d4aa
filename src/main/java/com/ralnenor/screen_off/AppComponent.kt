/*
 * Gives the whole app one SharedPreferences object. getInstance keeps a single AppComponent for
 * each application context, and sharedPreferences() returns the default store that the constructor
 * opened once. Callers may pass any Context, but only its applicationContext is kept, so an
 * Activity passed in is never held.
 */
package com.ralnenor.screen_off

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/**
 * Holds the app's one preference store: the default one, which the settings screen writes too, so
 * every screen, the widget and the app read the same values.
 */
class AppComponent private constructor(private val application: Context) {

    /**
     * Opened once for each instance. The default store is one file for the package, so every
     * AppComponent of this app reads and writes the same values.
     */
    private val preferenceStore: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(application)

    fun sharedPreferences(): SharedPreferences = preferenceStore

    companion object {
        /**
         * Compared by identity with the caller's application context. A different context replaces
         * the cached instance.
         */
        private var instance: AppComponent? = null

        /**
         * The one instance of this application. It is made again only when the application
         * context changes, which happens when the process starts anew.
         */
        fun getInstance(context: Context): AppComponent = context.applicationContext.let { app ->
            instance?.takeIf { it.application === app } ?: AppComponent(app).also { instance = it }
        }
    }
}
