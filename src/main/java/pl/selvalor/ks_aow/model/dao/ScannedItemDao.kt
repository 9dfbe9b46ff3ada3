/*
 * Stores scanned items as ScannedItemRealm records in Realm, together with their linked
 * MatchedScanRealm records, and reads them back as ScannedItem objects. Each DAO holds one default
 * Realm instance that is opened on construction, refreshed before most reads and transactions, and
 * released by close(). Most writes come in pairs: a public method that opens a transaction on the
 * held realm, and an overload taking a Realm that must run inside a transaction the caller already
 * opened. Most reads query MatchedScanRealm rows filtered by active and processed flags, map the
 * linked scanned item through ScannedItemMapper and sometimes attach the mapped matched scan. The
 * flowable variants repeat that mapping on every emission of the underlying query.
 */
package pl.selvalor.ks_aow.model.dao

import com.vicpin.krealmextensions.query
import com.vicpin.krealmextensions.queryAsFlowable
import com.vicpin.krealmextensions.queryFirst
import com.vicpin.krealmextensions.save
import io.reactivex.Flowable
import io.realm.Case
import io.realm.Realm
import pl.selvalor.ks_aow.model.MatchedScanRealm
import pl.selvalor.ks_aow.model.ScannedItemRealm
import pl.selvalor.ks_aow.pojo.ItemToVerify
import pl.selvalor.ks_aow.pojo.MatchedScan
import pl.selvalor.ks_aow.pojo.MatchedScanMapper
import pl.selvalor.ks_aow.pojo.ScannedCodeType
import pl.selvalor.ks_aow.pojo.ScannedItem
import pl.selvalor.ks_aow.pojo.ScannedItemMapper
import java.util.Date

/**
 * Extends Dao for generateGuid, which supplies a primary key whenever an incoming item has no
 * non-empty guid.
 */
class ScannedItemDao : Dao() {

    /**
     * Opened once per DAO and held until close(); like any Realm instance it may only be used on
     * the thread that created it, so a DAO must stay on that thread and be closed when done.
     */
    private val realm: Realm = Realm.getDefaultInstance()

    init {
        // Brings the new instance up to the latest committed version, so the first reads see
        // writes made through other instances.
        realm.refresh()
    }

    /**
     * Refreshes before beginning, so the handler works on current data. A failure inside the
     * handler cancels the transaction and is not rethrown. Callers that need to know the outcome
     * set a flag inside the handler, as markAsUploadScannedItem and saveCorrectScannedItem do.
     */
    fun executeTransaction(complationHandler: (Realm) -> Unit) {
        realm.refresh()
        realm.beginTransaction()

        try {
            complationHandler.invoke(realm)
            realm.commitTransaction()
        } catch (_: Exception) {
            realm.cancelTransaction()
        }
    }

    /**
     * Unlike executeTransaction, this rethrows the failure after rolling back. The isInTransaction
     * check avoids cancelling when no transaction is still open.
     */
    fun insertScannedItem(scannedItem: ScannedItem) {
        realm.beginTransaction()
        try {
            insertScannedItem(scannedItem, realm)
            realm.commitTransaction()
        } catch (e: Exception) {
            if (realm.isInTransaction) realm.cancelTransaction()
            throw e
        }
    }

