/*
 * Stores MatchedScanRealm records in Realm and reads them back, mostly as MatchedScan objects
 * built by MatchedScanMapper. Writes go through the held realm inside begin/commit, with a cancel
 * and rethrow on failure. The overloads that take a realm and a ScannedItemDao let a caller add
 * records inside a transaction it already holds. Guid and correction lookups use the
 * krealmextensions query helpers, while the item and local lookups query the held realm directly.
 * The owner of this object must call close when done, and refresh pulls in commits made elsewhere.
 */
package pl.selvalor.ks_aow.model.dao

import com.vicpin.krealmextensions.query
import com.vicpin.krealmextensions.queryFirst
import com.vicpin.krealmextensions.save
import io.realm.Realm
import java.util.Date
import pl.selvalor.ks_aow.model.MatchedScanRealm
import pl.selvalor.ks_aow.model.MatchedScanState
import pl.selvalor.ks_aow.pojo.MatchedScan
import pl.selvalor.ks_aow.pojo.MatchedScanMapper
import pl.selvalor.ks_aow.pojo.ScannedCodeType

/**
 * Wraps one Realm instance for the life of the object; all writes and the where() queries run
 * against it.
 */
class MatchedScanDao(private val realm: Realm) : Dao() {
    /**
     * Opens the default Realm, which close() later releases.
     */
    constructor() : this(Realm.getDefaultInstance())

    fun refresh() {
        realm.refresh()
    }
    /**
     * Method insert object
     *
     * @param matchedScan MatchedScan
     */
    fun insertMatchedScan(matchedScan: MatchedScan) {
        // A ScannedItemDao for this call only, closed in finally whether the insert succeeds or
        // fails.
        val scannedItemDao = ScannedItemDao()
        realm.beginTransaction()

        try {
            val objectRealm = insertMatchedScan(matchedScan, realm, scannedItemDao)
            // The overload above already links scannedItem under the same condition, so this sets
            // the same link again inside the same transaction.
            if (!matchedScan.scannedItemGuid.isNullOrBlank()) {
                objectRealm.scannedItem = scannedItemDao.getRealmByGuid(matchedScan.scannedItemGuid!!, realm)
            }

            realm.commitTransaction()
        } catch (e: Exception) {
            // The cancel runs only while a transaction is still open, so a failure after the
            // commit does not try to cancel; the exception is always rethrown.
            if (realm.isInTransaction) realm.cancelTransaction()
            throw e
        } finally {
            scannedItemDao.close()
        }
    }

    /**
     * Uses the caller's createdAt for both createdAt and updatedAt, and returns the managed object
     * created in the committed transaction.
     */
    fun insertMatchedScan(matchedScan: MatchedScan, createdAt: Date): MatchedScanRealm {
        val scannedItemDao = ScannedItemDao()

        realm.beginTransaction()

        try {
            val matchedScanRealm = insertMatchedScan(matchedScan, createdAt, realm, scannedItemDao)
            realm.commitTransaction()
            return matchedScanRealm
        } catch (e: Exception) {
            if (realm.isInTransaction) realm.cancelTransaction()
            throw e
        } finally {
            scannedItemDao.close()
        }
    }

    /**
     * Insert Object with realm and dao
     *
     * @param matchedScan  MatchedScan
     * @param realm Realm
     * @param scannedItemDao ScannedItemDao
     * @return MatchedScanRealm
     */
    fun insertMatchedScan(matchedScan: MatchedScan, realm: Realm, scannedItemDao: ScannedItemDao): MatchedScanRealm {
        // Stamps the new record with the current time for both timestamps.
        return insertMatchedScan(matchedScan, Date(), realm, scannedItemDao)
    }

