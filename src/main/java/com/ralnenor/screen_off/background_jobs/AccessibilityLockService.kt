/*
 * Runs as the app's accessibility service and turns a start intent that carries the lock action
 * into the system's lock-screen global action.
 */
package com.ralnenor.screen_off.background_jobs

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

/**
 * Locks the screen (API 28 and up) when ScreenOffActivity sends it the lock intent. It reads no
 * accessibility events.
 */
class AccessibilityLockService : AccessibilityService() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, or one with any other action, gets only the base handling, so a stray
        // start never locks.
        if (intent?.action == "com.ralnenor.screen_off.lock") {
            performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN)
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}
}