    /**
     * Must run inside an open write transaction on the given realm, because createObject writes.
     * The primary key is the item's guid when it is non-empty; a null or empty guid takes a
     * generated one instead.
     */
    fun insertScannedItem(scannedItem: ScannedItem, realm: Realm) {
        val scannedItemRealm: ScannedItemRealm =
            realm.createObject(
                ScannedItemRealm::class.java,
                if (scannedItem.scannedItemGuid?.isNotEmpty() == true) {
                    scannedItem.scannedItemGuid
                } else {
                    super.generateGuid()
                }
            )
        scannedItemRealm.itemsToVerifyGuid = scannedItem.itemsToVerifyGuid
        scannedItemRealm.correctedScannedItemGuid = scannedItem.correctedScannedItemGuid
        scannedItemRealm.userGuid = scannedItem.userGuid
        scannedItemRealm.itemBlozNumber = scannedItem.itemBlozNumber
        scannedItemRealm.itemName = scannedItem.itemName
        scannedItemRealm.itemGuid = scannedItem.itemGuid
        scannedItemRealm.scannedCode = scannedItem.scannedCode
        // A blank expiry date is stored as null, so the isNull("scannedItem.expiryDate") filters
        // in flowableScannedItems also match items that were entered with a blank date.
        scannedItemRealm.expiryDate = if (scannedItem.expiryDate.isNullOrBlank()) null else scannedItem.expiryDate
        scannedItemRealm.lotNumber = scannedItem.lotNumber
        scannedItemRealm.quantity = scannedItem.quantity
        scannedItemRealm.quantityBeforeCorrected = scannedItem.quantityBeforeCorrected
        scannedItemRealm.deliveryGuid = scannedItem.deliveryGuid
        scannedItemRealm.kowalVerificationMessage = scannedItem.kowalVerificationMessage
        scannedItemRealm.kowalVerificationResult = scannedItem.kowalVerificationResult
        // Marks the record as pending upload. The upload queries select on this flag, and
        // markAsUploadScannedItem clears it.
        scannedItemRealm.localUpdate = true
        scannedItemRealm.notes = scannedItem.notes
        // Both timestamps are set to the moment of creation, while the upload time is copied from
        // the incoming item.
        scannedItemRealm.createdAt = Date()
        scannedItemRealm.updatedAt = Date()
        scannedItemRealm.uploadetAt = scannedItem.uploadAt
        scannedItemRealm.isActive = true
        scannedItemRealm.duration = scannedItem.duration
        scannedItemRealm.scannedCodeSource = scannedItem.scannedCodeSource
        scannedItemRealm.scannedCodeType = scannedItem.scannedCodeType

        // The matched scan is created in the same realm and transaction, then linked back to the
        // new record. A separate MatchedScanDao is opened for the call and closed straight after.
        scannedItem.matchedScan?.let { match ->
            val matchedScanDao = MatchedScanDao()
            val matchedScanRealm = matchedScanDao.insertMatchedScan(match, realm, this)
            matchedScanRealm.scannedItem = scannedItemRealm
            matchedScanDao.close()
        }
    }

    /**
     * Wraps the three-argument update in executeTransaction. It returns null when the guid is null
     * or no stored record has that guid, and also when the handler fails before ref is assigned,
     * since that failure is swallowed.
     */
    fun updateScannedItem(
        scannedItem: ScannedItem,
        localUpdate: Boolean
    ): ScannedItemRealm? {
        var ref: ScannedItemRealm? = null

        executeTransaction {
            ref = updateScannedItem(scannedItem, localUpdate, realm)
        }

        return ref
    }

    /**
     * The caller must already hold an open transaction on this DAO's realm, because the update
     * writes fields without opening one.
     */
    fun updateScannedItemWithoutTransaction(
        scannedItem: ScannedItem,
        localUpdate: Boolean
    ): ScannedItemRealm? {
        return updateScannedItem(scannedItem, localUpdate, realm)
    }

    /**
     * Copies every field through the two-argument update, then overrides localUpdate with the
     * given flag. Passing false stores the change without queuing the record for upload.
     */
    fun updateScannedItem(
        scannedItem: ScannedItem,
        localUpdate: Boolean,
        realm: Realm
    ): ScannedItemRealm? {
        // A null guid returns at once without any lookup or write.
        if (scannedItem.scannedItemGuid == null) {
            return null
        }

        val scannedItemRealm = updateScannedItem(scannedItem, realm)
        scannedItemRealm?.let {
            scannedItemRealm.localUpdate = localUpdate
            scannedItemRealm.save()
        }

        return scannedItemRealm
    }

    /**
     * Leaves the stored localUpdate flag unchanged, unlike the overloads that take one.
     */
    fun updateScannedItem(scannedItem: ScannedItem): ScannedItemRealm? {
        return updateScannedItem(scannedItem, realm)
    }

