/*
 * Reacts to device administrator rights being removed: one resource string serves both as the
 * system's warning when removal is requested and as a long toast once removal is done, after which
 * the uninstall screen for the app's package is opened.
 */
package com.ralnenor.screen_off.background_jobs

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.ralnenor.offlite.R
import com.ralnenor.screen_off.NoticeStyles
import com.ralnenor.screen_off.ToastHelper

class DeviceAdminDisableListener : DeviceAdminReceiver() {

    override fun onDisableRequested(context: Context, intent: Intent): CharSequence {
        return context.getString(R.string.device_admin_disabled)
    }

    override fun onDisabled(context: Context, intent: Intent) {
        ToastHelper.showToast(
            context.getString(R.string.device_admin_disabled),
            NoticeStyles.AccessibilityMessage,
            context,
            Toast.LENGTH_LONG
        )
        // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity and
        // has no task to start into.
        val uninstallIntent = Intent(Intent.ACTION_DELETE, Uri.parse("package:com.ralnenor.offlite")).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(uninstallIntent)
    }
}
