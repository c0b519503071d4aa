/*
 * Switches the app's language at run time. It sets the JVM default locale and rewrites the
 * application's resource configuration.
 */
package com.ralnenor.screen_off.helpers

import android.app.Application
import android.content.res.Configuration
import java.util.Locale

object LocaleHelper {
    /**
     * Applies [locale] to the whole application, as its default and in its resources'
     * configuration.
     */
    fun setLocale(application: Application, locale: Locale) {
        Locale.setDefault(locale)
        val resources = application.resources
        // Copies the current configuration, so only the locale changes and every other field stays
        // as it was.
        val configuration = Configuration(resources.configuration).apply { setLocale(locale) }
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