    fun updateScannedItem(
        scannedItem: ScannedItem,
        realm: Realm
    ): ScannedItemRealm? {
        // Returns null for a null guid, so the non-null assertion below only runs after this check
        // has passed.
        scannedItem.scannedItemGuid ?: return null

        val scannedItemRealm: ScannedItemRealm? =
            getRealmByGuid(scannedItem.scannedItemGuid!!)

        scannedItemRealm?.let {
            scannedItemRealm.itemsToVerifyGuid = scannedItem.itemsToVerifyGuid
            scannedItemRealm.correctedScannedItemGuid = scannedItem.correctedScannedItemGuid
            scannedItemRealm.userGuid = scannedItem.userGuid
            scannedItemRealm.itemGuid = scannedItem.itemGuid
            scannedItemRealm.itemName = scannedItem.itemName
            scannedItemRealm.itemBlozNumber = scannedItem.itemBlozNumber
            scannedItemRealm.scannedCode = scannedItem.scannedCode
            scannedItemRealm.expiryDate =
                if (scannedItem.expiryDate.isNullOrBlank()) null else scannedItem.expiryDate
            scannedItemRealm.lotNumber = scannedItem.lotNumber
            scannedItemRealm.quantity = scannedItem.quantity
            scannedItemRealm.quantityBeforeCorrected = scannedItem.quantityBeforeCorrected
            scannedItemRealm.deliveryGuid = scannedItem.deliveryGuid
            scannedItemRealm.kowalVerificationMessage = scannedItem.kowalVerificationMessage
            scannedItemRealm.kowalVerificationResult = scannedItem.kowalVerificationResult
            scannedItemRealm.notes = scannedItem.notes
            // createdAt is left as stored; the active flag is copied, so processing a correction
            // can deactivate or restore a scan.
            scannedItemRealm.isActive = scannedItem.isActive
            scannedItemRealm.updatedAt = Date()
            // The upload time is copied as given, so an incoming null uploadAt clears a stored
            // upload time.
            scannedItemRealm.uploadetAt = scannedItem.uploadAt
            scannedItemRealm.duration = scannedItem.duration
            scannedItemRealm.scannedCodeSource = scannedItem.scannedCodeSource
            scannedItemRealm.scannedCodeType = scannedItem.scannedCodeType

            // The linked matched scan is only updated when its guid is set and a record with that
            // guid already exists; this path never creates a matched scan.
            val matchedScanDao = MatchedScanDao()
            if (scannedItem.matchedScan?.matchedScanGuid != null
                && matchedScanDao.isExist(scannedItem.matchedScan!!.matchedScanGuid!!)
            ) {
                matchedScanDao.update(scannedItem.matchedScan!!)
            }
            matchedScanDao.close()

            scannedItemRealm.save()
        }

        return scannedItemRealm
    }

    /**
     * Clears the pending-upload flag and stamps the upload time inside a transaction. It returns
     * false when the guid is null or no stored record has that guid.
     */
    fun markAsUploadScannedItem(scannedItem: ScannedItem): Boolean {
        scannedItem.scannedItemGuid ?: return false

        var marked = false
        executeTransaction {
            getRealmByGuid(scannedItem.scannedItemGuid!!)?.let { scannedItemRealm ->
                scannedItemRealm.localUpdate = false
                scannedItemRealm.uploadetAt = Date()
                scannedItemRealm.save()
                marked = true
            }
        }

        return marked
    }

    /**
     * Opens its own transaction with no rollback, so it cannot be called while a transaction is
     * already open on this realm. Inside an existing transaction, use the two-argument form.
     */
    fun delete(scannedItem: ScannedItem) {
        realm.beginTransaction()
        delete(scannedItem, realm)
        realm.commitTransaction()
    }

    /**
     * Removes the matched scans whose scannedItemGuid equals the item's guid first, and then the
     * scanned item record itself.
     */
    fun delete(scannedItem: ScannedItem, realm: Realm) {
        realm
            .where(MatchedScanRealm::class.java)
            .equalTo("scannedItemGuid", scannedItem.scannedItemGuid)
            .findAll()
            .deleteAllFromRealm()

        realm
            .where(ScannedItemRealm::class.java)
            .equalTo("guid", scannedItem.scannedItemGuid)
            .findAll()
            .deleteAllFromRealm()
    }

