package pl.selvalor.ks_aow.ui.settings

import android.os.Bundle

import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.ui.common.CommonActivity

/**
 * Hosts SettingsFragment in the container of settings_activity and sets the action bar title.
 */
class SettingsActivity : CommonActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, SettingsFragment.newInstance())
                    .commitNow()
        }
        supportActionBar?.title = getString(R.string.btn_settings)
    }
}
