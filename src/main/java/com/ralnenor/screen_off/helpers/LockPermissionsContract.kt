/*
 * An interface with default methods that an Activity implements to check and request what its lock
 * methods need: an enabled accessibility service and the WRITE_SETTINGS permission. Every method
 * casts this to Activity, so calling one on any other implementer throws ClassCastException.
 */
package com.ralnenor.screen_off.helpers

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * The permission checks of the lock methods. The activity that implements it calls them as its
 * own, so they run on that activity.
 */
interface LockPermissionsContract {

    /**
     * True when the system's list of enabled accessibility services holds [service] of this app.
     */
    fun isAccessibilityServiceEnabled(service: Class<*>): Boolean {
        val activity = this as Activity
        val me = ComponentName(activity, service)
        // The setting is a colon-separated list of flattened component names. It is null when no
        // service was ever enabled, and that counts as disabled.
        val enabled = Settings.Secure.getString(
                activity.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false
        // Parsed ComponentNames are compared, not strings, so the short form and the full class
        // form of a name both match. For example, "other.app/.Service:<ours>" splits into two
        // names, and only the second one can equal me.
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == me }
    }

    /**
     * Below API 23 WRITE_SETTINGS is granted at install, so it is always enabled there.
     */
    fun isWriteSettingsEnabled(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this as Activity)

    /**
     * Opens the system's write-settings screen for this app. Its result comes back with request
     * code 8.
     */
    fun requestWriteSettingsPermission() {
        val activity = this as Activity
        // The package: URI opens the permission page of this app instead of the list of all apps.
        val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + activity.packageName))
        activity.startActivityForResult(intent, 8)
    }
}
