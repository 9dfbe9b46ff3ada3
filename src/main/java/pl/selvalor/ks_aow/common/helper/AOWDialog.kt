package pl.selvalor.ks_aow.common.helper

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView
import pl.selvalor.ks_aow.R

/**
 * A dialog with a message and a horizontal progress bar from 0 to 100. Like progressDialog, Back
 * does not close it; the caller shows and cancels it.
 */
class AOWDialog(message: String, context: Context) : Dialog(context) {

    private val progressBar: ProgressBar

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.aow_dialog)
        findViewById<TextView>(R.id.message).text = message
        progressBar = findViewById(R.id.progress)
        progressBar.max = 100
        setCancelable(false)
        // As with progressDialog, only the layout's own background shows.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * value is a percentage.
     */
    fun updateProgress(value: Int) {
        progressBar.progress = value
    }
}
