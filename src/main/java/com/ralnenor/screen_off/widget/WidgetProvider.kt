/*
 * Redraws placed widgets whenever the system asks for an update. It rebuilds the same three icon
 * resource arrays that the configuration screen uses. For each widget id it reads the combined
 * icon index stored under widgetId_ plus that id, picks the matching icon, and wires both the
 * layout and the image to open ScreenOffActivity. A widget with no stored index gets 0, the first
 * icon of set 1.
 */
package com.ralnenor.screen_off.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.ralnenor.offlite.R
import com.ralnenor.screen_off.AppComponent
import com.ralnenor.screen_off.ScreenOffActivity

class WidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val iconSet1 = context.resources.obtainTypedArray(R.array.array_icon_set1)
        val resources1 = IntArray(iconSet1.length())
        for (i in resources1.indices) {
            resources1[i] = iconSet1.getResourceId(i, -1)
        }
        iconSet1.recycle()
        val iconSet2 = context.resources.obtainTypedArray(R.array.array_icon_set2)
        val resources2 = IntArray(iconSet2.length())
        for (i in resources2.indices) {
            resources2[i] = iconSet2.getResourceId(i, -1)
        }
        iconSet2.recycle()
        val iconSet4 = context.resources.obtainTypedArray(R.array.array_icon_set4)
        val resources4 = IntArray(iconSet4.length())
        for (i in resources4.indices) {
            resources4[i] = iconSet4.getResourceId(i, -1)
        }
        iconSet4.recycle()

        for (appWidgetId in appWidgetIds) {
            val remoteViews = RemoteViews("com.ralnenor.offlite", R.layout.layout_appwidget)
            val preferences = AppComponent.getInstance(context.applicationContext).sharedPreferences()
            // This is the key WidgetConfigurationActivity writes, so the redraw and the
            // configuration screen agree on the index.
            val iconIndex = preferences.getInt("widgetId_$appWidgetId", 0)
            // The stored index runs across the three icon sets one after another
            remoteViews.setImageViewResource(
                R.id.imageWidget,
                if (iconIndex < resources1.size) resources1[iconIndex]
                else if (iconIndex < resources1.size + resources2.size) resources2[iconIndex - resources1.size]
                else resources4[iconIndex - resources2.size - resources1.size]
            )
            val appWidgetPendingIntent = PendingIntent.getActivity(
                context,
                4,
                Intent(
                    context,
                    ScreenOffActivity::class.java
                ).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    addCategory(Intent.CATEGORY_LAUNCHER)
                }, 0
            )
            remoteViews.setOnClickPendingIntent(R.id.layoutWidget, appWidgetPendingIntent)
            remoteViews.setOnClickPendingIntent(R.id.imageWidget, appWidgetPendingIntent)
            // A new RemoteViews is built for each id inside the loop, so one widget's icon never
            // carries over to the next.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
        }
    }
}
