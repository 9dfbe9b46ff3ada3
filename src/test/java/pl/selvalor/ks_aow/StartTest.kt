/*
 * Starts the launcher activity under Robolectric, with the manufacturer set first because that
 * choice picks the start path. With the first manufacturer the app reaches the main screen without
 * any server. With the other, the app asks the device-authorisation server through an AppRun,
 * shows the refusal with the device's id, and finishes once that dialog is confirmed.
 */
package pl.selvalor.ks_aow

import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import org.robolectric.shadows.ShadowBuild
import pl.selvalor.ks_aow.ui.main.ItemsToVerifyActivity

/** The start from the launcher, on a Zebra device and on any other (behind the device-authorisation server). */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Only the refusal test creates an AppRun, so this stays null otherwise and tearDown has
     * nothing to stop.
     */
    private var run: AppRun? = null

    @After
    fun tearDown() {
        // Stops the HTTP server and clears aow.vendor.url so the property does not carry into the
        // next test.
        run?.stop()
    }

    @Test
    fun zebraDeviceOpensTheMainScreen() {
        ShadowBuild.setManufacturer("Zebra Technologies")
        val activity = Robolectric.buildActivity(ItemsToVerifyActivity::class.java).setup().get()

        assertEquals("Zeskanuj kod", activity.supportActionBar!!.title)
        assertEquals("1.145", activity.supportActionBar!!.subtitle)
        assertEquals("Zeskanuj kod dokumentu do weryfikacji", activity.findViewById<TextView>(R.id.emptyMessage).text)
    }

    @Test
    fun otherDeviceIsRefusedByTheAuthorisationServerAndClosesOnOk() {
        // Storing the run in the field lets tearDown stop its server even when an assertion below
        // fails.
        val run = AppRun().also { run = it }
        File(run.data, "version.txt").writeText("1.145")
        ShadowBuild.setManufacturer("Samsung")
        // Robolectric gives no ANDROID_ID until one is set, and this id reappears in the error
        // code checked below.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        val activity = Robolectric.buildActivity(ItemsToVerifyActivity::class.java).setup().get()
        run.idleUntil { ShadowDialog.getLatestDialog() is AlertDialog }

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Kod błędu: 0x00000_a1b2c3d4", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
