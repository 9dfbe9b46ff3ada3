package pl.selvalor.ks_aow.ui.main

import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.selvalor.ks_aow.AppRun
import pl.selvalor.ks_aow.R
import pl.selvalor.ks_aow.common.helper.PreferencesHelper
import pl.selvalor.ks_aow.ui.details.ItemToVerifyDetailsActivity
import java.time.Duration

/** J14: camera scanning and the torch, on a device other than a Zebra that the authorisation server allowed. */
@RunWith(RobolectricTestRunner::class)
class CameraScanTest {
    private val run = AppRun()

    @After
    fun tearDown() = run.stop()

    /** A tap as the user makes it: the buttons ignore a tap within a second of the last one. */
    private fun tap(view: View) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        view.performClick()
        run.idle()
    }

    private fun decoded(code: String) = Result(code, null, null, BarcodeFormat.QR_CODE)

    @Test
    fun cameraScansAfterThePermissionGrantAndDetailsOfACameraScanStartTheCamera() {
        run.freshStart()
        val guid = run.addDocument("5c0d0000-0000-4000-8000-000000000014", "correctionEnabled" to false)
        val app = RuntimeEnvironment.getApplication()
        PreferencesHelper(app).run { setCameraScanningEnabled(true); setCameraScanningEnabledWasEditing(true) }
        val controller = run.startAuthorisedOtherDevice()
        val activity = controller.get()
        val scanner = activity.findViewById<ZXingScannerView>(R.id.scanner)
        val flashButton = activity.findViewById<View>(R.id.flashButton)

        tap(activity.findViewById(R.id.useCameraButton))
        assertEquals(listOf(CAMERA, WRITE_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(View.GONE, flashButton.visibility)
        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE)
        controller.pause().resume() // as the permission dialog leaves it; the camera starts 300 ms after resuming
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        run.idleUntil { scanner.childCount > 0 && flashButton.visibility == View.VISIBLE }
        tap(flashButton)
        assertTrue(scanner.flash)
        tap(flashButton)
        assertFalse(scanner.flash)

        val fragment = activity.supportFragmentManager.fragments.single() as ItemsToVerifyFragment
        fragment.handleResult(decoded(run.documentUrl(guid)))
        run.idleUntil { run.rows(activity.findViewById<RecyclerView>(R.id.recycleView)).size == 3 }
        fragment.handleResult(decoded("5909990000005"))
        run.idle()

        val detailsController = Robolectric.buildActivity(ItemToVerifyDetailsActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        val details = detailsController.get()
        val detailsScanner = details.findViewById<ZXingScannerView>(R.id.disScanner)
        assertFalse(details.supportActionBar!!.isShowing)
        run.idleUntil { detailsScanner.childCount > 0 }
        tap(details.findViewById(R.id.disFlashButton))
        assertTrue(detailsScanner.flash)
        // paused, the screen lets the camera go; resumed, it opens it again, torch and all
        detailsController.pause()
        assertFalse(detailsScanner.flash)
        detailsController.resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        run.idleUntil { detailsScanner.flash }
        details.itemDetailsFragment!!.handleResult(decoded("5909990000005"))
        run.idle()
        assertEquals("2", details.findViewById<EditText>(R.id.quantityEditText).text.toString())

        // another product of the document saves the scan and closes the screen; the preview resume comes after it has gone
        details.itemDetailsFragment!!.handleResult(decoded("5909990000012"))
        run.idleUntil { details.isFinishing }
        detailsController.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        // a camera read on the main screen, which is closed before its preview resumes
        fragment.handleResult(decoded("5909990000005"))
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }
}