    /**
     * Records a correction as one transaction. The previous scan is rewritten with its new values,
     * a new scan is created from actualScannedItem, the new matched scan is inserted and the
     * previous matched scan is updated. It returns false for a null guid on actualScannedItem.
     * saved is set as the handler's last step, so an exception in any earlier step leaves it false
     * and cancels every write.
     */
    fun saveCorrectScannedItem(
        previousScannedItem: ScannedItem?,
        actualScannedItem: ScannedItem,
        previousMatchedScan: MatchedScan,
        actualMatchedScan: MatchedScan
    ): Boolean {
        actualScannedItem.scannedItemGuid ?: return false

        var saved = false
        executeTransaction {

            val matchedScanDao = MatchedScanDao()

            // The previous record is looked up only when a previous item with a guid is given; if
            // no record is found, that rewrite is skipped and the rest still runs.
            val previousScannedItemRealm: ScannedItemRealm? =
                if (previousScannedItem?.scannedItemGuid != null)
                    getRealmByGuid(previousScannedItem.scannedItemGuid!!)
                else null

            previousScannedItem?.let { item ->
                previousScannedItemRealm?.let { previousItemRealm ->
                    previousItemRealm.itemsToVerifyGuid = item.itemsToVerifyGuid
                    previousItemRealm.correctedScannedItemGuid = item.correctedScannedItemGuid
                    previousItemRealm.userGuid = item.userGuid
                    previousItemRealm.itemName = item.itemName
                    previousItemRealm.itemGuid = item.itemGuid
                    previousItemRealm.itemBlozNumber = item.itemBlozNumber
                    previousItemRealm.scannedCode = item.scannedCode
                    previousItemRealm.expiryDate =
                        if (item.expiryDate.isNullOrBlank()) null else item.expiryDate
                    previousItemRealm.lotNumber = item.lotNumber
                    previousItemRealm.quantity = item.quantity
                    previousItemRealm.quantityBeforeCorrected = item.quantityBeforeCorrected
                    previousItemRealm.deliveryGuid = item.deliveryGuid
                    previousItemRealm.notes = item.notes
                    // The previous record is stored as not pending upload, so the upload queries
                    // skip it. isActive is copied, so the caller decides whether the old scan
                    // stays active.
                    previousItemRealm.localUpdate = false
                    previousItemRealm.isActive = item.isActive
                    previousItemRealm.updatedAt = Date()
                    previousItemRealm.save()
                }
            }

            // The primary key is the guid of actualScannedItem when it is non-empty. A guid
            // already present in the table makes createObject throw, which cancels the whole
            // correction and returns false.
            val scannedItemRealm: ScannedItemRealm =
                realm.createObject(
                    ScannedItemRealm::class.java,
                    if (actualScannedItem.scannedItemGuid?.isNotEmpty() == true) {
                        actualScannedItem.scannedItemGuid
                    } else {
                        super.generateGuid()
                    }
                )
            scannedItemRealm.itemsToVerifyGuid = actualScannedItem.itemsToVerifyGuid
            scannedItemRealm.correctedScannedItemGuid = actualScannedItem.correctedScannedItemGuid
            // This is the only place in this class that writes correctedMatchedScanGuid.
            scannedItemRealm.correctedMatchedScanGuid = actualScannedItem.correctedMatchedScanGuid
            scannedItemRealm.userGuid = actualScannedItem.userGuid
            scannedItemRealm.itemName = actualScannedItem.itemName
            scannedItemRealm.itemGuid = actualScannedItem.itemGuid
            scannedItemRealm.itemBlozNumber = actualScannedItem.itemBlozNumber
            scannedItemRealm.scannedCode = actualScannedItem.scannedCode
            scannedItemRealm.expiryDate = if (actualScannedItem.expiryDate.isNullOrBlank())
                null else actualScannedItem.expiryDate
            scannedItemRealm.lotNumber = actualScannedItem.lotNumber
            scannedItemRealm.quantity = actualScannedItem.quantity
            scannedItemRealm.quantityBeforeCorrected = actualScannedItem.quantityBeforeCorrected
            scannedItemRealm.deliveryGuid = actualScannedItem.deliveryGuid
            scannedItemRealm.notes = actualScannedItem.notes
            scannedItemRealm.localUpdate = true
            scannedItemRealm.createdAt = Date()
            scannedItemRealm.updatedAt = Date()
            scannedItemRealm.isActive = true
            // Duration is reset to 0. The verification message and result, the upload time and the
            // code source and type are not copied to the new record.
            scannedItemRealm.duration = 0

            // Inserts the new matched scan before updating the previous one, both inside the same
            // transaction as the scanned item changes.
            actualMatchedScan?.let { actualMatchedScan ->
                matchedScanDao.insertMatchedScan(actualMatchedScan, realm, this)
            }

            previousMatchedScan?.let { previousMatchedScan ->
                matchedScanDao.update(previousMatchedScan)
            }

            matchedScanDao.close()
            saved = true
        }
        return saved
    }

