// Stand-in for the material preferences library's Preference, which no registry serves: it hands
// everything on to android.preference.Preference.
package com.lb.material_preferences_library.custom_preferences

import android.content.Context
import android.util.AttributeSet

open class Preference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = android.R.attr.preferenceStyle
) : android.preference.Preference(context, attrs, defStyle)
