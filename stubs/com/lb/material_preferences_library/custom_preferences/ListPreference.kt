// Stand-in for the material preferences library's ListPreference, which no registry serves: it
// hands everything on to android.preference.ListPreference.
package com.lb.material_preferences_library.custom_preferences

import android.content.Context
import android.util.AttributeSet

class ListPreference(context: Context, attrs: AttributeSet?) : android.preference.ListPreference(context, attrs)
