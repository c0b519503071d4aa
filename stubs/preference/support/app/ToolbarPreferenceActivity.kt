// Stand-in for the preference support library's ToolbarPreferenceActivity, which no registry
// serves: a PreferenceActivity that runs AppCompat through a delegate, so it can show a Toolbar as
// its action bar, and loads the preferences that getPreferenceXml() names.
package preference.support.app

import android.os.Bundle
import android.preference.PreferenceActivity
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar

abstract class ToolbarPreferenceActivity : PreferenceActivity() {

    private val delegate by lazy { AppCompatDelegate.create(this, null) }

    abstract fun getPreferenceXml(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        delegate.installViewFactory()
        delegate.onCreate(savedInstanceState)
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(getPreferenceXml())
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        delegate.onPostCreate(savedInstanceState)
    }

    override fun setContentView(layoutResID: Int) = delegate.setContentView(layoutResID)

    fun setSupportActionBar(toolbar: Toolbar?) = delegate.setSupportActionBar(toolbar)

    fun getSupportActionBar(): ActionBar? = delegate.supportActionBar

    override fun onStart() {
        super.onStart()
        delegate.onStart()
    }

    override fun onStop() {
        super.onStop()
        delegate.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        delegate.onDestroy()
    }
}
