/*
 * A preference row that lets the library bind it normally and then sets the bound view's
 * background to the divider_top_background drawable, so every rebind applies it again.
 */
package com.ralnenor.screen_off.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.ralnenor.offlite.R
import com.lb.material_preferences_library.custom_preferences.Preference

class PreferenceTopBorderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : Preference(context, attrs, defStyle) {

    override fun onBindView(view: View) {
        super.onBindView(view)
        view.setBackgroundResource(R.drawable.divider_top_background)
    }

}
