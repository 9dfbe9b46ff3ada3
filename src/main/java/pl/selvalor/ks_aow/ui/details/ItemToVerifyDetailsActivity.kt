package pl.selvalor.ks_aow.ui.details

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.pojo.ScannedCode
import pl.selvalor.ks_aow.ui.common.CommonActivity

class ItemToVerifyDetailsActivity: CommonActivity() {

    var itemDetailsFragment: ItemDetailsFragment? = null

    /**
     * This method initiates the ItemToVerifyDetailsActivity
     * Bundle containing some information is passed to the ItemDetailsFragment
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)

        val bundle = intent.extras

        //Tells whether the camera scanner is shown on this screen
        val isCameraScannerVisible = bundle?.getBoolean("isCameraScannerVisible") ?: false

        //We hide the action bar (only when needed)
        if (isCameraScannerVisible) {
            supportActionBar?.hide()
        }

        // The fragment is created only on first launch; after recreation the fragment manager
        // restores it, and it is taken back from there.
        if (savedInstanceState == null) {
            // Throws if the activity was started without extras.
            val arguments: Bundle = bundle!!
            itemDetailsFragment = ItemDetailsFragment.newInstance(arguments)
            itemDetailsFragment!!.cameraScannerVisible = isCameraScannerVisible

            supportFragmentManager.beginTransaction()
                .replace(R.id.container, itemDetailsFragment!!)
                .commitNow()
        } else {
            itemDetailsFragment = supportFragmentManager.findFragmentById(R.id.container) as ItemDetailsFragment?
            itemDetailsFragment?.cameraScannerVisible = isCameraScannerVisible
        }
        supportActionBar?.title = this.getString(R.string.scanning_title)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {

        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            // Hides the keyboard 100 ms after the window gains focus; nothing is posted when no
            // view has focus.
            currentFocus?.postDelayed(object: Runnable {

                override fun run() {
                    val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
                }
            }, 100 )
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // On Android 10 (API 29) and later, every key press hides the keyboard before normal
        // handling.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            itemDetailsFragment?.hideSoftKeyboard()
        }
        return super.onKeyDown(keyCode, event)
    }

    /*
    * Hides the keyboard and passes a non-empty scanned code to the details fragment.
    * */
    override fun didReceiveScannedCode(scannedCode: ScannedCode) {
        itemDetailsFragment?.hideSoftKeyboard()

        if (scannedCode.code.count() > 0) {
            itemDetailsFragment?.updateCode(scannedCode.code)
        }
    }
}
