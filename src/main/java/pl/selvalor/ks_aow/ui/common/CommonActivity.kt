/*
 * Base activity that forces the Polish locale on create, registers itself as the current activity
 * with the application on start, keeps one shown dialog and turns laser scanner key input into
 * ScannedCode callbacks. On Android 10 and later, callDispatchKeyEvent either takes a whole code
 * from one KEYCODE_UNKNOWN event or gathers characters until Enter. Subclasses override
 * didReceiveScannedCode to act on codes.
 */
package pl.selvalor.ks_aow.ui.common

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale
import pl.selvalor.ks_aow.AOWApplication
import pl.selvalor.ks_aow.pojo.ScannedCode
import pl.selvalor.ks_aow.pojo.ScannedCodeSource
import pl.selvalor.ks_aow.pojo.ScannedCodeType

open class CommonActivity : AppCompatActivity() {


    var dialog: Dialog? = null


    /**
     * Set once a whole-code KEYCODE_UNKNOWN event is seen and never cleared, so from then on
     * key-by-key buffering is skipped for this activity instance.
     */
    private var onlyKeycodeUnknown = false

    fun showDialog(dialog: Dialog) {
        runOnUiThread {
            this.dialog = dialog
            this.dialog?.show()
        }
    }

    fun dismissDialog() {
        runOnUiThread {
            dialog?.let {
                it.dismiss()
                dialog = null
            }
        }
    }


    /**
     * Collects the characters of a code typed key by key; it is cleared after each Enter and after
     * each whole-code event.
     */
    private val barcode = StringBuffer()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLocale("pl")
    }


    open fun didReceiveScannedCode(scannedCode: ScannedCode) {}


    fun setLocale(newLocale: String) {
        val rs = resources
        val conf = rs.configuration
        val locale = Locale(newLocale)
        Locale.setDefault(locale)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(locale)
        } else {
            conf.locale = locale
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            createConfigurationContext(conf)
        }
        resources.updateConfiguration(conf, resources.displayMetrics)
    }

    override fun onStart() {
        super.onStart()
        AOWApplication.getAppInstance()?.setCurrentActivity(this)
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        return callDispatchKeyEvent(event)
    }

    fun callDispatchKeyEvent(
        event: KeyEvent?,
    ): Boolean {

        // Obsługa kodów ze skanera laserowego (Android 10+): cały kod w jednym zdarzeniu
        // albo znak po znaku zakończony klawiszem Enter
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (event != null && event.keyCode == KeyEvent.KEYCODE_UNKNOWN && event.characters != null) {
                onlyKeycodeUnknown = true
                val barcode = event.characters.toString()
                didReceiveScannedCode(
                    ScannedCode(ScannedCodeSource.LASER_READER, barcode, ScannedCodeType.CODE)
                )
                this.barcode.delete(0, this.barcode.length)
                return true
            } else if (!onlyKeycodeUnknown) {

                // Example: key-downs for 5, 9, 0 and then Enter give the buffer "590" and one
                // callback; key-up events and keys whose unicodeChar is 0, such as Shift, add
                // nothing.
                if (event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode != KeyEvent.KEYCODE_ENTER) {
                    val ch = event.unicodeChar.toChar()
                    if (ch != (0).toChar()) {
                        barcode.append(ch)
                    }
                }
                if (event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                    val barcode = barcode.toString()
                    this.barcode.delete(0, this.barcode.length)
                    // An Enter on an empty buffer is not consumed and falls through to the default
                    // dispatch, so ordinary Enter handling still works.
                    if (barcode.isNotEmpty()) {
                        didReceiveScannedCode(
                            ScannedCode(ScannedCodeSource.LASER_READER, barcode, ScannedCodeType.CODE)
                        )
                        return true
                    }
                }
            }
        }
        // Buffered keys that do not complete a code, and all events below Android 10, still reach
        // the normal dispatch.
        return super.dispatchKeyEvent(event)
    }

}
