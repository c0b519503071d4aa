/*
 * Sets the app locale once per process start from the language that resolveLanguage derives from
 * the shared preferences held by AppComponent.
 */
package com.ralnenor.screen_off

import android.app.Application
import com.ralnenor.screen_off.helpers.LocaleHelper
import com.ralnenor.screen_off.helpers.resolveLanguage
import java.util.Locale

class ScreenOffApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // We prepare our saved language
        val currentLanguage = resolveLanguage(this, AppComponent.getInstance(this).sharedPreferences())
        LocaleHelper.setLocale(this, Locale(currentLanguage))
    }
}
