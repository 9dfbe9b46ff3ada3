/*
 * Hosts the item-verification screen and decides at startup how the device is prepared before
 * ItemsToVerifyFragment is shown. One path authorizes the device remotely, one asks for the
 * phone-state permission, and one reads the serial number directly. The permission answer arrives
 * in onRequestPermissionsResult, which either retries serial setup or closes the activity. Scanned
 * codes go to the view model, and OK results from the item details screen go to the attached
 * fragments. Each onCreate also starts a version check, which VersionInfoSettings limits to once a
 * week after a newer version is reported.
 */
package pl.selvalor.ks_aow.ui.main

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import java.time.LocalDate
import java.time.LocalDateTime

import pl.selvalor.ks_aow.AOWApplication
import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.common.PermissionValue
import pl.selvalor.ks_aow.common.helper.DeviceStatusApiHelper
import pl.selvalor.ks_aow.common.helper.DialogHelper
import pl.selvalor.ks_aow.common.helper.VersionInfoHelper
import pl.selvalor.ks_aow.pojo.NonZebraDeviceSettings
import pl.selvalor.ks_aow.pojo.ScannedCode
import pl.selvalor.ks_aow.pojo.VersionInfoSettings
import pl.selvalor.ks_aow.ui.common.ActivityRequestCode
import pl.selvalor.ks_aow.ui.common.CommonActivity

class ItemsToVerifyActivity : CommonActivity() {

    /**
     * The getter calls ViewModelProviders on each access, and the provider returns the same
     * instance for this activity, so observers and posts share one view model.
     */
    val viewModel: ItemsToVerifyViewModel get() = ViewModelProviders.of(this).get(ItemsToVerifyViewModel::class.java)

