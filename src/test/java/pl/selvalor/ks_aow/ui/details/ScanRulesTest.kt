/*
 * Checks the scan rules against a Realm database holding one document with five lines. The rules
 * covered are how a scanned string is read as a plain GTIN or as a GS1 DataMatrix, which line a
 * scan is matched to, and when a code may be scanned again. setUp sets the default Realm and
 * writes the document before each test. The tests read results through
 * ScannedCodeResultHelper.processCode and change later results through accept, which creates,
 * fills and stores a scan. The order of accept calls inside a test matters, because each stored
 * scan changes which line still counts as short.
 */
package pl.selvalor.ks_aow.ui.details

import android.app.Application
import android.os.Bundle
import io.realm.Realm
import io.realm.RealmConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import pl.selvalor.ks_aow.common.helper.Gs1DataMatrixParser
import pl.selvalor.ks_aow.common.helper.ScannedCodeHelper
import pl.selvalor.ks_aow.helper.ScannedCodeResultHelper
import pl.selvalor.ks_aow.model.dao.ItemsToVerifyDao
import pl.selvalor.ks_aow.model.migration.RealmMigrations
import pl.selvalor.ks_aow.pojo.ItemToVerify
import pl.selvalor.ks_aow.pojo.ItemsToVerify
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The rules scanning rests on: which codes are EANs and which GS1 DataMatrix, the item a scan goes to, serials. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ScanRulesTest {
    /**
     * One helper is shared by the processCode, createScannedItem, updateScannedItem and
     * acceptScann calls of a test.
     */
    private val helper = ScannedCodeResultHelper()

    @Before
    fun setUp() {
        // Realm has to be initialised with the application context before any configuration is set
        // or any DAO opens it.
        Realm.init(RuntimeEnvironment.getApplication())
        // Sets the file name, schema version and migration that every DAO in these tests opens by
        // default.
        Realm.setDefaultConfiguration(RealmConfiguration.Builder().name("aow.realm").schemaVersion(14).migration(RealmMigrations()).build())
        // The DAO is closed right after the insert, so no Realm instance from setUp stays open
        // during the test.
        ItemsToVerifyDao().apply {
            insertItemsToVerify(ItemsToVerify().also {
                it.guid = DOC
                // P1 and P2 share one EAN but differ in lot and expiry, and I1 carries an extra
                // 14-digit code. E8 and G12 are stored as 13-digit EANs with leading zeros, so an
                // 8- or 12-digit scan only finds them once padded.
                it.items = arrayOf(
                    item("P1", "5909990000005", "ABC123", "2026-12-31T00:00:00", 2f),
                    item("P2", "5909990000005", "ABC124", "2027-03-31T00:00:00", 1f),
                    item("I1", "5909990000012", "IB2201", "2026-06-30T00:00:00", 3f, "05909990000012"),
                    item("E8", "0000096385074", "", null, 5f),
                    item("G12", "0012345678905", "", null, 5f))
            })
        }.close()
    }

    @Test
    fun gtinCodesAreTheEanAsScannedAndFindItemsByEanOrCodeOrZeroPaddedTo13() {
        // Each code maps to the lines it must find. The shared EAN finds both P1 and P2, and the
        // 14-digit code finds I1 through its codes. 96385074 becomes 0000096385074 and
        // 012345678905 becomes 0012345678905, which find E8 and G12.
        for ((code, guids) in listOf("5909990000005" to listOf("P1", "P2"), "05909990000012" to listOf("I1"),
                "96385074" to listOf("E8"), "012345678905" to listOf("G12"))) {
            val result = helper.processCode(DOC, code)
            assertFalse(result.is2Dcode)
            // The reported EAN is the scanned text unchanged, not the padded form used for the
            // lookup.
            assertEquals(code, result.ean)
            // The code is the assertion message, so a failure names the input that broke.
            assertEquals(code, guids, result.items.map { it.guid })
        }
    }

    @Test
    fun dataMatrixElementStringsGiveProductCodeLotExpiryAndSerial() {
        // Fixed-length (17) before the variable (10), which ends at the GS; a symbology identifier is skipped.
        val result = helper.processCode(DOC, "]d2" + "0105909990000005" + "17270331" + "10abc124" + GS + "21SN000200")
        assertTrue(result.is2Dcode)
        // The expiry 270331 is read as YYMMDD and shown as 2027-03-31. The lot stays lower case,
        // yet the scan still goes to P2, whose stored lot is ABC124.
        assertEquals(listOf("5909990000005", "abc124", "2027-03-31", "SN000200"), listOf(result.ean, result.lot, result.expiryDate, result.sn))
        assertEquals("P2", result.itemToVerify?.guid)
        // Serial first and lot last: the variable fields end at GS or at the end of the code.
        val reordered = Gs1DataMatrixParser().parse("21SN1" + GS + "0105909990000012" + "17260600" + "10IB2201")
        // The expiry 260600 has day 00 and is formatted as 2026-06-30, the last day of that month.
        assertEquals(listOf("05909990000012", "IB2201", "2026-06-30", "SN1"), listOf(reordered.pc, reordered.lot, reordered.formattedExpiryDate(), reordered.sn))
        // A code without (01) has no EAN; so has any other text.
        assertEquals("", helper.processCode(DOC, "10ABC123" + GS + "21SN9").ean)
        assertEquals("", helper.processCode(DOC, "ABC-123").ean)
    }

    @Test
    fun itemIsChosenByLotAndExpiryElseTheLastStillShortElseTheFirst() {
        // Lot ABC123 with expiry 2026-12-31 fits P1 exactly.
        assertEquals("P1", helper.processCode(DOC, dataMatrix("261231", "ABC123", "S1")).itemToVerify?.guid)
        assertNull("lot and expiry must both fit", helper.processCode(DOC, dataMatrix("270331", "ABC123", "S2")).itemToVerify)

        // A plain EAN has no lot or expiry of its own, so the result reports the chosen line's lot
        // and expiry.
        val byEan = { helper.processCode(DOC, "5909990000005").run { listOf(itemToVerify?.guid, lot, expiryDate) } }
        // With nothing stored, both P1 and P2 are short, and the later of the two, P2, is chosen.
        assertEquals(listOf("P2", "ABC124", "2027-03-31"), byEan())
        accept("5909990000005", "ABC124", "2027-03-31", 1f)
        // Once P2's single piece is stored, P2 is full and P1 is the last line still short.
        assertEquals(listOf("P1", "ABC123", "2026-12-31"), byEan())
        accept("5909990000005", "ABC123", "2026-12-31", 2f)
        assertEquals("all filled: the first", "P1", byEan()[0])
    }

    @Test
    fun serialisedCodeIsTakenOnceWhileEansAndCodesWithoutSerialRepeat() {
        val serialised = dataMatrix("261231", "ABC123", "SN000123")
        val withoutSerial = "0105909990000005" + "17261231" + "10ABC123"
        // Each of the three codes is stored once as a one-piece scan of lot ABC123.
        for (code in listOf(serialised, withoutSerial, "5909990000005")) accept(code, "ABC123", "2026-12-31", 1f)

        val codes = ScannedCodeHelper()
        // This serial is already stored, so that exact DataMatrix is refused, while a new serial
        // of the same pack and the plain EAN are still allowed.
        assertFalse(codes.canProcessCode(DOC, serialised))
        assertTrue(codes.canProcessCode(DOC, dataMatrix("261231", "ABC123", "SN000124")))
        assertTrue(codes.canProcessCode(DOC, "5909990000005"))
        // The details view model takes the document guid from the itemsToVerifyGuid argument and
        // must give the same answers for its own scans.
        val details = ItemDetaisViewModel(Bundle().apply { putString("itemsToVerifyGuid", DOC) })
        assertFalse(details.canProcessCode(serialised))
        assertTrue(details.canProcessCode(withoutSerial))
    }

    /** Stores a scan as single-scan commit does (ScannedCodeObserver), with the given quantity. */
    private fun accept(code: String, lot: String, expiry: String, quantity: Float) {
        // Follows the commit path: create the scan, give it the EAN, expiry and lot, set the
        // quantity on both the scan and its matched scan, then store it.
        val scan = helper.createScannedItem(DOC, code)
        // The EAN is always Paracetamol's, whatever code is passed in.
        helper.updateScannedItem(scan, "5909990000005", expiry, lot)
        scan.quantity = quantity
        // The !! fails the test if createScannedItem left no matched scan.
        scan.matchedScan!!.quantity = quantity
        // acceptScann reports completion through its callback, so the latch waits up to five
        // seconds and the assertion fails the test if the callback never fires.
        val stored = CountDownLatch(1)
        helper.acceptScann(scan) { stored.countDown() }
        assertTrue(stored.await(5, TimeUnit.SECONDS))
    }

    /**
     * Paracetamol's GTIN, then a YYMMDD expiry and the lot, with GS ending the variable-length lot
     * before the serial.
     */
    private fun dataMatrix(expiry: String, lot: String, serial: String) = "0105909990000005" + "17$expiry" + "10$lot" + GS + "21$serial"

    /**
     * Any extra codes become the line's codes array, so only I1 gets one.
     */
    private fun item(guid: String, ean: String, lot: String, expiry: String?, quantity: Float, vararg codes: String) = ItemToVerify().apply {
        this.guid = guid; itemsToVerifyGuid = DOC; name = guid; this.ean = ean; lotNumber = lot; expiryDate = expiry
        this.quantity = quantity; this.codes = arrayOf(*codes)
    }

    companion object {
        const val DOC = "D1"
        /**
         * The ASCII group separator, which ends a variable-length GS1 field.
         */
        const val GS = "\u001D"
    }
}