    /**
     * Returns every active scan in the group, whether or not it has a matched scan. Unlike most
     * reads here, it does not refresh the realm first.
     */
    fun getAllScannedItems(itemsToVerifyGuid: String): MutableList<ScannedItem> {
        val result = ArrayList<ScannedItem>()

        val list = ScannedItemRealm().query {
            equalTo(
                "itemsToVerifyGuid",
                itemsToVerifyGuid
            ).equalTo("isActive", true)
        }
        val mapper = ScannedItemMapper()
        for (item in list) {
            result.add(mapper.fromRealm(item))
        }

        return result
    }

    /**
     * Same group filter as above, narrowed to records still flagged for upload.
     */
    fun getAllScannedItemsTuUpload(itemsToVerifyGuid: String): MutableList<ScannedItem> {
        val result = ArrayList<ScannedItem>()

        val list = ScannedItemRealm().query {
            equalTo("itemsToVerifyGuid", itemsToVerifyGuid)
                .equalTo("localUpdate", true)
                .equalTo("isActive", true)
        }
        val mapper = ScannedItemMapper()
        for (item in list) {
            result.add(mapper.fromRealm(item))
        }

        return result
    }

    /**
     * Returns scans in the group whose matched scan has no item to verify, where both records are
     * active, the scan is processed and the quantity is above 0. The matched scan is not attached
     * to the results.
     */
    fun getAllScannedItemsWithountItemtoVerify(
        itemsToVerifyGuid: String
    ): MutableList<ScannedItem> {

        this.realm.refresh()

        val result = ArrayList<ScannedItem>()

        val list = MatchedScanRealm().query {
            equalTo("itemsToVerifyGuid", itemsToVerifyGuid)
                .isNull("itemToVerifyGuid")
                .isNotNull("scannedItem")
                .equalTo("scannedItem.isActive", true)
                .equalTo("isActive", true)
                .equalTo("isProcessed", true)
                .greaterThan("scannedItem.quantity", 0F)
        }

        val mapper = ScannedItemMapper()
        for (item in list) {
            result.add(mapper.fromRealm(item.scannedItem!!))
        }

        return result
    }

    /**
     * Same unassigned-scan filter as above, narrowed by value according to type. NOTES compares
     * the notes exactly, WITHOUT_EAN compares the item name exactly, and any other type compares
     * the scanned code. Each result carries its mapped matched scan.
     */
    fun getAllScannedItemsWithoutItemtoVerify(
        itemsToVerifyGuid: String,
        value: String,
        type: ScannedCodeType
    ): MutableList<ScannedItem> {

        this.realm.refresh()

        val result = ArrayList<ScannedItem>()

        val list = when (type) {

            ScannedCodeType.NOTES -> {
                MatchedScanRealm().query {
                    equalTo("itemsToVerifyGuid", itemsToVerifyGuid)
                        .isNull("itemToVerifyGuid")
                        .isNotNull("scannedItem")
                        .equalTo("scannedItem.notes", value)
                        .equalTo("scannedItem.isActive", true)
                        .equalTo("isActive", true)
                        .equalTo("isProcessed", true)
                        .greaterThan("scannedItem.quantity", 0F)
                }
            }

            ScannedCodeType.WITHOUT_EAN -> {
                MatchedScanRealm().query {
                    equalTo("itemsToVerifyGuid", itemsToVerifyGuid)
                        .isNull("itemToVerifyGuid")
                        .isNotNull("scannedItem")
                        .equalTo("scannedItem.itemName", value)
                        .equalTo("scannedItem.isActive", true)
                        .equalTo("isActive", true)
                        .equalTo("isProcessed", true)
                        .greaterThan("scannedItem.quantity", 0F)
                }
            }

            else -> {
                // A blank value is compared by equality. Any other value is a substring match, so
                // "5901" finds a scan whose code is "05901234".
                if (value.isBlank()) {
                    MatchedScanRealm().query {
                        equalTo("itemsToVerifyGuid", itemsToVerifyGuid)
                            .isNull("itemToVerifyGuid")
                            .isNotNull("scannedItem")
                            .equalTo("scannedItem.scannedCode", value)
                            .equalTo("scannedItem.isActive", true)
                            .equalTo("isActive", true)
                            .equalTo("isProcessed", true)
                            .greaterThan("scannedItem.quantity", 0F)
                    }
                } else {
                    MatchedScanRealm().query {
                        equalTo("itemsToVerifyGuid", itemsToVerifyGuid)
                            .isNull("itemToVerifyGuid")
                            .isNotNull("scannedItem")
                            .contains("scannedItem.scannedCode", value)
                            .equalTo("scannedItem.isActive", true)
                            .equalTo("isActive", true)
                            .equalTo("isProcessed", true)
                            .greaterThan("scannedItem.quantity", 0F)
                    }
                }

            }
        }

        val scannedItemMapper = ScannedItemMapper()
        val matchedScanMapper = MatchedScanMapper()
        for (matchedScanRealm in list) {
            val item = scannedItemMapper.fromRealm(matchedScanRealm.scannedItem!!)
            item.matchedScan = matchedScanMapper.fromRealm(matchedScanRealm)
            result.add(item)
        }

        return result
    }