    /**
     * Must be called inside an open write transaction on realm, because createObject writes
     * immediately.
     */
    fun insertMatchedScan(matchedScan: MatchedScan, createdAt: Date, realm: Realm, scannedItemDao: ScannedItemDao): MatchedScanRealm {
        // Keeps the pojo's guid when present, otherwise a new one; createObject takes it as the
        // primary key, so a guid that is already stored makes the call throw.
        val guid = (matchedScan.matchedScanGuid ?: super.generateGuid())
        val objectRealm = realm.createObject(MatchedScanRealm::class.java, guid)

        objectRealm.correctedMatchedScanGuid = matchedScan.correctedMatchedScanGuid
        objectRealm.info = matchedScan.info
        objectRealm.itemsToVerifyGuid = matchedScan.itemsToVerifyGuid
        objectRealm.scannedItemGuid = matchedScan.scannedItemGuid
        objectRealm.itemToVerifyGuid = matchedScan.itemToVerifyGuid
        objectRealm.quantity = matchedScan.quantity
        objectRealm.state = matchedScan.state
        objectRealm.isActive = matchedScan.isActive
        objectRealm.isProcessed = matchedScan.isProcessed
        objectRealm.isLocal = matchedScan.isLocal
        objectRealm.updatedAt = createdAt
        objectRealm.createdAt = createdAt
        // A null or blank scannedItemGuid leaves the scannedItem link unset, while the raw guid is
        // still copied above.
        if (!matchedScan.scannedItemGuid.isNullOrBlank()) {
            objectRealm.scannedItem = scannedItemDao.getRealmByGuid(matchedScan.scannedItemGuid!!, realm)
        }

        return objectRealm
    }

    /**
     * Method update MatchedScan
     *
     * @param matchedScan
     * @return Boolean
     */
    fun update(matchedScan: MatchedScan): Boolean {
        // Without a guid nothing can be looked up, so nothing is written and the result is false.
        if (matchedScan.matchedScanGuid == null) {
            return false
        }
        val objectRealm = getRealmByGuid(matchedScan.matchedScanGuid!!)
        // Copies the same fields as the insert except isLocal and createdAt, which keep their
        // stored values; updatedAt moves to now.
        objectRealm?.let {
            objectRealm.correctedMatchedScanGuid = matchedScan.correctedMatchedScanGuid
            objectRealm.info = matchedScan.info
            objectRealm.itemsToVerifyGuid = matchedScan.itemsToVerifyGuid
            objectRealm.scannedItemGuid = matchedScan.scannedItemGuid
            objectRealm.isActive = matchedScan.isActive
            objectRealm.isProcessed = matchedScan.isProcessed
            objectRealm.itemToVerifyGuid = matchedScan.itemToVerifyGuid
            objectRealm.quantity = matchedScan.quantity
            objectRealm.state = matchedScan.state
            objectRealm.updatedAt = Date()
            objectRealm.save()
        }

        // True only when a record with that guid was found and saved.
        return objectRealm != null
    }

    /**
     * Method take realm
     *
     * @param guid of record
     * @return MatchedScanRealm
     */
    fun getRealmByGuid(guid: String): MatchedScanRealm? {
        // Returns the first match or null; guid is expected to be unique.
        return MatchedScanRealm().queryFirst {
            equalTo("guid", guid)
        }
    }

    /**
     * Finds a record whose correctedMatchedScanGuid points at the given guid, ignoring whether it
     * is active or what state it has.
     */
    fun getCorrectedRealmByGuid(guid: String): MatchedScanRealm? {
        return MatchedScanRealm().queryFirst {
            equalTo("correctedMatchedScanGuid", guid)
        }
    }

    /**
     * Method return object by guid from Realm convert to Pojo
     *
     * @param guid String
     * @return MatchedScan
     */
    fun getByGuid(guid: String): MatchedScan? {
        val objectMapper = MatchedScanMapper()

        val results = MatchedScanRealm().queryFirst {
            equalTo("guid", guid)
        }

        // Null when no record matches, otherwise a mapped copy detached from Realm.
        return if (results != null) objectMapper.fromRealm(results) else null
    }

