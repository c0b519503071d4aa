package com.ralnenor.screen_off.helpers

import android.content.Context
import android.content.SharedPreferences

/**
 * The language saved under "language", else the device's.
 */
fun resolveLanguage(context: Context, preferences: SharedPreferences): String =
    preferences.getString("language", null) ?: context.resources.configuration.locale.language
