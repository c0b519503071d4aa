/*
 * Builds the settings screen on top of a toolbar preference activity: onCreate sets up the
 * toolbar, copies three icon arrays from resources into int arrays, and attaches click or change
 * listeners to preferences looked up by key. The icon arrays must be loaded before the shortcut
 * dialog opens, because each dialog grid reads them by the tapped position to pick the shortcut
 * icon. The lock-method choice is mirrored into the app's shared preferences under "lockMethod",
 * and only below Android P. The other preferences open a store page, open the uninstall prompt, or
 * drop device-admin rights.
 */
package com.ralnenor.screen_off

import android.annotation.SuppressLint
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.Preference
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.ralnenor.offlite.R
import com.ralnenor.screen_off.background_jobs.DeviceAdminDisableListener
import com.ralnenor.screen_off.shortcut.ShortcutCreator
import com.ralnenor.screen_off.view.PreferenceTopBorderView
import com.lb.material_preferences_library.custom_preferences.ListPreference
import preference.support.app.ToolbarPreferenceActivity

@SuppressLint("ApplySharedPref")
class SettingsActivity : ToolbarPreferenceActivity() {

    /**
     * Drawable resource ids for the dialog grids, filled by loadIconSets during onCreate; they are
     * lateinit, so reading one before that throws.
     */
    private lateinit var iconSet1: IntArray
    private lateinit var iconSet2: IntArray
    private lateinit var iconSet3: IntArray