    // Tries active OK corrections first, then any active one, then any correction at all
    fun getCorrectByGuid(guid: String): MatchedScan? {
        val objectMapper = MatchedScanMapper()

        // State is matched by enum ordinal, so reordering MatchedScanState changes which stored
        // records count as OK.
        var results = MatchedScanRealm().queryFirst {
            equalTo("correctedMatchedScanGuid", guid).equalTo("isActive", true)
                    .equalTo("state", MatchedScanState.OK.ordinal)
        }
        if (results != null) return objectMapper.fromRealm(results)

        results = MatchedScanRealm().queryFirst {
            equalTo("correctedMatchedScanGuid", guid).equalTo("isActive", true)
        }
        if (results != null) return objectMapper.fromRealm(results)

        results = MatchedScanRealm().queryFirst {
            equalTo("correctedMatchedScanGuid", guid)
        }
        if (results != null) return objectMapper.fromRealm(results)

        return null
    }

    /**
     * Returns the list's unprocessed scans ordered by correctedMatchedScanGuid, with nulls first;
     * for example the values b, null and a come back as null, a, b.
     */
    fun getMatchedScansToProcessedByItemsToVerifyGuid(itemsToVerifyGuid: String): List<MatchedScan> {
        val objectMapper = MatchedScanMapper()

        val results = MatchedScanRealm()
                .query {
                    equalTo("itemsToVerifyGuid", itemsToVerifyGuid).equalTo("isProcessed", false)
                }
                .sortedBy { it.correctedMatchedScanGuid }

        // Gives an empty list instead of null when the query yields nothing.
        return results?.let { objectMapper.fromRealms(it) } ?: listOf()
    }

    /**
     * The same filter as the second fallback in getCorrectByGuid, with no preference for OK state.
     */
    fun getActiveCorrectByGuid(guid: String): MatchedScan? {
        val objectMapper = MatchedScanMapper()

        val results = MatchedScanRealm().queryFirst {
            equalTo("correctedMatchedScanGuid", guid).equalTo("isActive", true)
        }

        return if (results != null) objectMapper.fromRealm(results) else null
    }

    /**
     * Method check if object exist
     *
     * @param guid of record
     * @return true if a record with the guid exists
     */
    fun isExist(guid: String): Boolean {
        return getRealmByGuid(guid) != null
    }

    /**
     * Active, local scans of one scanned item, returned as live results from the held realm.
     */
    fun getLocalMatchedScanRealms(scannedItemGuid: String): List<MatchedScanRealm> {
        return realm.where(MatchedScanRealm::class.java)
                .equalTo("scannedItemGuid", scannedItemGuid)
                .equalTo("isLocal", true)
                .equalTo("isActive", true)
                .findAll()
    }

    /**
     * Only active, processed scans of one item within one list, mapped to pojos.
     */
    fun getMatchedScans(itemsToVerifyGuid: String, itemToVerifyGuid: String): List<MatchedScan> {
        val objectMapper = MatchedScanMapper()
        val results = realm.where(MatchedScanRealm::class.java)
                .equalTo("itemsToVerifyGuid", itemsToVerifyGuid)
                .equalTo("itemToVerifyGuid", itemToVerifyGuid)
                .equalTo("isActive", true)
                .equalTo("isProcessed", true)
                .findAll()

        return objectMapper.fromRealms(results)
    }

