/*
 * Robolectric tests of the home-screen widget. Configuring a widget stores a flat icon index under
 * "widgetId_<id>", onUpdate turns that index back into a drawable, and a tap on the widget starts
 * ScreenOffActivity.
 */
package com.ralnenor.screen_off

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.widget.ImageView
import com.ralnenor.offlite.R
import com.ralnenor.screen_off.view.ResizingGridView
import com.ralnenor.screen_off.widget.WidgetConfigurationActivity
import com.ralnenor.screen_off.widget.WidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppComponent.getInstance(app).sharedPreferences()
    private val widgets = AppWidgetManager.getInstance(app)
    /**
     * Robolectric's AppWidgetManager shadow makes a widget of this provider and layout, and
     * returns its new id.
     */
    private fun newWidget() = shadowOf(widgets).createWidget(WidgetProvider::class.java, R.layout.layout_appwidget)

    /**
     * Reads the resource id that the widget's ImageView was last set from, through the drawable's
     * shadow.
     */
    private fun iconOf(id: Int) =
        shadowOf(shadowOf(widgets).getViewFor(id).findViewById<ImageView>(R.id.imageWidget).drawable).createdFromResId

    private fun configure(id: Int) = Robolectric.buildActivity(WidgetConfigurationActivity::class.java,
        Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()

    @Test
    fun iconPickedFromTheThirdSetIsStoredAcrossBothEarlierSets() {
        val id = newWidget()
        val configuration = configure(id)
        configuration.findViewById<ResizingGridView>(R.id.gridView3).run { performItemClick(null, 1, 1) }
        // The flat index is the number of icons in the earlier grids plus the position. The first
        // two sets hold three icons each, so position 1 in the third grid stores 3 + 3 + 1 = 7.
        assertEquals(3 + 3 + 1, prefs.getInt("widgetId_$id", -1))
        // Index 7 maps back to icon_3_2, the same drawable the update test expects for 7.
        assertEquals(R.drawable.icon_3_2, iconOf(id))
        assertEquals(Activity.RESULT_OK, shadowOf(configuration).resultCode)
        // The result carries the widget id, which the system requires from a configuration
        // activity before it keeps the widget.
        assertEquals(id, shadowOf(configuration).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    }

    @Test
    fun backCancelsTheConfiguration() {
        val configuration = configure(newWidget())
        // Back gives RESULT_CANCELED, and with that result the host does not add the new widget.
        configuration.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(configuration).resultCode)
    }

    @Test
    fun updateShowsEachStoredIconAndTapsStartTheLock() {
        val first = newWidget()
        val second = newWidget()
        // Index 4 is set 2 at position 1 (3 + 1), and index 7 is set 3 at position 1, so both
        // widgets show the second icon of their set.
        prefs.edit().putInt("widgetId_$first", 4).putInt("widgetId_$second", 7).commit()
        // onUpdate is called once with both ids, so a single call has to update every id it is
        // given.
        WidgetProvider().onUpdate(app, widgets, intArrayOf(first, second))
        assertEquals(R.drawable.icon_2_2, iconOf(first))
        assertEquals(R.drawable.icon_3_2, iconOf(second))
        // Clicking the widget's root view fires the pending intent attached to it.
        shadowOf(widgets).getViewFor(first).performClick()
        assertEquals(ComponentName(app, ScreenOffActivity::class.java), shadowOf(app).nextStartedActivity.component)
    }
}
