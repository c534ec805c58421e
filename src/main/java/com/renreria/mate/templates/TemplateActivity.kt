/*
 * Hosts the template screens inside a navigation host and binds the toolbar, as action bar, to the
 * nav controller so that its title and up arrow follow the current destination. Up navigation goes
 * to the nav controller. A back press on the template manager destination is first offered to that
 * fragment, and the default back handling runs only if the fragment declines.
 */
package com.renreria.mate.templates

import android.os.Bundle
import androidx.navigation.findNavController
import androidx.navigation.ui.setupActionBarWithNavController
import com.renreria.mate.permissions.PermissionActivity
import com.renreria.mate.uicommon.activity.extensions.requestScreenOrientation

class TemplateActivity : PermissionActivity() {

    companion object {
        const val APP_PDF_BUNDLE_KEY = "appGeneratedPdf"
        const val DELETE_TEMPLATE_ACTION = "com.renreria.mate.templates.DELETE_TEMPLATE"
        const val DELETED_TEMPLATES_EXTRA = "com.renreria.mate.templates.DELETED_TEMPLATES_EXTRA"
        const val CHANGE_TEMPLATE_REQUEST = "CHANGE_TEMPLATE"
        const val CHANGE_TEMPLATE_RESULT_KEY = "TEMPLATE_ID"
        const val DEFAULT_TEMPLATE_ID = "__blank__"
    }

    /**
     * Lazy, so the lookup runs after setContentView has put the nav host into the view tree.
     * Touching it before that would fail to find the host.
     */
    private val navController by lazy {
        findNavController(R.id.templatesNavHost)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_template)

        setSupportActionBar(findViewById(R.id.toolbar))
        requestScreenOrientation()

        setupActionBarWithNavController(navController)
    }

    override fun onBackPressed() {
        // Only on the templateActivityFragment destination, the first child fragment of the
        // primary navigation fragment is asked. If that child is a TemplateManagerFragment and it
        // reports the press as handled, default back is skipped. Any missing link, or another
        // fragment type, gives false.
        val handledByFragment = if (findNavController(R.id.templatesNavHost).currentDestination?.id == R.id.templateActivityFragment) {
            supportFragmentManager.primaryNavigationFragment?.childFragmentManager?.fragments?.firstOrNull()?.let {
                if (it is TemplateManagerFragment) {
                    it.isBackPressHandled()
                } else false
            } ?: false
        } else {
            false
        }
        if (!handledByFragment) {
            super.onBackPressed()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        return navController.navigateUp()
    }
}
