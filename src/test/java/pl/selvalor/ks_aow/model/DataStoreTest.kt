/*
 * Exercises the Realm data access objects and helpers against a real store under Robolectric. It
 * covers documents with their items, codes and indexes, local scans and the server's matched
 * scans, corrections, schema migration and failed writes. Each test configures the default Realm
 * as the app does, writes through small builders, and reads back through the DAOs, closing each
 * one after use. All scans belong to document D1 and item I1, so the item field's scan queries see
 * them.
 */
package pl.selvalor.ks_aow.model

import android.app.Application
import io.realm.Realm
import io.realm.RealmConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import pl.selvalor.ks_aow.model.dao.CodeDao
import pl.selvalor.ks_aow.model.dao.IndexObjectDao
import pl.selvalor.ks_aow.model.dao.ItemToVerifyDao
import pl.selvalor.ks_aow.model.dao.ItemsToVerifyDao
import pl.selvalor.ks_aow.model.dao.MatchedScanDao
import pl.selvalor.ks_aow.model.dao.ScannedItemDao
import pl.selvalor.ks_aow.model.helper.MatchedScanStoreHelper
import pl.selvalor.ks_aow.model.helper.ScannedItemHelper
import pl.selvalor.ks_aow.model.migration.RealmMigrations
import pl.selvalor.ks_aow.pojo.DocInfo
import pl.selvalor.ks_aow.pojo.IndexObject
import pl.selvalor.ks_aow.pojo.ItemToVerify
import pl.selvalor.ks_aow.pojo.ItemsToVerify
import pl.selvalor.ks_aow.pojo.MatchedScan
import pl.selvalor.ks_aow.pojo.ScannedCodeType
import pl.selvalor.ks_aow.pojo.ScannedItem
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The plain Application keeps the app's own startup out of the test, and setUpRealm does its Realm
 * part instead.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataStoreTest {
    /**
     * This item is never inserted: its guid pair is enough for scan queries such as
     * getAcceptedScannedQuantity.
     */
    private val item = ItemToVerify().apply { guid = "I1"; itemsToVerifyGuid = "D1" }

    /** Sets Realm up as the Application class does. */
    private fun setUpRealm(name: String, schemaVersion: Long) {
        Realm.init(RuntimeEnvironment.getApplication())
        // The name picks the store file, and schemaVersion together with RealmMigrations upgrades
        // a store written at a lower version.
        Realm.setDefaultConfiguration(RealmConfiguration.Builder().name(name).schemaVersion(schemaVersion).migration(RealmMigrations()).build())
    }

    private fun item(guid: String, vararg codes: String) = ItemToVerify().apply {
        // For example, I1 gets the name "Apap I1", the ean "590I1" and quantity 2.
        this.guid = guid; name = "Apap $guid"; ean = "590$guid"; quantity = 2f; this.codes = arrayOf(*codes)
    }

    /**
     * Writes one document with its items and doc info, then closes the DAO.
     */
    private fun insert(guid: String, vararg items: ItemToVerify, kowal: Boolean = true) = ItemsToVerifyDao().apply {
        insertItemsToVerify(ItemsToVerify().also {
            it.guid = guid; it.enableKowal = kowal; it.docInfo = DocInfo().apply { clientId = "klient-$guid" }; it.items = arrayOf(*items)
        })
    }.close()

    /** A scan accepted on the device, as ScannedCodeResultHelper.acceptScann stores it. */
    private fun scan(quantity: Float, uploaded: Boolean = true) = ScannedItem().also { scan ->
        scan.itemsToVerifyGuid = "D1"; scan.quantity = quantity
        // The local match has the same quantity, is marked local and processed, and is linked
        // through the scan's guid.
        scan.matchedScan = MatchedScan().apply {
            itemsToVerifyGuid = "D1"; itemToVerifyGuid = "I1"; scannedItemGuid = scan.scannedItemGuid
            this.quantity = quantity; isLocal = true; isProcessed = true
        }
        // With uploaded set to false, the scan stays waiting in scannedItemsToUpload.
        ScannedItemDao().apply { insertScannedItem(scan); if (uploaded) markAsUploadScannedItem(scan) }.close()
    }

    private fun fromServer(scan: ScannedItem, state: MatchedScanState) = MatchedScan().apply {
        // The server's version of a local scan keeps the same scan guid and quantity and stores
        // the given state as its ordinal.
        itemsToVerifyGuid = "D1"; itemToVerifyGuid = "I1"; scannedItemGuid = scan.scannedItemGuid; quantity = scan.quantity!!; this.state = state.ordinal
    }

    private fun toUpload() = ScannedItemDao().run { scannedItemsToUpload("D1").also { close() } }

    @Before
    fun setUp() = setUpRealm("aow.realm", 14)

    @Test
    fun documentIsReadBackWithItemsCodesAndDocInfo() {
        insert("D1", item("I1", "C1", "C2").apply { deliveryGuid = "FV 125/05/2024" }, item("I2"))

        val dao = ItemsToVerifyDao()
        assertEquals("klient-D1", dao.getByGuid("D1")!!.docInfo!!.clientId)
        // Only I1 was given a deliveryGuid, so I2 reads back null.
        assertEquals(listOf("I1" to "FV 125/05/2024", "I2" to null), dao.getAllItemsToVerifies().single().items.map { it.guid to it.deliveryGuid })
        // A lookup by code within document D1 finds the item that holds it.
        assertEquals(listOf("I1"), ItemToVerifyDao().getItemToVerifies("D1", "C2").map { it.guid })
        assertEquals(listOf("C1", "C2"), CodeDao().getCodes("I1"))
        dao.close()
    }

    @Test
    fun firstUndoneDocumentSkipsClosedOnes() {
        insert("D1"); insert("D2"); insert("D3")
        val dao = ItemsToVerifyDao()
        // Insertion order is kept, and the closed D1 drops out.
        dao.closeItemsToVerify("D1")

        assertEquals(listOf("D2", "D3"), dao.getUndoneItemsToVerifies().map { it.guid })
        dao.close()
    }

    @Test
    fun deletedDocumentTakesItsItemsCodesDocInfoAndIndexesAlong() {
        insert("D1", item("I1", "C1")); insert("D2", item("I2", "C2"))
        IndexObjectDao().apply { insertIndex(IndexObject().apply { fileName = "f1"; itemsToVerifyGuid = "D1" }) }.close()

        // D2 and its rows must come through the deletion untouched.
        ItemsToVerifyDao().apply { deleteItemsToVerify("D1") }.close()

        assertNull(ItemsToVerifyDao().getByGuid("D1"))
        assertEquals(listOf("C2"), CodeDao().getAllCodes())
        assertEquals(listOf("I2"), ItemToVerifyDao().getRawItems().map { it.guid })
        assertTrue(IndexObjectDao().getByItemsToVerifyGuid("D1")!!.isEmpty())
        assertEquals(listOf("klient-D2"), Realm.getDefaultInstance().where(DocInfoRealm::class.java).findAll().map { it.clientId })
    }

    @Test
    fun storeWrittenAtVersion13IsMigratedWhenOpenedAt14() {
        setUpRealm("v13.realm", 13)
        // enableKowal written as false at version 13 reads back true once the store is reopened at
        // 14, so the migration sets it.
        insert("D1", kowal = false)

        setUpRealm("v13.realm", 14)
        assertTrue(ItemsToVerifyDao().getByGuid("D1")!!.enableKowal)
    }

    @Test
    fun scansWaitForUploadUntilMarkedUploaded() {
        insert("D1", item("I1"))
        val scan = scan(1f, uploaded = false)
        // Only the scan not yet marked uploaded is returned.
        assertEquals(listOf(scan.scannedItemGuid), toUpload().map { it.scannedItemGuid })

        ScannedItemDao().apply { markAsUploadScannedItem(scan) }.close()

        assertTrue(toUpload().isEmpty())
        // The local matched scan counts toward the accepted quantity, which is 1.
        assertEquals(1f, item.getAcceptedScannedQuantity())
    }

    @Test
    fun serverScansReplaceLocalOnesAndErrorsAreReported() {
        insert("D1", item("I1"))
        // Quantities 1, 2 and 4 get the states OK, WARNING and ERROR from the server.
        val scans = listOf(scan(1f), scan(2f), scan(4f))
        val server = arrayListOf(fromServer(scans[0], MatchedScanState.OK), fromServer(scans[1], MatchedScanState.WARNING),
            fromServer(scans[2], MatchedScanState.ERROR))
        val helper = MatchedScanStoreHelper()
        helper.insertScans(server, listOf(IndexObject().apply { fileName = "f1" }), "D1")

        // processMatchedScans returns the guid of the ERROR scan.
        assertEquals(server[2].matchedScanGuid, helper.processMatchedScans("D1"))
        // The server's matched scans replace the local ones on the item.
        assertEquals(server.map { it.matchedScanGuid }, item.getMatchedScans().map { it.matchedScanGuid })
        assertTrue(item.isError() && item.isWarning())
        // The ERROR scan is left out of the accepted quantity, so it is 1 + 2 = 3.
        assertEquals(3f, item.getAcceptedScannedQuantity())
        // The indexes stored with the scans are given the document guid D1.
        assertEquals(listOf("D1"), IndexObjectDao().getByItemsToVerifyGuid("D1")!!.map { it.itemsToVerifyGuid })
    }

    @Test
    fun failedStoreOnDuplicateIndexLeavesNothingBehind() {
        // This scan stays unuploaded, so its local match should still be listed at the end.
        val local = scan(1f, uploaded = false)
        // An index named f1 already exists, so the helper's own insert of f1 fails.
        IndexObjectDao().apply { insertIndex(IndexObject().apply { fileName = "f1" }) }.close()
        val server = fromServer(local, MatchedScanState.OK)
        val dao = MatchedScanDao() // held open, as the app's screens hold theirs

        MatchedScanStoreHelper().insertScans(arrayListOf(server), listOf(IndexObject().apply { fileName = "f1" }), "D1")

        // Nothing of the failed write is visible, even to a DAO opened before it, and the local
        // scan still waits for upload.
        assertNull(dao.getByGuid(server.matchedScanGuid))
        assertEquals(listOf(local.matchedScan!!.matchedScanGuid), toUpload().map { it.matchedScan!!.matchedScanGuid })
        dao.close()
    }

    @Test
    fun correctionDeactivatesAnUploadedScanAndDeletesOneNotYetSent() {
        val uploaded = scan(3f)
        val notSent = scan(2f, uploaded = false)

        listOf(uploaded, notSent).forEach {
            val done = CountDownLatch(1)
            // The correction reports through the callback, and the latch waits up to five seconds
            // for it.
            ScannedItemHelper().makeCorrectScannedItem(MatchedScanDao().getByGuid(it.matchedScan!!.matchedScanGuid)!!) { done.countDown() }
            assertTrue(done.await(5, TimeUnit.SECONDS))
        }

        assertFalse(ScannedItemDao().getByGuid(uploaded.scannedItemGuid)!!.isActive)
        assertNull(ScannedItemDao().getByGuid(notSent.scannedItemGuid))
        // The single correction to send refers to the uploaded scan, with quantity 0 and 3 before.
        // Nothing is sent for the deleted scan.
        val correction = toUpload().single()
        assertEquals(uploaded.scannedItemGuid, correction.correctedScannedItemGuid)
        assertEquals(listOf(0f, 3f), listOf(correction.quantity, correction.quantityBeforeCorrected))
        // With both scans corrected, nothing remains accepted.
        assertEquals(0f, item.getAcceptedScannedQuantity())
    }

    @Test
    fun scanLookupsKeepToTheDocumentScanned() {
        insert("D1", item("I1", "C1").apply { lotNumber = "L1" })
        // D2's item shares code C1, the lot, and the ean and name of D1's item, so each lookup
        // must keep to the document it is given.
        insert("D2", item("I2", "C1").apply { ean = "590I1"; name = "Apap I1"; lotNumber = "L1" })

        val dao = ItemToVerifyDao()
        assertEquals(listOf("I2"), dao.getItemToVerifies("D2", "590I1").map { it.guid })
        assertEquals(listOf("I2"), dao.getItemToVerifies("D2", "Apap I1", ScannedCodeType.WITHOUT_EAN).map { it.guid })
        // The lot is given as "l1" yet matches "L1".
        assertEquals("I2", dao.getItemToVerify("D2", "C1", "l1")?.guid)
        // Without a document guid, code C1 resolves to I1.
        assertEquals("I1", CodeDao().getItemToVerify("C1")?.guid)
        dao.close()
    }

    @Test
    fun updatesAreStoredAndReported() {
        insert("D1", item("I1"))
        val uploaded = scan(3f)
        val indexes = IndexObjectDao()
        indexes.insertIndex(IndexObject().apply { fileName = "f1"; date = "1"; itemsToVerifyGuid = "D1" })
        // update returns true and replaces the date stored for f1.
        assertTrue(indexes.update(IndexObject().apply { fileName = "f1"; date = "2"; itemsToVerifyGuid = "D1" }))
        assertEquals("2", indexes.getByFileName("f1")!!.date)
        indexes.deleteIndexRealms("D1")
        assertTrue(indexes.getByItemsToVerifyGuid("D1")!!.isEmpty())
        indexes.close()

        val documents = ItemsToVerifyDao()
        assertTrue(documents.updateItemsToVerify(documents.getByGuid("D1")!!.apply { duration = 5 }))
        assertEquals(5L, documents.getByGuid("D1")!!.duration)
        documents.close()

        val previous = ScannedItemDao().getByGuid(uploaded.scannedItemGuid)!!.apply { quantityBeforeCorrected = 3f }
        val matched = MatchedScanDao().getByGuid(uploaded.matchedScan!!.matchedScanGuid)!!.apply { isActive = false }
        // The previous scan's quantityBeforeCorrected is written together with the new, empty scan
        // and matched scan.
        ScannedItemDao().apply { saveCorrectScannedItem(previous, ScannedItem(), matched, MatchedScan()) }.close()
        assertEquals(3f, ScannedItemDao().getByGuid(uploaded.scannedItemGuid)!!.quantityBeforeCorrected)
        assertTrue(MatchedScanDao().update(matched))
    }

    @Test
    fun failedInsertOfAKnownGuidLeavesTheStoreWritable() {
        insert("D1")
        val matched = MatchedScan().apply { itemsToVerifyGuid = "D1" }
        MatchedScanDao().apply { insertMatchedScan(matched) }.close()

        // Inserting a known guid again throws IllegalArgumentException, for a document and for a
        // matched scan alike.
        assertThrows(IllegalArgumentException::class.java) { insert("D1") }
        assertThrows(IllegalArgumentException::class.java) { MatchedScanDao().insertMatchedScan(matched) }

        // After both failures the store still accepts new writes.
        insert("D2")
        assertEquals(listOf("D1", "D2"), ItemsToVerifyDao().getAllItemsToVerifies().map { it.guid })
    }
}
