/*
 * Hosts ChangelogFragment in the changelog layout and sets the changelog title on the action bar.
 */
package pl.selvalor.ks_aow.ui.settings

import android.os.Bundle

import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.ui.common.CommonActivity

class ChangelogActivity : CommonActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.changelog_activity)
        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores it by itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.changelogActivity, ChangelogFragment.newInstance())
                    .commitNow()
        }
        supportActionBar?.title = getString(R.string.changelog_title)
    }
}
