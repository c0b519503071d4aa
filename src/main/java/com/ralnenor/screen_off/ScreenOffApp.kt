package com.ralnenor.screen_off

import android.app.Application
import b.b.a.b_2.f
import com.ralnenor.screen_off.helpers.resolveLanguage
import java.util.Locale

class ScreenOffApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // We prepare our saved language
        val currentLanguage = resolveLanguage(this, AppComponent.getInstance(this).sharedPreferences())
        f.c(this, Locale(currentLanguage))
    }
}
