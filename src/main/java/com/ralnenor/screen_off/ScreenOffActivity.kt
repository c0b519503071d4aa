/*
 * Locks the device, choosing among three routes: on API 28 and up it asks an accessibility service
 * to lock; below that it uses the lock method saved in shared preferences, showing a chooser when
 * none is saved. The admin route calls DevicePolicyManager.lockNow, leading through a disclosure
 * dialog and the add-admin screen when rights are missing. The timeout route shortens the system
 * screen-off timeout to one second behind a black screen, and onStop puts the old value back.
 * Permission screens return through onActivityResult, and awaitingPermission stops onStop and the
 * dialog from finishing the activity while one is open.
 */
package com.ralnenor.screen_off

import android.annotation.SuppressLint
import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.LinearLayout
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import com.ralnenor.offlite.R
import com.ralnenor.screen_off.ToastHelper.showToast
import com.ralnenor.screen_off.background_jobs.AccessibilityLockService
import com.ralnenor.screen_off.background_jobs.DeviceAdminDisableListener
import com.ralnenor.screen_off.helpers.LockPermissionsContract

/**
 * The preference edits below call commit(), which writes synchronously before the lock step runs;
 * this suppresses the lint check that prefers apply().
 */
@SuppressLint("ApplySharedPref")
class ScreenOffActivity : AppCompatActivity(), LockPermissionsContract {

    private lateinit var sharedPreferences : SharedPreferences
    /**
     * Set while a permission or admin screen opened here is in front; onStop and the dialog's
     * dismiss listener skip finish() while it holds, and onActivityResult clears it.
     */
    private var awaitingPermission : Boolean = false
    private val timeoutSeconds = 1
    /**
     * Screen-off timeout in milliseconds saved before shortening it; -1 means nothing was saved,
     * so restoreScreenOffTimeout leaves the setting alone.
     */
    private var originalTimeout: Int = -1

    @RequiresApi(Build.VERSION_CODES.P)
    private fun lockWithAccessibility() {
        val accessibilityServiceClass = AccessibilityLockService::class.java
        if (isAccessibilityServiceEnabled(accessibilityServiceClass)) {
            val lockIntent = Intent(this, accessibilityServiceClass).also {
                it.action = "com.ralnenor.screen_off.lock"
            }
            startService(lockIntent)
        } else {
            val message = getString(R.string.accessibility_permission_desc)
            showToast(message, NoticeStyles.AccessibilityMessage, applicationContext, Toast.LENGTH_LONG)
            Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).also { intent ->
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
        }
        // Runs on both branches, so the activity ends whether the lock request was sent or the
        // user was sent to settings.
        finish()
    }

    /**
     * A null argument makes it fetch the DevicePolicyManager itself, as onActivityResult does
     * after admin is granted.
     */
    private fun lockWithDevicePolicy(devicePolicyManager: DevicePolicyManager?) {
        val dpm = devicePolicyManager ?: applicationContext.getSystemService(
                Context.DEVICE_POLICY_SERVICE
        ) as DevicePolicyManager
        dpm.lockNow()
        finish()
    }

    private fun lockWithAdmin() {
        val dpm = applicationContext.getSystemService(
                Context.DEVICE_POLICY_SERVICE
        ) as DevicePolicyManager
        val me = ComponentName(applicationContext, DeviceAdminDisableListener::class.java)
        if (dpm.isAdminActive(me)) {
            // lockNow throws SecurityException without the needed admin rights; the disclosure
            // dialog then asks for admin again.
            try {
                lockWithDevicePolicy(dpm)
            } catch (se: SecurityException) {
                se.printStackTrace()
                showDeviceAdminDialog(me)
            }
        } else {
            showDeviceAdminDialog(me)
        }
    }

