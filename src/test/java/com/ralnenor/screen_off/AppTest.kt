/*
 * Robolectric tests of the application class. They check that onCreate applies the saved language,
 * and that the device-admin receiver warns and then opens the uninstall prompt.
 */
package com.ralnenor.screen_off

import android.content.Intent
import android.net.Uri
import com.ralnenor.offlite.R
import com.ralnenor.screen_off.background_jobs.DeviceAdminDisableListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {

    private val app = RuntimeEnvironment.getApplication() as ScreenOffApp

    @Test
    fun startAppliesTheSavedLanguage() {
        // commit writes synchronously, so the value is stored before onCreate reads it.
        AppComponent.getInstance(app).sharedPreferences().edit().putString("language", "fr").commit()
        // Called again by hand, because Robolectric ran onCreate before the test stored the
        // language.
        app.onCreate()
        assertEquals("fr", app.resources.configuration.locales[0].language)
    }

    @Test
    fun disabledAdminWarnsThenOpensTheUninstallPrompt() {
        val listener = DeviceAdminDisableListener()
        val text = app.getString(R.string.device_admin_disabled)
        // The same string serves as the warning when disabling is requested and as the toast once
        // the admin is disabled.
        assertEquals(text, listener.onDisableRequested(app, Intent()))
        listener.onDisabled(app, Intent())
        assertEquals(text, toastText())
        // The uninstall prompt is started from the receiver's context right after the toast.
        val prompt = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, prompt.action)
        assertEquals(Uri.parse("package:com.ralnenor.offlite"), prompt.data)
    }
}