    fun matchedScansForEan(itemsToVerifyGuid: String, ean: String): List<MatchedScan> {
        // Refreshes first so the queries below see commits from other Realm instances.
        realm.refresh()
        val objectMapper = MatchedScanMapper()
        val itemToVerifiesForScannedCode: MutableList<MatchedScan> = mutableListOf()

        val itemToVerifyDao = ItemToVerifyDao()
        // Items of the list that match the ean; the map below uses !!, so an item without a guid
        // throws.
        val impactItemToVerifies = itemToVerifyDao.getItemToVerifies(itemsToVerifyGuid, ean)
        itemToVerifyDao.close()
        val impactItemToVerifyGuid = impactItemToVerifies.map { it.guid!! }
        // Active, processed scans with a positive quantity that point at any of those items.
        itemToVerifiesForScannedCode.addAll(objectMapper.fromRealms(MatchedScanRealm()
                .query {
                    `in`("itemToVerifyGuid", impactItemToVerifyGuid.toTypedArray())
                            .greaterThan("quantity", 0f)
                            .equalTo("isActive", true)
                            .equalTo("isProcessed", true)
                }))

        // Adds scans tied to no item whose scanned code contains the ean as a substring, so the
        // ean 123 also matches the code 0012345; a blank ean instead uses an exact match on an
        // empty scanned code.
        val unrelatedScannedItemToVerifies = objectMapper.fromRealms(if (ean.isNotBlank())
            MatchedScanRealm().query {
                isNull("itemToVerifyGuid")
                        .equalTo("itemsToVerifyGuid", itemsToVerifyGuid)
                        .contains("scannedItem.scannedCode", ean)
                        .equalTo("scannedItem.isActive", true)
                        .equalTo("isActive", true)
                        .equalTo("isProcessed", true)
                        .greaterThan("scannedItem.quantity", 0f)
            }
        else MatchedScanRealm().query {
            isNull("itemToVerifyGuid")
                    .equalTo("itemsToVerifyGuid", itemsToVerifyGuid)
                    .equalTo("scannedItem.scannedCode", "")
                    .equalTo("scannedItem.isActive", true)
                    .equalTo("isActive", true)
                    .equalTo("isProcessed", true)
                    .greaterThan("scannedItem.quantity", 0f)
        })
        // The two sets cannot overlap, because the first requires a non-null itemToVerifyGuid and
        // the second a null one.
        itemToVerifiesForScannedCode.addAll(unrelatedScannedItemToVerifies)

        return itemToVerifiesForScannedCode
    }

    fun matchedScansForUnrelatedScannedItem(itemsToVerifyGuid: String, value: String, type: ScannedCodeType): List<MatchedScan> {
        realm.refresh()
        val objectMapper = MatchedScanMapper()
        // NOTES compares the value with scannedItem.notes; every other type compares it with
        // scannedItem.itemName, both as exact matches.
        val results = when (type) {
            ScannedCodeType.NOTES -> MatchedScanRealm()
                    .query {
                        isNull("itemToVerifyGuid")
                                .equalTo("itemsToVerifyGuid", itemsToVerifyGuid)
                                .equalTo("scannedItem.notes", value)
                                .equalTo("scannedItem.isActive", true)
                                .equalTo("isActive", true)
                                .equalTo("isProcessed", true)
                                .greaterThan("scannedItem.quantity", 0f)
                    }
            else -> MatchedScanRealm()
                    .query {
                        isNull("itemToVerifyGuid")
                                .equalTo("itemsToVerifyGuid", itemsToVerifyGuid)
                                .equalTo("scannedItem.itemName", value)
                                .equalTo("scannedItem.isActive", true)
                                .equalTo("isActive", true)
                                .equalTo("isProcessed", true)
                                .greaterThan("scannedItem.quantity", 0f)
                    }
        }

        return objectMapper.fromRealms(results)
    }

    /**
     * Needs an open write transaction on the held realm; unlike getLocalMatchedScanRealms, it also
     * removes inactive local scans.
     */
    fun deleteLocalMatchedScanRealms(scannedItemGuid: String): Boolean {
        return realm.where(MatchedScanRealm::class.java)
                .equalTo("scannedItemGuid", scannedItemGuid)
                .equalTo("isLocal", true)
                .findAll()
                .deleteAllFromRealm()
    }

    /**
     * Every stored record, as live results that track later changes.
     */
    fun getRawMatchedScanRealms(): List<MatchedScanRealm> {
        return realm.where(MatchedScanRealm::class.java).findAll()
    }

    fun deleteAllMatchedScans() {
        // Runs in its own transaction, so it must not be called while one is already open on this
        // realm.
        realm.executeTransaction {
            it.where(MatchedScanRealm::class.java).findAll().deleteAllFromRealm()
        }
    }

    /**
     * Releases the held realm; live results returned earlier stop being usable after this.
     */
    fun close() {
        realm.close()
    }
}
