/*
 * This test asserts nothing. It loops over the launcher activities in the manifest, runs each
 * through Robolectric's full setup, and prints a report for a person to read. It passes unless an
 * activity throws.
 */
package com.ralnenor.screen_off

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Starts each launcher activity of the manifest as the launcher would and prints what a user sees:
 * the texts on the screen, a toast, and the screen or service it starts.
 * Run: mvn -B -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner::class)
class Launch {

    /**
     * Walks the view tree depth first and keeps only the non-blank texts of TextViews that are
     * shown. Buttons are TextViews, so their labels count too.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() && view.isShown }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        for (info in app.packageManager.queryIntentActivities(launcher, 0)) {
            // Reset for each activity, so a toast from an earlier launch is not printed again.
            ShadowToast.reset()
            val intent = Intent(launcher).setClassName(app, info.activityInfo.name)
            // The cast is unchecked because the class name comes from the manifest at run time.
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(info.activityInfo.name) as Class<Activity>
            // setup() drives the activity through create, start, resume and making it visible, so
            // everything it does on launch has already happened.
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            println("== ${info.loadLabel(app.packageManager)}: ${type.simpleName}")
            println("screen: " + texts(activity.window.decorView))
            ShadowToast.getLatestToast()?.let { println("toast: " + toastText()) }
            // Each call takes the oldest queued start. An activity that starts more than one
            // leaves the rest to be printed under the next activity.
            shadowOf(app).nextStartedActivity?.let { println("opens: " + (it.action ?: it.component)) }
            shadowOf(app).nextStartedService?.let { println("starts service: " + it.component?.className) }
            // True when the activity finished itself during setup, as one that only redirects
            // does.
            println("finishing: " + activity.isFinishing)
        }
    }
}
