/*
 * Turns a laser reader's text into a CODE ScannedCode posted to the view model. It then clears and
 * refocuses the scanner field so the next scan starts in an empty field.
 */
package pl.selvalor.ks_aow.ui.main

import android.widget.EditText
import androidx.core.content.ContextCompat
import io.reactivex.rxjava3.functions.Consumer
import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.pojo.ScannedCode
import pl.selvalor.ks_aow.pojo.ScannedCodeSource
import pl.selvalor.ks_aow.pojo.ScannedCodeType

class ScannerTextConsumer(private val fragment: ItemsToVerifyFragment):Consumer<CharSequence> {
    override fun accept(t: CharSequence) {
        // Trimming drops surrounding whitespace, so " 590123\n" becomes "590123".
        val eanNumber = t.toString().trim()
        // postValue may be called off the main thread, and observers receive the value later on
        // the main thread.
        fragment
            .viewModel
            .scannedCode
            .postValue(
                ScannedCode(
                    ScannedCodeSource.LASER_READER,
                    eanNumber,
                    ScannedCodeType.CODE
                )
            )
        // The field updates are queued on the main executor because accept may run on another
        // thread.
        ContextCompat
            .getMainExecutor(fragment.requireContext())
            .execute {
                fragment.requireView().findViewById<EditText>(R.id.scannerEditText).setText("")
                fragment.requireView().findViewById<EditText>(R.id.scannerEditText).requestFocus()
            }
    }
}
