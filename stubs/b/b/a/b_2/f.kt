// Stand-in for an outside locale helper, which no registry serves: c applies a locale to the whole
// application, as its default and in its resources' configuration.
package b.b.a.b_2

import android.app.Application
import android.content.res.Configuration
import java.util.Locale

object f {
    fun c(application: Application, locale: Locale) {
        Locale.setDefault(locale)
        val resources = application.resources
        val configuration = Configuration(resources.configuration).apply { setLocale(locale) }
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
