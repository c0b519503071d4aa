package com.ralnenor.screen_off

import com.ralnenor.offlite.R

/**
 * The view ids WidgetConfigurationActivity looks up through findViewCached.
 */
object LockViewIds {
    const val toolbar_view = R.id.toolbar_view
    const val toolbar_title = R.id.toolbar_title
    const val gridView = R.id.gridView
    const val gridView2 = R.id.gridView2
    const val gridView3 = R.id.gridView3
}
