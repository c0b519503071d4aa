/*
 * Robolectric tests of SettingsActivity's preferences: the lock-method list, the pin-shortcut
 * dialog, uninstall and the store link. The tests call the preference listeners directly instead
 * of tapping views. The shortcut tests check what actually reached Android's ShortcutManager.
 */
package com.ralnenor.screen_off

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.preference.Preference
import android.widget.EditText
import android.widget.GridView
import com.lb.material_preferences_library.custom_preferences.ListPreference
import com.ralnenor.offlite.R
import com.ralnenor.screen_off.background_jobs.DeviceAdminDisableListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppComponent.getInstance(app).sharedPreferences()

    @After
    fun backToHostApi() = hostApi()

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /**
     * Calls the preference's click listener directly. A missing key or listener throws
     * NullPointerException, which fails the test.
     */
    private fun SettingsActivity.tap(key: String) = findPreference(key).let {
        it.onPreferenceClickListener.onPreferenceClick(it)
    }

    @Test
    fun lockMethodPreferenceShowsAndStoresTheLockMethod() {
        belowApi28()
        prefs.edit().putString("lockMethod", "lockMethodNow").commit()
        // The preference key differs from the stored key "lockMethod". The activity reads one into
        // the other.
        val preference = open().findPreference("listPreferenceLockmethod") as ListPreference
        assertEquals("lockMethodNow", preference.value)
        // Returning true lets the list keep the new value. By then the listener has already
        // written the value under "lockMethod".
        assertTrue(preference.onPreferenceChangeListener.onPreferenceChange(preference, "lockMethodTimeout"))
        assertEquals("lockMethodTimeout", prefs.getString("lockMethod", null))
    }

    private fun pinShortcut(name: String): android.content.pm.ShortcutInfo {
        open().tap("preferenceShortcut")
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.input_dialogShortcut_shortcutName).setText(name)
        // Position 1 in this grid is the icon the next test expects, icon_3_2. A null view is
        // enough to fire the grid's item click listener.
        dialog.findViewById<GridView>(R.id.gridViewFab4).run { performItemClick(null, 1, 1) }
        // Picking an icon both pins the shortcut and closes the dialog.
        assertFalse(dialog.isShowing)
        // single() fails if no shortcut, or more than one, was pinned.
        return app.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single()
    }

    @Test
    fun shortcutIsPinnedWithTheNameAndIcon() {
        val shortcut = pinShortcut("  Lock ")
        // The spaces around the typed name are trimmed before it becomes the label.
        assertEquals("Lock", shortcut.shortLabel)
        assertEquals(ComponentName(app, ScreenOffActivity::class.java), shortcut.intent!!.component)
        // ShortcutInfo's getIcon is hidden, so it is called by reflection.
        val icon = ReflectionHelpers.callInstanceMethod<Icon>(shortcut, "getIcon")
        assertEquals(R.drawable.icon_3_2, icon.resId)
    }

    @Test
    fun blankShortcutNameFallsBackToTheAppName() {
        // A name that is blank once trimmed gives the app name as the label.
        assertEquals(app.getString(R.string.app_name), pinShortcut(" ").shortLabel)
    }

    @Test
    fun uninstallRemovesAnActiveAdminElseOpensTheUninstallPrompt() {
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        val admin = ComponentName(app, DeviceAdminDisableListener::class.java)
        // On the first tap an active admin is only removed and the screen stays open, because
        // Android will not uninstall an app whose device admin is active.
        shadowOf(dpm).setActiveAdmin(admin)
        val settings = open()
        settings.tap("preferenceUninstall")
        assertFalse(dpm.isAdminActive(admin))
        assertFalse(settings.isFinishing)
        // On the second tap no admin is left, so the system's uninstall prompt opens for this
        // package and the screen closes.
        settings.tap("preferenceUninstall")
        val prompt = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, prompt.action)
        assertEquals(Uri.parse("package:com.ralnenor.offlite"), prompt.data)
        assertTrue(settings.isFinishing)
    }

    @Test
    fun upgradeOpensTheStorePage() {
        open().tap("preferenceUpgradePro")
        val page = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        // Only the id query parameter is checked, so the scheme and host of the store URI are not
        // pinned down.
        assertEquals("com.ralnenor.off", page.data!!.getQueryParameter("id"))
    }
}