    /**
     * Finds scans in the group whose code contains scannedCode, covering scans both with and
     * without an item to verify. Each result carries its matched scan.
     */
    fun getAllScannedItems(
        itemsToVerifyGuid: String,
        scannedCode: String
    ): MutableList<ScannedItem> {

        this.realm.refresh()

        val result = ArrayList<ScannedItem>()

        val list = if (scannedCode.isBlank()) {
            MatchedScanRealm().query {
                equalTo("itemsToVerifyGuid", itemsToVerifyGuid)
                    .isNotNull("scannedItem")
                    .contains("scannedItem.scannedCode", scannedCode)
                    .equalTo("scannedItem.isActive", true)
                    .equalTo("isActive", true)
                    .equalTo("isProcessed", true)
                    .greaterThan("scannedItem.quantity", 0F)
            }
        } else {
            MatchedScanRealm().query {
                equalTo(
                    "itemsToVerifyGuid",
                    itemsToVerifyGuid
                ).isNotNull("scannedItem")
                    .contains("scannedItem.scannedCode", scannedCode)
                    .equalTo("scannedItem.isActive", true)
                    .equalTo("isActive", true)
                    .equalTo("isProcessed", true)
                    .greaterThan("scannedItem.quantity", 0F)
            }
        }
        val scannedItemMapper = ScannedItemMapper()
        val matchedScanMapper = MatchedScanMapper()
        for (matchedScanRealm in list) {
            val item = scannedItemMapper.fromRealm(matchedScanRealm.scannedItem!!)
            item.matchedScan = matchedScanMapper.fromRealm(matchedScanRealm)
            result.add(item)
        }

        return result
    }

    /**
     * Selects by the matched scan's itemToVerifyGuid alone, with no group filter. Only active,
     * processed scans with a quantity above 0 are returned, each with its matched scan attached.
     */
    fun getAllScannedItems(itemToVerify: ItemToVerify): MutableList<ScannedItem> {

        this.realm.refresh()

        val result = ArrayList<ScannedItem>()

        val list = MatchedScanRealm().query {
            equalTo("itemToVerifyGuid", itemToVerify.guid)
                .equalTo("scannedItem.isActive", true)
                .greaterThan("scannedItem.quantity", 0F)
                .equalTo("isActive", true)
                .equalTo("isProcessed", true)
        }
        val scannedItemMapper = ScannedItemMapper()
        val matchedScanMapper = MatchedScanMapper()
        for (matchedScanRealm in list) {
            val item = scannedItemMapper.fromRealm(matchedScanRealm.scannedItem!!)
            item.matchedScan = matchedScanMapper.fromRealm(matchedScanRealm)
            result.add(item)
        }

        return result
    }


    /**
     * Returns the mapped item, or null when no record has this guid.
     */
    fun getByGuid(guid: String): ScannedItem? {
        val element: ScannedItemRealm = ScannedItemRealm().queryFirst { equalTo("guid", guid) }
            ?: return null
        val mapper = ScannedItemMapper()
        return mapper.fromRealm(element)
    }

    /**
     * Queries through the library's extension rather than through the held realm.
     */
    fun getRealmByGuid(guid: String): ScannedItemRealm? {
        return ScannedItemRealm().queryFirst { equalTo("guid", guid) }
    }

    /**
     * Queries through the given realm, so the result belongs to that realm and can be modified
     * inside its open transaction.
     */
    fun getRealmByGuid(guid: String, realm: Realm): ScannedItemRealm? {
        return realm.where(ScannedItemRealm::class.java).equalTo("guid", guid).findFirst()
    }


    fun isExist(guid: String): Boolean {
        return getRealmByGuid(guid) != null
    }

