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
import org.robolectric.shadows.ShadowBuild
import pl.selvalor.ks_aow.ui.main.ItemsToVerifyActivity
import stubserver.StubServer
import java.io.File
import java.nio.file.Files

/** The start from the launcher, on a Zebra device and on any other (behind the device-authorisation server). */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val server = StubServer()

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("aow.vendor.url")
    }

    private fun startServer() {
        val data = Files.createTempDirectory("aow").toFile()
        File("stubs/server/data").copyRecursively(data)
        System.setProperty("aow.vendor.url", "http://127.0.0.1:" + server.start(0, data))
    }

    private fun waitForServer(until: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(50)
        }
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
        startServer()
        ShadowBuild.setManufacturer("Samsung")
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        val activity = Robolectric.buildActivity(ItemsToVerifyActivity::class.java).setup().get()
        waitForServer { ShadowDialog.getLatestDialog() is AlertDialog }

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Kod błędu: 0x00000_a1b2c3d4", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
