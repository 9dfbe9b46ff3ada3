package pl.selvalor.ks_aow

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.symbol.emdk.OemInfoProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import pl.selvalor.ks_aow.ui.main.ItemsToVerifyActivity
import java.io.File

/**
 * The README's start command: runs the app as Android would, under Robolectric. It does the host's part only:
 * starts the launcher activity with the application of the manifest, as a Zebra device (`-Ddevice=zebra`, the
 * default) or as any other device (`-Ddevice=other`), lets the main looper run while the servers answer, then
 * saves a PNG of the window (with the dialog on top, if one is shown) to target/start.png and prints the texts
 * on screen. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        if (System.getProperty("device", "zebra") == "zebra") ShadowBuild.setManufacturer("Zebra Technologies")
        else ShadowBuild.setManufacturer("Samsung")
        // A device has its ANDROID_ID; Robolectric's has none until it is given one.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        // A Zebra device answers its serial through its OEM info service.
        Robolectric.setupContentProvider(OemInfoProvider::class.java, "oem_info").serial = "20123522504877"
        val activity = Robolectric.buildActivity(ItemsToVerifyActivity::class.java).setup().get()
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        val windows = listOf(activity.window.decorView) +
                ShadowDialog.getShownDialogs().filter(Dialog::isShowing).map { it.window!!.decorView }
        val root = windows.first()
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (window in windows) {
            canvas.save()
            canvas.translate((root.width - window.width) / 2f, (root.height - window.height) / 2f)
            window.draw(canvas)
            canvas.restore()
            printTexts(window)
        }
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(if (activity.isFinishing) "[activity finishing]" else "[activity running]")
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
