/*
 * Shows the changelog as HTML in a WebView. When the view is created, ChangelogFileParser reads
 * the file named by a string resource, using the test-device flag. The result is turned into HTML
 * and loaded straight into the WebView.
 */
package pl.selvalor.ks_aow.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.common.helper.ChangelogFileParser
import pl.selvalor.ks_aow.pojo.NonZebraDeviceSettings
import pl.selvalor.ks_aow.ui.common.CommonFragment

class ChangelogFragment : CommonFragment() {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.changelog_fragment, container, false)
        // Registers this fragment for options-menu callbacks from its activity.
        setHasOptionsMenu(true)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The flag is read again on each view creation, so a change shows up the next time the
        // view is built.
        val activeTestDevice = NonZebraDeviceSettings.isActiveTestDevice
        val changelog = ChangelogFileParser()
                .parseChangelogTextFile(getString(R.string.changelog_file_name), activeTestDevice)
        val htmlText = changelog.toHtml()
        // Writes the whole generated HTML to standard output, which goes to logcat on Android.
        println(htmlText)
        // The HTML is passed as it is, in UTF-8, rather than loaded from a URL; loadData would read
        // it as a percent-encoded URL.
        view.findViewById<WebView>(R.id.changelogWebView).loadDataWithBaseURL(null, htmlText, "text/html", "UTF-8", null)
    }


    companion object {
        /**
         * Takes no arguments, so the fragment needs nothing in its Bundle.
         */
        fun newInstance() = ChangelogFragment()
    }
}