    /**
     * Returns the held realm's results for the whole table, usable only while this DAO is open and
     * on its thread.
     */
    fun getRawScannedItemRealms(): MutableList<ScannedItemRealm> {
        return this.realm.where(ScannedItemRealm::class.java).findAll()
    }

    /**
     * Deletes only the pending-upload scans among those returned for the item to verify. Each item
     * is deleted in its own transaction, along with its matched scans, so this must not be called
     * inside an open transaction.
     */
    fun deleteAllScansToUpload(itemToVerify: ItemToVerify) {
        getAllScannedItems(itemToVerify)
            .filter { item -> item.localUpdate }
            .forEach { item -> delete(item) }
    }

    /**
     * Removes every ScannedItemRealm row; MatchedScanRealm rows are not touched here.
     */
    fun deleteAll() {
        realm.executeTransaction { realm ->
            realm.where(ScannedItemRealm::class.java)
                .findAll()
                .deleteAllFromRealm()
        }
    }

    /**
     * Must be called once the DAO is no longer needed. After this, the held realm and any results
     * taken from it can no longer be used.
     */
    fun close() {
        this.realm.close()
    }


    /**
     * Returns scans in the group that are still flagged for upload and have an active, processed
     * matched scan, each with that matched scan attached. There is no quantity filter, so scans
     * with quantity 0 are included.
     */
    fun scannedItemsToUpload(itemsToVerifyGuid: String): MutableList<ScannedItem> {

        this.realm.refresh()

        val result = mutableListOf<ScannedItem>()

        val matchedScanRealms = MatchedScanRealm().query {
            equalTo("itemsToVerifyGuid", itemsToVerifyGuid)
                .equalTo("scannedItem.isActive", true)
                .equalTo("isActive", true)
                .equalTo("isProcessed", true)
                .equalTo("scannedItem.localUpdate", true)
        }

        for (matchedScanRealm in matchedScanRealms) {
            matchedScanRealm.scannedItem?.let { scannedItemRealm ->
                val scannedItem = ScannedItemMapper().fromRealm(scannedItemRealm)
                scannedItem.matchedScan = MatchedScanMapper().fromRealm(matchedScanRealm)
                result.add(scannedItem)
            }
        }
        return result
    }

    /**
     * Loads every active, processed, unassigned scan with a quantity above 0 in the group, then
     * filters them in memory by comparing value against a field chosen by type.
     */
    fun scannedItemsWithoutItemToVerify(
        itemsToVerifyGuid: String,
        value: String,
        type: ScannedCodeType
    ): MutableList<ScannedItem> {

        this.realm.refresh()

        val result = mutableListOf<ScannedItem>()

        val matchedScanRealms = MatchedScanRealm().query {
            equalTo("itemsToVerifyGuid", itemsToVerifyGuid)
                .isNull("itemToVerifyGuid")
                .equalTo("scannedItem.isActive", true)
                .equalTo("isActive", true)
                .equalTo("isProcessed", true)
                .greaterThan("scannedItem.quantity", 0f)
        }
        for (matchedScanRealm in matchedScanRealms) {
            matchedScanRealm.scannedItem?.let { scannedItemRealm ->
                val scannedItem = ScannedItemMapper().fromRealm(scannedItemRealm)

                // CODE compares the mapped ean, NOTES the notes and WITHOUT_EAN the item name, all
                // by exact equality. Any other type adds nothing, so the result is empty.
                if ((type == ScannedCodeType.CODE && (scannedItem.ean == value))
                    || (type == ScannedCodeType.NOTES && (scannedItem.notes == value))
                    || (type == ScannedCodeType.WITHOUT_EAN && (scannedItem.itemName == value))
                ) {
                    scannedItem.matchedScan = MatchedScanMapper().fromRealm(matchedScanRealm)
                    result.add(scannedItem)
                }
            }
        }

        return result
    }

    /**
     * Each emission of the query is mapped again into a new list. Matched scans without a linked
     * item are dropped, and the matched scan is not attached.
     */
    fun flowableScannedItems(itemToVerifyGuid: String): Flowable<List<ScannedItem>> {

        return MatchedScanRealm().queryAsFlowable {
            equalTo("itemToVerifyGuid", itemToVerifyGuid)
                .equalTo("scannedItem.isActive", true)
                .equalTo("isActive", true)
                .equalTo("isProcessed", true)
                .greaterThan("scannedItem.quantity", 0F)
        }.map { results ->
            results.mapNotNull { matchedScanRealm ->
                matchedScanRealm.scannedItem?.let { scannedItemRealm ->
                    val mapper = ScannedItemMapper()
                    mapper.fromRealm(scannedItemRealm)
                }
            }
        }
    }

