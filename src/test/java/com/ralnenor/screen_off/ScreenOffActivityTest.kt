/*
 * Robolectric tests of ScreenOffActivity's lock paths. On API 28 and up the activity relies on the
 * accessibility service; below that it uses device admin ("lock now") or a shortened screen
 * timeout. Tests that need the older paths lower Build.VERSION.SDK_INT with belowApi28. The value
 * under "lockMethod" in the shared default store picks which of those two paths the activity
 * takes.
 */
package com.ralnenor.screen_off

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.AppOpsManager
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.DialogInterface
import android.os.Build
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ralnenor.offlite.R
import com.ralnenor.screen_off.background_jobs.AccessibilityLockService
import com.ralnenor.screen_off.background_jobs.DeviceAdminDisableListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The text of the last custom toast. */
fun toastText() = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.textToast).text.toString()

/** Runs the code paths below API 28 on the SDK 35 host. */
fun belowApi28() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 27)

/** Back to the host's API, which Robolectric needs to hand an activity its result. */
fun hostApi() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)

@RunWith(RobolectricTestRunner::class)
class ScreenOffActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppComponent.getInstance(app).sharedPreferences()
    private val admin = ComponentName(app, DeviceAdminDisableListener::class.java)
    // A getter, so each read asks KeyguardManager again after the activity has acted.
    private val locked get() = app.getSystemService(KeyguardManager::class.java).isDeviceLocked
    // Also a getter. It throws SettingNotFoundException if the setting was never written, so the
    // tests that read it store a value first.
    private val timeout get() = Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT)

    // SDK_INT is a static field, so without this a lowered value would carry into the next test in
    // the same process.
    @After
    fun backToHostApi() = hostApi()

    // Returns the controller rather than the activity, so a test can pause and stop it later.
    private fun start() = Robolectric.buildActivity(ScreenOffActivity::class.java).setup()

    @Test
    fun accessibilityServiceOnLocksTheScreen() {
        // Putting another app's entry before ours checks that the colon-separated list is split
        // and searched, not matched as a whole.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "other.app/.Service:" + ComponentName(app, AccessibilityLockService::class.java).flattenToString())
        start()
        // The activity does not lock by itself. It hands the lock to the service as a start with
        // the lock action.
        val lock = shadowOf(app).nextStartedService
        assertEquals("com.ralnenor.screen_off.lock", lock.action)
        // Robolectric builds the service with that same intent and delivers it to onStartCommand.
        // startCommand(0, 1) passes flags 0 and start id 1.
        val service = Robolectric.buildService(AccessibilityLockService::class.java, lock).create().startCommand(0, 1).get()
        // A list of exactly one lock action shows that no other global action was performed.
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), shadowOf(service).globalActionsPerformed)
    }

    @Test
    fun accessibilityServiceOffToastsAndOpensItsSettings() {
        // The host API is 35 and no service is listed, so the accessibility path runs and finds
        // the service disabled.
        val activity = start().get()
        assertEquals(app.getString(R.string.accessibility_permission_desc), toastText())
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // The activity finishes at once and leaves the user on the system settings screen.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun chooserStoresLockNowAndLocksWithActiveAdmin() {
        // With no method stored, the older path shows the chooser between the two lock methods.
        belowApi28()
        // An active admin lets the "lock now" choice lock at once, without a request.
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(admin)
        val activity = start().get()
        // The labels are compared as English text, so these assertions hold only in the default
        // English locale.
        assertEquals("Lock now", activity.findViewById<TextView>(R.id.label_now).text.toString())
        assertEquals("Screen timeout", activity.findViewById<TextView>(R.id.label_timeout).text.toString())
        activity.findViewById<View>(R.id.layout_lock_now).performClick()
        // The choice is saved, so a later start goes straight to that method without the chooser.
        assertEquals("lockMethodNow", prefs.getString("lockMethod", null))
        assertTrue(locked)
    }

    @Test
    fun inactiveAdminIsRequestedAfterDisclosureThenLocksOrWarns() {
        belowApi28()
        // A stored method skips the chooser and goes straight to the admin path.
        prefs.edit().putString("lockMethod", "lockMethodNow").commit()
        val granted = start().get()
        // The disclosure dialog comes before the system's admin screen is opened.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Running the main looper's queued work lets the dismissal and whatever the button started
        // take effect.
        shadowOf(Looper.getMainLooper()).idle()
        // The dismissed dialog leaves the activity open for the admin screen's result.
        assertFalse(granted.isFinishing)
        val request = shadowOf(granted).nextStartedActivityForResult
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.action)
        // The extra names this app's receiver as the component the system is asked to make admin.
        assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN))
        // From here on the host API stays in place, so both result deliveries below run under SDK
        // 35.
        hostApi()
        // The recorded request intent is handed back as if the user had granted it.
        shadowOf(granted).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertTrue(locked)

        // A new activity stands for a second attempt, and its result is a refusal.
        val cancelled = start().get()
        shadowOf(cancelled).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(app.getString(R.string.device_admin_enable_please), toastText())
        // A refusal ends the attempt: a warning toast, then finish.
        assertTrue(cancelled.isFinishing)
    }

    @Test
    fun timeoutLockShortensTheTimeoutUntilStopped() {
        belowApi28()
        prefs.edit().putString("lockMethod", "lockMethodTimeout").commit()
        // Thirty seconds stands for the user's own timeout, which has to come back later.
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 30000)
        val controller = start()
        // Launching alone has already replaced the user's value.
        assertEquals(1000, timeout)
        assertNull(controller.get().findViewById(R.id.stubBlackScreen))
        // The old timeout is back once the activity has been paused and stopped, so leaving the
        // screen undoes the change.
        controller.pause().stop()
        assertEquals(30000, timeout)
    }

    @Test
    fun timeoutLockAsksForWriteSettingsThenAppliesOrRefuses() {
        belowApi28()
        prefs.edit().putString("lockMethod", "lockMethodTimeout").commit()
        // A value under five seconds, so the later restore shows the five-second lower bound.
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 3000)
        val appOps = app.getSystemService(AppOpsManager::class.java)
        // MODE_ERRORED makes Settings.System.canWrite return false, so the activity has to ask for
        // the permission.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        val controller = start()
        // The request comes from requestWriteSettingsPermission during launch.
        val request = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.action)
        // Request code 8 is the code under which the activity expects the permission result.
        assertEquals(8, request.requestCode)
        hostApi()
        // The permission is still denied and the result is a cancel.
        shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(app.getString(R.string.write_settings_permission_error), toastText())
        assertEquals(3000, timeout)

        // A new activity also stops at the request, because the permission is still denied when it
        // starts.
        val granted = start()
        // The permission is granted only after launch, as it would be on the settings screen, so
        // the shortened timeout can only come from the result handler.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        shadowOf(granted.get()).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(1000, timeout)
        // The restore happens when the activity that applied the short timeout is stopped.
        granted.pause().stop()
        // A timeout under five seconds comes back as five seconds.
        assertEquals(5000, timeout)
    }
}