    /**
     * Appending "" makes a null from Settings.Secure.getString become the text "null" instead of a
     * null String.
     */
    val androidId: String get() = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) + ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)

        supportActionBar?.title = getString(R.string.scann_code_title)
        supportActionBar?.subtitle = viewModel.versionName

        viewModel.activityTitle.observe(this, Observer {
            supportActionBar?.title = it
        })

        // Devices that are not recognised as supported must be authorized first
        if (AOWApplication.getAppInstance()?.serialNumberHelper?.isCorrectDevice() == false) {
            NonZebraDeviceSettings.isNonZebra = true
            NonZebraDeviceSettings.androidId = androidId
            // Fragment setup is deferred to the authorization callback, so nothing is shown behind
            // the progress dialog until the answer arrives.
            this.authorizeNonZebraDevice(NonZebraDeviceSettings.androidId, savedInstanceState)
        } else if(AOWApplication.getAppInstance()?.serialNumberHelper?.isNeedPermission() == true) {
            // The fragment is installed before the permission prompt, and serial setup waits for
            // onRequestPermissionsResult.
            this.setupItemsToVerifyFragment(savedInstanceState)
            AOWApplication.getAppInstance()?.serialNumberHelper?.checkPermission(this)
            NonZebraDeviceSettings.isNonZebra = false
        } else {
            this.setupItemsToVerifyFragment(savedInstanceState)
            // The lambda receives an error message and shows it in an OK dialog whose button does
            // nothing.
            AOWApplication.getAppInstance()?.serialNumberHelper?.setupSerialNumber(this) { messageError ->
                val helper = DialogHelper()
                helper.showDialogOk(this, messageError, null, false,
                        getString(R.string.btn_ok), DialogInterface.OnClickListener { _, _ -> })
            }
            NonZebraDeviceSettings.isNonZebra = false
        }

        // Runs on every onCreate, including recreation, and the stored reminder date decides
        // whether a check really happens.
        this.checkNewerVersion()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if(requestCode == PermissionValue.READ_PHONE_STATE_PERMISSION) {
            // An empty grantResults, as after a cancelled request, counts as a denial and leads to
            // the dialog whose OK finishes the activity.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AOWApplication.getAppInstance()?.serialNumberHelper?.setupSerialNumber(this) { messageError ->
                    DialogHelper().showDialogOk(this, messageError, null, false,
                            getString(R.string.btn_ok), DialogInterface.OnClickListener { _, _ -> })
                }
            } else {
                val dialogHelper = DialogHelper()
                dialogHelper.showDialogOk(this, getString(R.string.permissions_read_state_phone_error_title), getString(R.string.permissions_read_state_phone_error_message), false,
                        getString(R.string.btn_ok), DialogInterface.OnClickListener { _, _ -> this@ItemsToVerifyActivity.finish() })
            }
        }
    }

    override fun didReceiveScannedCode(scannedCode: ScannedCode) {
        // postValue hands the code to the view model's LiveData on the main thread, so this can be
        // called from any thread.
        viewModel.scannedCode.postValue(scannedCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a RESULT_OK from the item details screen is passed on to every attached fragment.
        if (resultCode == Activity.RESULT_OK && requestCode == ActivityRequestCode.ITEM_TO_VERIFY_DETAILS_ACTIVITY)
            for (fragment in this.supportFragmentManager.fragments)
                fragment.onActivityResult(requestCode, resultCode, data)
    }

    fun setupItemsToVerifyFragment(savedInstanceState: Bundle?) {
        // After recreation the fragment manager restores the existing fragment, so replacing only
        // on a fresh start avoids a second copy; commitNow applies it at once.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, ItemsToVerifyFragment.newInstance())
                    .commitNow()
        }
    }

    fun authorizeNonZebraDevice(androidId: String, savedInstanceState: Bundle?) {
        val body = getString(R.string.device_authorisation_progress)
        // The progress dialog stays up until the LiveData emits, and both branches dismiss it.
        val dialog: Dialog = DialogHelper.progressDialog(body, this)
        dialog.show()

        val deviceStatusApiHelper = DeviceStatusApiHelper(androidId)
        deviceStatusApiHelper.isNonZebraDeviceAuthorized.observe(this, Observer { isNonZebraDeviceAuthorized ->
            NonZebraDeviceSettings.isAuthorized = isNonZebraDeviceAuthorized
            // When authorization is refused, the error dialog shows the androidId after a fixed
            // prefix, and its OK closes the activity.
            if (!NonZebraDeviceSettings.isAuthorized) {
                dialog.dismiss()
                val dialogHelper = DialogHelper()
                dialogHelper.showDialogOk(this, getString(R.string.incompatible_device_error), "Kod błędu: 0x00000_" + androidId, false,
                        getString(R.string.btn_ok), DialogInterface.OnClickListener { _, _ -> finish() })
            }
            else {
                dialog.dismiss()
                // savedInstanceState is passed through so a recreated activity does not add the
                // fragment again.
                this.setupItemsToVerifyFragment(savedInstanceState)
                Toast.makeText(baseContext, getString(R.string.non_zebra_device_authorized_message), Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * nextWeekDate is stored only when a newer version is found, so if none is found the next
     * launch checks again.
     */
    fun checkIfNewerVersionAvailable(nextWeekDate: LocalDate) {
        val versionInfoHelper = VersionInfoHelper()
        val body = getString(R.string.newer_version_available_progress)
        val dialog: Dialog = DialogHelper.progressDialog(body, this)
        dialog.show()

        versionInfoHelper.getAppVersionInfo().observe(this, Observer { currentVersion ->
            if (versionInfoHelper.isNewerVersionAvailable(currentVersion)) {
                dialog.dismiss()
                val dialogHelper = DialogHelper()
                dialogHelper.showDialogOk(this,
                        getString(R.string.newer_version_available_title),
                        getString(R.string.newer_version_available_message),
                        false, getString(R.string.btn_ok), DialogInterface.OnClickListener { _, _
                ->
                })

                // Example: a newer version found on day D stores D plus seven days, and launches
                // before that day skip the check.
                VersionInfoSettings.nextDayToRemindNewerVersionExists = nextWeekDate
            }
            else {
                dialog.dismiss()
            }
        })
    }

    fun checkNewerVersion() {
        val today = LocalDateTime.now().toLocalDate()
        val nextWeekDate: LocalDate = today.plusWeeks(1)
        // The check runs when no date is stored or today is on or after the stored date, since
        // isBefore is false on that day itself.
        if(VersionInfoSettings.nextDayToRemindNewerVersionExists == null ||
                !today.isBefore(VersionInfoSettings.nextDayToRemindNewerVersionExists)) {
            this.checkIfNewerVersionAvailable(nextWeekDate)
        }
    }

}
