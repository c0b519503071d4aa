/*
 * Runs when the user places a home-screen widget and lets them pick its icon from three grids,
 * each filled from its own icon resource array. onCreate marks the result cancelled, reads the
 * widget id, then builds the toolbar and grids. A tap in any grid stores a combined icon index
 * under a per-widget preference key, pushes the chosen icon and a click action that opens
 * ScreenOffActivity to the widget, and returns RESULT_OK with the id before closing.
 * WidgetProvider later reads the same key to redraw the icon.
 */
package com.ralnenor.screen_off.widget

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.RemoteViews
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.ralnenor.offlite.R
import com.ralnenor.screen_off.AppComponent
import com.ralnenor.screen_off.IconAdapter
import com.ralnenor.screen_off.ScreenOffActivity
import com.ralnenor.screen_off.view.ResizingGridView
import java.util.HashMap

class WidgetConfigurationActivity : AppCompatActivity() {

    /**
     * Stays 0 when the launching intent has no extras, because readWidgetId assigns it only when
     * extras exist.
     */
    private var appWidgetId = 0
    /**
     * Created lazily by findViewCached, which fills it with each id's looked-up view so repeated
     * lookups skip findViewById.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Computed on each read; setupGrids reads it once, and all three tap handlers share that one
     * value.
     */
    private val launchPendingIntent: PendingIntent
        get() {
            val launchIntent = Intent(this, ScreenOffActivity::class.java)
            launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            return PendingIntent.getActivity(this, 3, launchIntent, 0)
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The result is set to cancelled first, so leaving before a pick makes the host discard
        // the new widget; only a grid tap replaces it with RESULT_OK.
        setResult(Activity.RESULT_CANCELED)
        setContentView(R.layout.activity_appwidget_configuration)

        readWidgetId()
        setupToolbar()
        setupGrids()
    }

    private fun readWidgetId() {
        val extras = this.intent.extras
        if (extras != null) {
            appWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )

            // finish does not end onCreate, so the toolbar and grids are still built after this.
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish()
            }
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewCached(R.id.toolbar_view) as Toolbar)
        if (supportActionBar != null) {
            // The action bar title is cleared so that the toolbar_title text view, set next, is
            // the only title shown.
            supportActionBar!!.setTitle(null)
        }
        (findViewCached(R.id.toolbar_title) as AppCompatTextView).setText(R.string.widget_label)
        (findViewCached(R.id.toolbar_view) as Toolbar).setNavigationIcon(R.drawable.widget_icon)
    }

    @SuppressLint("ApplySharedPref")
    private fun setupGrids() {
        val prefs = AppComponent.getInstance(applicationContext).sharedPreferences()
        val remoteViews = RemoteViews("com.ralnenor.offlite", R.layout.layout_appwidget)
        val appWidgetManager = AppWidgetManager.getInstance(this)
        val appWidgetPendingIntent = launchPendingIntent
        // Each array is copied into plain resource ids and recycled at once; getResourceId gives
        // -1 for an entry that is not a resource reference.
        val iconSet1 = this.resources.obtainTypedArray(R.array.array_icon_set1)
        val resources1 = IntArray(iconSet1.length())
        for (i in resources1.indices) {
            resources1[i] = iconSet1.getResourceId(i, -1)
        }
        iconSet1.recycle()
        val iconSet2 = this.resources.obtainTypedArray(R.array.array_icon_set2)
        val resources2 = IntArray(iconSet2.length())
        for (i in resources2.indices) {
            resources2[i] = iconSet2.getResourceId(i, -1)
        }
        iconSet2.recycle()
        val iconSet4 = this.resources.obtainTypedArray(R.array.array_icon_set4)
        val resources4 = IntArray(iconSet4.length())
        for (i in resources4.indices) {
            resources4[i] = iconSet4.getResourceId(i, -1)
        }
        iconSet4.recycle()
        (findViewCached(R.id.gridView) as ResizingGridView).adapter = IconAdapter(this, resources1)
        (findViewCached(R.id.gridView) as ResizingGridView).onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                remoteViews.setImageViewResource(R.id.imageWidget, resources1[position])
                // First-grid indexes are the position itself, so the third icon stores 2; commit
                // writes synchronously, so the value is saved before finish.
                prefs.edit().putInt("widgetId_$appWidgetId", position).commit()
                remoteViews.setOnClickPendingIntent(R.id.layoutWidget, appWidgetPendingIntent)
                remoteViews.setOnClickPendingIntent(R.id.imageWidget, appWidgetPendingIntent)
                // This sends the image and both click targets set above to the widget in one call.
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
                val resultValue = Intent()
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // The host reads the widget id from the result extras to accept the placement.
                setResult(Activity.RESULT_OK, resultValue)
                finish()
            }
        (findViewCached(R.id.gridView2) as ResizingGridView).adapter = IconAdapter(this, resources2)
        (findViewCached(R.id.gridView2) as ResizingGridView).onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                remoteViews.setImageViewResource(R.id.imageWidget, resources2[position])
                // Second-grid indexes continue after set 1: with 8 icons in set 1, position 3 here
                // stores 11.
                prefs.edit().putInt("widgetId_$appWidgetId", resources1.size + position).commit()
                remoteViews.setOnClickPendingIntent(R.id.layoutWidget, appWidgetPendingIntent)
                remoteViews.setOnClickPendingIntent(R.id.imageWidget, appWidgetPendingIntent)
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
                val resultValue = Intent()
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                setResult(Activity.RESULT_OK, resultValue)
                finish()
            }
        (findViewCached(R.id.gridView3) as ResizingGridView).adapter = IconAdapter(this, resources4)
        (findViewCached(R.id.gridView3) as ResizingGridView).onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                remoteViews.setImageViewResource(R.id.imageWidget, resources4[position])
                // Third-grid indexes follow both earlier sets: with 8 and 6 icons, position 2
                // stores 16, which WidgetProvider maps back to resources4[2].
                prefs.edit()
                    .putInt("widgetId_$appWidgetId", resources1.size + resources2.size + position)
                    .commit()
                remoteViews.setOnClickPendingIntent(R.id.layoutWidget, appWidgetPendingIntent)
                remoteViews.setOnClickPendingIntent(R.id.imageWidget, appWidgetPendingIntent)
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
                val resultValue = Intent()
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                setResult(Activity.RESULT_OK, resultValue)
                finish()
            }
    }

    /**
     * Looks each id up once and remembers the view; a view that was not found is stored as null,
     * which reads the same as a missing entry, so it is looked up again on the next call.
     */
    fun findViewCached(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    override fun onBackPressed() {
        // Back counts as abandoning setup, so the result stays cancelled and the host drops the
        // widget.
        setResult(Activity.RESULT_CANCELED)
        finish()
    }
}
