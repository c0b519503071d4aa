/*
 * Pins a launcher shortcut through AndroidX ShortcutManagerCompat. The shortcut carries an
 * explicit ACTION_MAIN intent to the target activity.
 */
package com.ralnenor.screen_off.shortcut

import android.content.Context
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

object ShortcutCreator {

    /**
     * Asks the launcher to pin a shortcut named [name], showing the drawable [icon], that starts
     * [activity]. Each name and icon pair is a shortcut of its own.
     */
    fun createShortcut(context: Context, activity: Class<*>, icon: Int, name: String) {
        // The id joins the name and the icon id. For example, the name "Lock" with icon 5 gives
        // "shortcut_Lock_5", so pinning the same pair again reuses that id.
        val shortcut = ShortcutInfoCompat.Builder(context, "shortcut_${name}_$icon")
            .setShortLabel(name)
            .setIcon(IconCompat.createWithResource(context, icon))
            .setIntent(Intent(context, activity).setAction(Intent.ACTION_MAIN))
            .build()
        // With a null callback no confirmation comes back to the app. The launcher may still ask
        // the user or refuse.
        ShortcutManagerCompat.requestPinShortcut(context, shortcut, null)
    }
}