    /**
     * The upload counterpart of the flowable above: same mapping, but selected by group and
     * pending-upload flag, with no quantity filter.
     */
    fun flowableScannedItemsToUpload(itemsToVerifyGuid: String): Flowable<List<ScannedItem>> {
        return MatchedScanRealm().queryAsFlowable {
            equalTo("itemsToVerifyGuid", itemsToVerifyGuid)
                .equalTo("scannedItem.isActive", true)
                .equalTo("isActive", true)
                .equalTo("isProcessed", true)
                .equalTo("scannedItem.localUpdate", true)
        }.map { results ->
            results.mapNotNull { matchedScanRealm ->
                matchedScanRealm.scannedItem?.let { scannedItemRealm ->
                    val mapper = ScannedItemMapper()
                    mapper.fromRealm(scannedItemRealm)
                }
            }
        }
    }

    /**
     * Emits unassigned, active, processed scans with a quantity above 0 that match a code, lot and
     * expiry date exactly. A null lot or a blank expiry requires the stored field to be null,
     * while a given lot matches without regard to case. For example, lot "ab12" with a null expiry
     * takes the second branch and matches a stored "AB12" whose expiry is null.
     */
    fun flowableScannedItems(
        scannedCode: String,
        lot: String?,
        expiryDate: String?
    ): Flowable<List<ScannedItem>> {

        // Only a null lot counts as absent, whereas for the expiry date both null and blank count,
        // which matches how insert and update store a blank expiry as null.
        val matchedScansFlowable = if (lot == null && expiryDate.isNullOrBlank()) {

            MatchedScanRealm().queryAsFlowable {
                isNull("itemToVerifyGuid")
                    .equalTo("scannedItem.scannedCode", scannedCode)
                    .isNull("scannedItem.lotNumber")
                    .isNull("scannedItem.expiryDate")
                    .equalTo("scannedItem.isActive", true)
                    .equalTo("isActive", true)
                    .equalTo("isProcessed", true)
                    .greaterThan("scannedItem.quantity", 0F)
            }

        } else if (expiryDate.isNullOrBlank()) {

            MatchedScanRealm().queryAsFlowable {
                isNull("itemToVerifyGuid")
                    .equalTo("scannedItem.scannedCode", scannedCode)
                    .equalTo("scannedItem.lotNumber", lot, Case.INSENSITIVE)
                    .isNull("scannedItem.expiryDate")
                    .equalTo("scannedItem.isActive", true)
                    .equalTo("isActive", true)
                    .equalTo("isProcessed", true)
                    .greaterThan("scannedItem.quantity", 0F)
            }

        } else if (lot == null) {

            MatchedScanRealm().queryAsFlowable {
                isNull("itemToVerifyGuid")
                    .equalTo("scannedItem.scannedCode", scannedCode)
                    .isNull("scannedItem.lotNumber")
                    .equalTo("scannedItem.expiryDate", expiryDate)
                    .equalTo("scannedItem.isActive", true)
                    .equalTo("isActive", true)
                    .equalTo("isProcessed", true)
                    .greaterThan("scannedItem.quantity", 0F)
            }

        } else {

            MatchedScanRealm().queryAsFlowable {
                isNull("itemToVerifyGuid")
                    .equalTo("scannedItem.scannedCode", scannedCode)
                    .equalTo("scannedItem.lotNumber", lot, Case.INSENSITIVE)
                    .equalTo("scannedItem.expiryDate", expiryDate)
                    .equalTo("scannedItem.isActive", true)
                    .equalTo("isActive", true)
                    .equalTo("isProcessed", true)
                    .greaterThan("scannedItem.quantity", 0F)
            }
        }

        // Maps each emission to scanned items, dropping matched scans that have no linked item.
        return matchedScansFlowable.map { results ->
            results.mapNotNull { matchedScanRealm ->
                matchedScanRealm.scannedItem?.let { scannedItemRealm ->
                    val mapper = ScannedItemMapper()
                    mapper.fromRealm(scannedItemRealm)
                }
            }
        }
    }
}