    /**
     * Example: a stored 30000 ms is kept in originalTimeout and replaced by 1 * 1000 = 1000 ms, so
     * the system turns the display off about a second later; 15000 is the fallback when no value
     * is stored.
     */
    private fun applyScreenOffTimeout() {
        // Store current timeout
        originalTimeout = Settings.System.getInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 15000)
        // Set new timeout
        Settings.System.putInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, timeoutSeconds * 1000)
        // Show black screen
        showBlackScreen()
    }

    private fun startTimeoutLock() {
        if (isWriteSettingsEnabled()) {
            applyScreenOffTimeout()
        } else {
            // Below API 23 this path has no permission request, so the activity ends without
            // locking.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                awaitingPermission = true
                // The flag is set first so the onStop fired while the settings screen is on top
                // does not finish the activity; the code-8 branch of onActivityResult rechecks the
                // permission.
                this.requestWriteSettingsPermission()
            } else {
                finish()
            }
        }
    }

    private fun showDeviceAdminDialog(admin: ComponentName) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.device_admin_disclosure_title)
        builder.setCancelable(true)
        builder.setMessage(R.string.device_admin_disclosure)
        builder.setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
        })
        // OK sets awaitingPermission before the dialog dismisses itself, so the dismiss listener
        // sees it and keeps the activity open for the add-admin screen.
        builder.setPositiveButton(R.string.ok,DialogInterface.OnClickListener {
            dialog, whichButton ->
            awaitingPermission = true
            val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
                putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin)
                putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.permission_description))
            }
            // Request code 1 is matched in onActivityResult.
            startActivityForResult(intent, 1)
        })
        //  On dismissed dialog do finish() on ScreenOffActivity, unless OK opened the admin screen
        builder.setOnDismissListener {
            if (!awaitingPermission) finish()
        }
        val dialog = builder.create()
        // and show dialog
        dialog.show()
    }

    private fun restoreScreenOffTimeout() {
        // Example: originalTimeout 3000 restores 5000, while 60000 restores 60000.
        if (originalTimeout != -1 && isWriteSettingsEnabled()) {
            // Never restore a timeout shorter than five seconds
            val timeout = when {
                originalTimeout < 5000 -> 5000
                else -> originalTimeout
            }
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, timeout)
        }
    }

    private fun showBlackScreen() {
        // Full-window layout lets the inflated black view cover the display.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        findViewById<ViewStub>(R.id.stubBlackScreen).inflate()
        // The ?. calls tolerate either view being absent, since the chooser may or may not have
        // been inflated.
        findViewById<ViewStub>(R.id.stubLockMethods)?.visibility = View.INVISIBLE
        findViewById<LinearLayout>(R.id.layout_lock_method)?.visibility = View.INVISIBLE
    }

    private fun showLockMethodChooser() {
        // Each choice stores its method, so later launches below API 28 skip the chooser and go
        // straight to that path.
        val layoutMethod = findViewById<ViewStub>(R.id.stubLockMethods).inflate() as LinearLayout
        // Handle lock now action
        layoutMethod.findViewById<LinearLayout>(R.id.layout_lock_now).setOnClickListener {
            sharedPreferences.edit().putString("lockMethod", "lockMethodNow").commit()
            findViewById<LinearLayout>(R.id.layout_lock_method).visibility = View.INVISIBLE
            lockWithAdmin()
        }
        // Handle lock timeout action
        layoutMethod.findViewById<LinearLayout>(R.id.layout_lock_timeout).setOnClickListener {
            sharedPreferences.edit().putString("lockMethod", "lockMethodTimeout").commit()
            findViewById<LinearLayout>(R.id.layout_lock_method).visibility = View.INVISIBLE
            startTimeoutLock()
        }
        // Setting locale on labels
        layoutMethod.findViewById<AppCompatTextView>(R.id.label_now).text = getText(R.string.lock_method_now)
        layoutMethod.findViewById<AppCompatTextView>(R.id.label_timeout).text = getText(R.string.lock_method_timeout)
    }

    private fun applyLockMethod() {
        // On API >= 28, we always use accessibility
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lockWithAccessibility()
        } else {
            val lockMethod = sharedPreferences.getString("lockMethod", "lockMethodUnknown")
            // Comparisons ignore case; lockMethodUnknown is the default when nothing has been
            // saved yet.
            if (lockMethod.equals("lockMethodUnknown", true)) {
                // We display the available lock methods to choose from
                showLockMethodChooser()
            } else if (lockMethod.equals("lockMethodNow", true)) {
                lockWithAdmin()
            } else if (lockMethod.equals("lockMethodTimeout", true)) {
                startTimeoutLock()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1 -> {
                awaitingPermission = false
                when (resultCode) {
                    Activity.RESULT_CANCELED -> {
                        val message = getString(R.string.device_admin_enable_please)
                        showToast(message, NoticeStyles.DeviceAdminMessage, applicationContext, Toast.LENGTH_LONG)
                    }
                    else -> {
                        // Any result other than RESULT_CANCELED locks at once; the return skips
                        // the finish() below because lockWithDevicePolicy already finishes.
                        lockWithDevicePolicy(null)
                        return
                    }
                }
                finish()
            }
            // Handled as the return from the write-settings screen: granted permission continues
            // to the timeout lock, otherwise an error toast is shown and the activity ends.
            8 -> {
                awaitingPermission = false
                if (this.isWriteSettingsEnabled()) {
                    applyScreenOffTimeout()
                    return
                } else {
                    val message = getString(R.string.write_settings_permission_error)
                    showToast(message, NoticeStyles.DeviceAdminMessage, this, Toast.LENGTH_LONG)
                }
                finish()
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lock to portrait, except on API 26
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setContentView(R.layout.activity_screen_off)
        // Set or get lock mode (accessibility/admin/timeout)
        sharedPreferences = AppComponent.getInstance(applicationContext).sharedPreferences()
        applyLockMethod()
    }

    override fun onStart() {
        super.onStart()
        setVisible(true)
    }

    override fun onStop() {
        // We always restore original screen timeout
        restoreScreenOffTimeout()
        super.onStop()
        // Finish when no longer visible, unless waiting for a permission screen
        if (!this.isFinishing && !awaitingPermission) {
            finish()
        }
    }

}