    /**
     * Preference hierarchy the base activity inflates.
     */
    override fun getPreferenceXml(): Int = R.xml.preferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_off_settings)

        setupToolbar()
        // Must run before any shortcut dialog opens, since the grid adapters and click handlers
        // read these arrays.
        loadIconSets()
        setupShortcutPreference()
        setupUpgradePreference()
        setupUninstallPreference()
        // The lock-method preference is only bound on API levels below P; on newer releases this
        // code gives it no listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) setupLockMethodPreference()
    }

    private fun setupLockMethodPreference() =
        (findPreference("listPreferenceLockmethod") as ListPreference).let {
            AppComponent.getInstance(applicationContext)
                .sharedPreferences().run {
                    // "lockMethodUnknown" means nothing has been saved yet, and then the
                    // ListPreference keeps its current value; any other saved option, compared
                    // ignoring case, becomes the selected value.
                    val lockMethodOption = getString("lockMethod", "lockMethodUnknown")
                    if (!lockMethodOption.equals("lockMethodUnknown", true))
                        it.value = lockMethodOption
                    // The listener gets the same SharedPreferences, so later choices are copied to
                    // the "lockMethod" key.
                    it.onPreferenceChangeListener = LockMethodChangeListener(this)
                }
        }

    private fun setupShortcutPreference() =
        (findPreference("preferenceShortcut") as com.lb.material_preferences_library.custom_preferences.Preference)
            .setOnPreferenceClickListener {
                openShortcutDialog()
                true
            }

    private fun setupToolbar() {
        val toolbarView = findViewById<Toolbar>(R.id.toolbar_view)
        val toolbarTitle = findViewById<AppCompatTextView>(R.id.toolbar_title)
        setSupportActionBar(toolbarView)
        // Clears the action bar title so only the custom title view shows the settings text.
        getSupportActionBar()?.setTitle(null)
        toolbarTitle.setText(R.string.settings_title)
        toolbarView.setNavigationIcon(R.drawable.settings)
    }

    private fun setupUninstallPreference() =
        (findPreference("preferenceUninstall") as PreferenceTopBorderView)
            .setOnPreferenceClickListener {
                // While the admin receiver is active, a tap only removes admin rights and stays on
                // this screen; the next tap, with no active admin, opens the system uninstall
                // prompt for the package and closes this activity. Android does not let an active
                // device admin be uninstalled, so deactivation comes first.
                ComponentName(this, DeviceAdminDisableListener::class.java).also {
                    (getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager).run {
                        if (isAdminActive(it)) {
                            removeActiveAdmin(it)
                        } else {
                            startActivity(
                                Intent(
                                    Intent.ACTION_DELETE,
                                    Uri.parse("package:com.ralnenor.offlite")
                                )
                            )
                            finish()
                        }
                    }
                }
                true
            }

    private fun setupUpgradePreference() =
        (findPreference("preferenceUpgradePro") as com.lb.material_preferences_library.custom_preferences.Preference)
            .setOnPreferenceClickListener {
                // Opens a store listing in whatever app handles the view intent.
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.ralnenor.off")
                    )
                )
                true
            }

    /**
     * Inflates the icon chooser, gives each visible grid an adapter over one icon set, and turns a
     * tap into a home-screen shortcut that launches ScreenOffActivity.
     */
    private fun openShortcutDialog() = (LayoutInflater.from(this)
        .inflate(R.layout.dialog_choose_shortcut_icon, null) as ScrollView).let {

            val titleView = it.findViewById<AppCompatEditText>(R.id.input_dialogShortcut_shortcutName)
            // Created before the listeners are attached so each one can dismiss it after the
            // shortcut is made.
            val alertDialog = AlertDialog.Builder(this).apply {
                setTitle(R.string.choose_icon)
                setCancelable(true)
                setView(it)
            }.create()

            val gridDesign1: GridView = it.findViewById(R.id.gridViewFab1)
            gridDesign1.adapter = IconAdapter(this, iconSet1)
            gridDesign1.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // A blank or whitespace-only name falls back to the app name; for example, "
                    // Lock " becomes "Lock".
                    val nameText = titleView.text.toString().trim()
                    val name = if (TextUtils.isEmpty(nameText))
                        getString(R.string.app_name) else nameText
                    // position indexes the same array the adapter displays, so tapping item 2 uses
                    // iconSet1[2].
                    ShortcutCreator.createShortcut(
                        applicationContext, ScreenOffActivity::class.java,
                        iconSet1[position], name
                    )
                    alertDialog.dismiss()
                }
            }

            val gridDesign2: GridView = it.findViewById(R.id.gridViewFab2)
            gridDesign2.adapter = IconAdapter(this, iconSet2)
            gridDesign2.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    val nameText = titleView.text.toString().trim()
                    val name = if (TextUtils.isEmpty(nameText))
                        getString(R.string.app_name) else nameText
                    ShortcutCreator.createShortcut(
                        applicationContext, ScreenOffActivity::class.java,
                        iconSet2[position], name
                    )
                    alertDialog.dismiss()
                }
            }

            // The third icon card is not shown
            it.findViewById<LinearLayout>(R.id.card3).visibility = View.GONE

            // This fourth grid shows iconSet3, which loadIconSets reads from array_icon_set4.
            val gridDesign4: GridView = it.findViewById(R.id.gridViewFab4)
            gridDesign4.adapter = IconAdapter(this, iconSet3)
            gridDesign4.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    val nameText = titleView.text.toString().trim()
                    val name = if (TextUtils.isEmpty(nameText))
                        getString(R.string.app_name) else nameText
                    ShortcutCreator.createShortcut(
                        applicationContext, ScreenOffActivity::class.java,
                        iconSet3[position], name
                    )
                    alertDialog.dismiss()
                }
            }

            alertDialog.show()
        }

    /**
     * Copies each typed array into a plain IntArray; an entry that is not a resource reference
     * becomes -1.
     */
    private fun loadIconSets() {
        resources.obtainTypedArray(R.array.array_icon_set1).run {
            iconSet1 = IntArray(length())
            for (i in iconSet1.indices)
                iconSet1[i] = getResourceId(i, -1)
            // Recycled once copied, after which the typed array must not be read.
            recycle()
        }
        resources.obtainTypedArray(R.array.array_icon_set2).run {
            iconSet2 = IntArray(length())
            for (i in iconSet2.indices)
                iconSet2[i] = getResourceId(i, -1)
            recycle()
        }
        resources.obtainTypedArray(R.array.array_icon_set4).run {
            iconSet3 = IntArray(length())
            for (i in iconSet3.indices)
                iconSet3[i] = getResourceId(i, -1)
            recycle()
        }
    }

    /**
     * Writes the chosen lock method into the shared preferences given at construction. commit
     * writes synchronously and its result is ignored, and returning true lets the ListPreference
     * store the value under its own key as well.
     */
    private class LockMethodChangeListener(
        private val preferences: SharedPreferences
    ) : Preference.OnPreferenceChangeListener {

        // The new value is always accepted
        override fun onPreferenceChange(preference: Preference?, newValue: Any?) =
            preferences.edit().putString("lockMethod", newValue as String).commit()
                .let { true }
    }
}
