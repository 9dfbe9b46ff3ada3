/*
 * Builds, off the UI thread, the rows of the settings list: an information section with the app
 * version and a link to the changelog, a configuration section only on non-Zebra devices, and a
 * service section that uploads diagnostic data. The click and switch lambdas attached to rows run
 * later, when the user taps them, so they fetch the current activity at that moment and not while
 * loading.
 */
package pl.selvalor.ks_aow.ui.settings.loader

import android.content.Context
import android.os.Bundle
import android.util.Log

import pl.selvalor.ks_aow.AOWApplication
import pl.selvalor.ks_aow.BuildConfig
import pl.selvalor.ks_aow.common.helper.DialogHelper
import pl.selvalor.ks_aow.common.helper.FTPHelper
import pl.selvalor.ks_aow.common.helper.PreferencesHelper
import pl.selvalor.ks_aow.common.list.FragmentListLoader
import pl.selvalor.ks_aow.pojo.NonZebraDeviceSettings
import pl.selvalor.ks_aow.ui.common.AOWActivityManager
import pl.selvalor.ks_aow.ui.common.CommonActivity
import pl.selvalor.ks_aow.ui.common.adapter.BaseRow
import pl.selvalor.ks_aow.ui.settings.adapter.ClickableValueRow
import pl.selvalor.ks_aow.ui.settings.adapter.SectionRow
import pl.selvalor.ks_aow.ui.settings.adapter.SwitchRow
import pl.selvalor.ks_aow.ui.settings.adapter.ValueRow

class SettingListLoader(context: Context, val bundle: Bundle) : FragmentListLoader<BaseRow>(context) {

    /**
     * Kept on the loader so the diagnostics row's click lambda can start an upload through it each
     * time it is tapped.
     */
    var helper = FTPHelper()

    override fun loadInBackground(): ArrayList<BaseRow> {
        val list = arrayListOf<BaseRow>()
        list.add(SectionRow("Informacje"))
        list.add(ValueRow("Wersja aplikacji", BuildConfig.VERSION_NAME))
        list.add(ClickableValueRow("Sprawdź, co nowego w Aptix", "") {
            // Resolved at click time, so the changelog opens from whichever activity is in front
            // when the row is tapped.
            val activity = AOWApplication.appInstance?.currentActivity() as CommonActivity
            AOWActivityManager().showChangelogActivity(activity)
        })

        // Section, Android ID row and camera scanning switch are added only when
        // NonZebraDeviceSettings.isNonZebra is true; otherwise the list goes straight from the
        // information section to the service section.
        if (NonZebraDeviceSettings.isNonZebra) {
            list.add(SectionRow("Konfiguracja"))
            val androidId = NonZebraDeviceSettings.androidId
            list.add(ValueRow("Android ID", androidId))

            val application = context.applicationContext
            val preference = PreferencesHelper(application)
            val scanningEnabled = preference.isCameraScanningEnabled()
            // The switch starts from the stored preference; on toggle it saves the new value,
            // records that the user has edited it, and updates row.isOn so the row reflects the
            // new state when it is rebound.
            list.add(SwitchRow("Skanowanie za pomocą aparatu", scanningEnabled) { on, row ->
                preference.setCameraScanningEnabled(on)
                preference.setCameraScanningEnabledWasEditing(true)
                row.isOn = on
                Log.d("click", "click")
            })
        }

        list.add(SectionRow("Serwis"))
        list.add(ClickableValueRow("Wyślij dane diagnostyczne", "") {
            val activity = AOWApplication.appInstance?.currentActivity() as CommonActivity
            // The progress dialog is created and shown through runOnUiThread before the upload
            // starts, so it is visible while the upload runs.
            activity.runOnUiThread {
                val dialog = DialogHelper.progressDialog("Wysyłka danych diagnostrycznych", activity)
                activity.showDialog(dialog!!)
            }

            // The progress dialog is closed once the upload finishes, whatever its result
            helper.uploadDatabase(context) {
                // Dismissal is posted to the UI thread in the same way as showing the dialog was.
                activity.runOnUiThread {
                    activity.dismissDialog()
                }
            }
        })
        return list
    }
}
