/*
 * Routes each scanned code. A laser scan first turns camera scanning off, unless the user has
 * edited that setting. While no document is selected, a code that is a valid URL loads that
 * document's items to verify. Once a document is selected, URL codes are ignored and other codes
 * are parsed, rejected as repeats, committed directly, or opened in the item details screen. As a
 * ScannedResultHandler, the observer passes itself to ScannedResultReloadAction after a direct
 * commit.
 */
package pl.selvalor.ks_aow.ui.main

import android.view.View
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import com.github.ybq.android.spinkit.SpinKitView
import pl.selvalor.ks_aow.AOWApplication
import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.common.helper.DialogHelper
import pl.selvalor.ks_aow.common.helper.PreferencesHelper
import pl.selvalor.ks_aow.helper.ScannedCodeResultHelper
import pl.selvalor.ks_aow.pojo.ScannedCode
import pl.selvalor.ks_aow.pojo.ScannedCodeSource
import pl.selvalor.ks_aow.ui.common.AOWActivityManager

/** Scanned code observer
 *
 */
internal class ScannedCodeObserver constructor(
    override val fragment: ItemsToVerifyFragment,
    private val preferencesHelper: PreferencesHelper
) : Observer<ScannedCode>, ScannedResultHandler {
    override fun onChanged(value: ScannedCode) {
        // The edited flag keeps a user's explicit camera choice from being overridden by the first
        // laser scan.
        if (value.source == ScannedCodeSource.LASER_READER && !preferencesHelper.isCameraScanningEnabledWasEditing()) {
            preferencesHelper.setCameraScanningEnabled(false)
            fragment.setupVisibilityForAddScannedItemButton()
        }

        // Re-scanning a document URL while editing one returns silently, with no dialog.
        if (fragment.viewModel.itemsToVerifyGuid != null && fragment.viewModel.isValidUrl(value.code.trim())) {
            return
        }

        // This is reached only when no document GUID is set yet.
        if (fragment.viewModel.isValidUrl(value.code.trim())) {
            // SHOW PROGRESS BAR
            val progressBar = fragment.requireView().findViewById<SpinKitView>(R.id.progressView)
            progressBar.visibility = View.VISIBLE

            // HIDE NO ITEMS INFO
            val infoContainer =
                fragment.requireView().findViewById<RelativeLayout>(R.id.emptyInformationCointainer)
            infoContainer.visibility = View.GONE

            fragment.viewModel.getItemsToVerify(value.code.trim())
        } else if (value.code.isNotBlank() && fragment.fragmentManager != null
            && fragment.viewModel.itemsToVerifyGuid != null
        ) {
            // PROCESS SCANNED CODE
            val scannedCodeHelper = ScannedCodeResultHelper()
            // The raw, untrimmed code is parsed in the context of the current document GUID.
            val scannedCodeResult = scannedCodeHelper.processCode(
                fragment.viewModel.itemsToVerifyGuid!!, value.code
            )
            // A code from which no EAN could be parsed falls through to the invalid data matrix
            // warning.
            if (!scannedCodeResult.ean.isNullOrEmpty()) {
                // a 2D code without a serial number skips the duplicate check
                if (!(scannedCodeResult.is2Dcode() && scannedCodeResult.sn.isNullOrBlank())
                    && !fragment.viewModel.canProcessCode(value.code)
                ) {
                    // Only 2D duplicates get a warning; a repeated 1D code is dropped silently.
                    // For example, a 2D code without a serial number skips the check and can be
                    // added again, while a 2D code with a serial number that canProcessCode
                    // rejects shows this dialog.
                    if (scannedCodeResult.is2Dcode()) {
                        DialogHelper().showWarningDialog(
                            fragment.getString(R.string.code_was_scanned_already),
                            fragment.getString(R.string.cant_scan_same_code_multiple_times),
                            fragment.requireActivity()
                        )
                    }
                    // User activity is still recorded for a rejected scan.
                    AOWApplication.getAppInstance()?.activityTracker?.notifyUserActivity()
                    return
                }
                // Auto-commit builds the item from the raw code, fills in the parsed EAN, expiry
                // date and lot, and accepts it without the details screen.
                if (fragment.viewModel.isEnableAutoCommitForSingleScan()) {
                    val scannedItem = scannedCodeHelper.createScannedItem(
                        fragment.viewModel.itemsToVerifyGuid!!, value.code
                    )
                    scannedCodeHelper.updateScannedItem(
                        scannedItem,
                        scannedCodeResult.ean,
                        scannedCodeResult.expiryDate,
                        scannedCodeResult.lot
                    )
                    scannedCodeHelper.acceptScann(
                        scannedItem,
                        ScannedResultReloadAction(this)
                    )
                    AOWApplication.getAppInstance()?.activityTracker?.notifyUserActivity()
                } else {
                    // Without auto-commit, the details screen receives the scanned code, the
                    // document GUID, and whether the scan came from the camera.
                    AOWActivityManager().showItemDetailsActivity(
                        fragment.requireActivity(),
                        value,
                        "",
                        fragment.viewModel.itemsToVerifyGuid!!,
                        "",
                        value.source == ScannedCodeSource.CAMERA_READER,
                        true
                    )
                    AOWApplication.getAppInstance()?.activityTracker?.notifyUserActivity()
                }
            } else {
                DialogHelper().showWarningDialog(
                    fragment.getString(R.string.data_matrix_code_not_valid),
                    fragment.getString(R.string.data_matrix_code_does_not_contain_ean),
                    fragment.requireActivity()
                )
            }
        } else {
            // show information about scanning document first
            DialogHelper().showWarningDialog(
                fragment.getString(R.string.document_wasnt_scanned),
                fragment.getString(R.string.scan_document_fisrt_to_berin_veryfication),
                fragment.requireActivity()
            )
        }
    }
}
