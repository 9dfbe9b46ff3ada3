/*
 * Confirms a scan-result dialog by opening the item details screen for the scanned code, after its
 * code has been replaced with the EAN from the result.
 */
package pl.selvalor.ks_aow.ui.main

import android.content.DialogInterface
import pl.selvalor.ks_aow.helper.ScannedCodeResult
import pl.selvalor.ks_aow.pojo.ScannedCode
import pl.selvalor.ks_aow.pojo.ScannedCodeSource
import pl.selvalor.ks_aow.ui.common.AOWActivityManager

class ScannedResultConfirmListener(
    private val owner: ScannedResultHandler,
    private val scannedCode: ScannedCode,
    private val result: ScannedCodeResult
): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The code is overwritten in place, so any other holder of this ScannedCode also sees the
        // EAN.
        scannedCode.code = result.ean
        // Only a camera scan sets this flag; laser and other sources pass false.
        val isCameraSource = ScannedCodeSource.CAMERA_READER == scannedCode.source
        AOWActivityManager().showItemDetailsActivity(
            owner.fragment.requireActivity(),
            scannedCode,
            "",
            owner.fragment.viewModel.itemsToVerifyGuid!!,
            "",
            isCameraSource,
            true
        )
        dialog.cancel()
    }
}
