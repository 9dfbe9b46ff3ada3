/*
 * Stores and looks up items to verify in the default Realm. It turns ItemToVerify objects into
 * ItemToVerifyRealm rows along with their codes, and maps rows back through ItemToVerifyMapper.
 * Each dao holds one Realm instance, opened when it is constructed, so it belongs to the thread
 * that created it and must be released with close. Most lookups refresh that instance first, then
 * search by EAN and fall back to the linked CodeRealm rows. If nothing matches and the code is
 * shorter than 13 characters, they retry with the code left-padded with zeros. Writes either run
 * in their own transaction or join one the caller has already begun.
 */
package pl.selvalor.ks_aow.model.dao

import com.vicpin.krealmextensions.query
import com.vicpin.krealmextensions.queryFirst
import com.vicpin.krealmextensions.querySorted
import io.realm.Case
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort
import pl.selvalor.ks_aow.model.CodeRealm
import pl.selvalor.ks_aow.model.ItemToVerifyRealm
import pl.selvalor.ks_aow.pojo.ItemToVerify
import pl.selvalor.ks_aow.pojo.ItemToVerifyMapper
import pl.selvalor.ks_aow.pojo.ScannedCodeType

class ItemToVerifyDao {

    /**
     * Opened once per dao and held until close; Realm instances are confined to their thread, so
     * the dao must not be shared across threads.
     */
    private val realm: Realm = Realm.getDefaultInstance()

    /**
     * Wraps the two-argument insert in its own transaction. On any exception it cancels the
     * transaction if it is still open and rethrows, so an item is never committed with only some
     * of its codes.
     */
    fun insertItem(itemToVerify: ItemToVerify) {

        realm.beginTransaction()
        try {
            insertItem(itemToVerify, realm)
            realm.commitTransaction()
        } catch (e: Exception) {
            if (realm.isInTransaction) realm.cancelTransaction()
            throw e
        }

    }

    /**
     * The caller must already be in a transaction on the given realm. createObject uses guid as
     * the primary key, so a guid that already exists makes it throw. Returns the managed row,
     * which is tied to that realm.
     */
    fun insertItem(itemToVerify: ItemToVerify, realm: Realm): ItemToVerifyRealm {
        val itemToVerifyRealm = realm.createObject(ItemToVerifyRealm::class.java, itemToVerify.guid)
        itemToVerifyRealm.itemGuid = itemToVerify.itemGuid
        itemToVerifyRealm.blozNumber = itemToVerify.blozNumber
        // A null or blank name is stored as an empty string, so name is never null on rows written
        // here. nameLowerCase is lowercased with the default locale and is the first sort key in
        // getAllItemsToVerify.
        val itemName = if (itemToVerify.name.isNullOrBlank()) "" else itemToVerify.name!!
        itemToVerifyRealm.name = itemName
        itemToVerifyRealm.nameLowerCase = itemName.toLowerCase()
        itemToVerifyRealm.form = itemToVerify.form
        itemToVerifyRealm.dose = itemToVerify.dose
        itemToVerifyRealm.packageCode = itemToVerify.packageCode
        itemToVerifyRealm.expiryDate = itemToVerify.expiryDate
        itemToVerifyRealm.lotNumber = itemToVerify.lotNumber
        itemToVerifyRealm.quantity = itemToVerify.quantity
        itemToVerifyRealm.deliveryNumber = itemToVerify.deliveryGuid
        itemToVerifyRealm.deliveryDate = itemToVerify.deliveryDate
        itemToVerifyRealm.ean = itemToVerify.ean

        // CodeDao receives the same realm and parent row, so the codes join the caller's
        // transaction; a null codes list adds no codes and null entries are skipped.
        val codeDao = CodeDao()
        itemToVerify.codes?.forEach {
            if (it != null) {
                codeDao.insertCode(it, itemToVerifyRealm, realm)
            }
        }
        codeDao.close()
        return itemToVerifyRealm
    }

    fun getByGuid(guid: String): ItemToVerifyRealm? {

        return ItemToVerifyRealm().queryFirst {
            equalTo("guid", guid)
        }
    }

    /**
     * Returns the items of one list with quantity above 0. Named items come first, sorted by
     * lowercase name and then dose; unnamed items follow, sorted the same way. Two queries are
     * used so that blank names do not sort ahead of real ones.
     */
    fun getAllItemsToVerify(itemsToVerifyGuid: String): List<ItemToVerify> {
        realm.refresh()
        val result: MutableList<ItemToVerify> = ArrayList()
        val mapper = ItemToVerifyMapper()
        val names = listOf("nameLowerCase", "dose")
        val sorts = listOf(Sort.ASCENDING, Sort.ASCENDING)

        val queryRealm: MutableList<ItemToVerifyRealm> = ArrayList()

        queryRealm.addAll(ItemToVerifyRealm().querySorted(names, sorts) {
            equalTo("itemsToVerifyRealm.guid", itemsToVerifyGuid)
                    .isNotEmpty("name")
                    .isNotNull("name")
                    .greaterThan("quantity", 0f)
        })

        // Complements the first query: the same list and quantity filter, but only rows whose name
        // is empty or null, so no row appears in both.
        queryRealm.addAll(ItemToVerifyRealm().querySorted(names, sorts) {
            equalTo("itemsToVerifyRealm.guid", itemsToVerifyGuid)
                    .and()
                    .greaterThan("quantity", 0f)
                    .and()
                    .beginGroup()
                    .isEmpty("name")
                    .or()
                    .isNull("name")
                    .endGroup()
        })
        for (itemToVerifyRealm in queryRealm) {
            result.add(mapper.fromRealm(itemToVerifyRealm))
        }
        return result
    }

    /**
     * Collects every item in the list whose EAN equals the code, then adds the items reached
     * through a matching CodeRealm. An item found both ways appears once, in its EAN position.
     */
    fun getItemToVerifies(itemsToVerifyGuid: String, code: String): ArrayList<ItemToVerify> {
        realm.refresh()
        var result: MutableList<ItemToVerify> = ArrayList()
        val mapper = ItemToVerifyMapper()

        var itemsByEan: MutableList<ItemToVerifyRealm>
        itemsByEan = ItemToVerifyRealm().query {
            isNotNull("ean")
                    .equalTo("ean", code)
                    .equalTo("itemsToVerifyRealm.guid", itemsToVerifyGuid)
        }
        // Padding happens only when the exact EAN lookup finds nothing. For example, "12345"
        // becomes "0000000012345" (8 zeros and 5 digits make 13); codes of 13 or more characters
        // are never retried.
        if (itemsByEan.size == 0 && code.length < 13) {
            val newCode = "0".repeat(13 - code.length) + code
            itemsByEan = ItemToVerifyRealm().query {
                isNotNull("ean")
                        .equalTo("ean", newCode)
                        .equalTo("itemsToVerifyRealm.guid", itemsToVerifyGuid)
            }
        }
        for (itemToVerifyRealm in itemsByEan) {
            result.add(mapper.fromRealm(itemToVerifyRealm))
        }

        // matchingCodes - list by codes
        var matchingCodes: RealmResults<CodeRealm>
        matchingCodes = realm.where(CodeRealm::class.java)
                .equalTo("code", code)
                .equalTo("itemToVerify.itemsToVerifyRealm.guid", itemsToVerifyGuid).findAll()
        // The code lookup gets its own padding retry, independent of whether the EAN lookup needed
        // one.
        if (matchingCodes.size == 0 && code.length < 13) {
            val newCode = "0".repeat(13 - code.length) + code
            matchingCodes = realm.where(CodeRealm::class.java)
                    .equalTo("code", newCode)
                    .equalTo("itemToVerify.itemsToVerifyRealm.guid", itemsToVerifyGuid).findAll()
        }

        for (codeRealm in matchingCodes) {
            // The query filters on a path through itemToVerify, so every matched code has a linked
            // item here.
            val item = codeRealm.itemToVerify!!

            // Deduplicates by guid against everything collected so far, including items found by
            // EAN.
            val contains = result.any { c -> c.guid == item.guid }
            if (!contains) result.add(mapper.fromRealm(item))

        }

        // The cast holds because result is always created as an ArrayList.
        return result as ArrayList<ItemToVerify>
    }

    /**
     * Dispatches on the scan type. CODE uses the EAN and code search; WITHOUT_EAN treats code as
     * an exact, case-sensitive item name with no padding; any other type yields an empty list.
     */
    fun getItemToVerifies(itemsToVerifyGuid: String, code: String, type: ScannedCodeType): ArrayList<ItemToVerify> {

        val result: ArrayList<ItemToVerify>?
        when (type) {
            ScannedCodeType.CODE -> result = getItemToVerifies(itemsToVerifyGuid, code)
            ScannedCodeType.WITHOUT_EAN -> {
                realm.refresh()
                result = ArrayList()
                val mapper = ItemToVerifyMapper()

                val itemsByName: MutableList<ItemToVerifyRealm> = ItemToVerifyRealm().query {
                    isNotNull("name")
                            .equalTo("name", code)
                            .equalTo("itemsToVerifyRealm.guid", itemsToVerifyGuid)
                }

                for (itemToVerifyRealm in itemsByName) {
                    result.add(mapper.fromRealm(itemToVerifyRealm))
                }

            }
            else -> {
                result = ArrayList()
            }
        }


        return result
    }

    /**
     * Returns the first item matching both code and lot, with lot compared case-insensitively, or
     * null. The EAN lookup, including its padded retry, is tried fully before the code lookup.
     */
    fun getItemToVerify(itemsToVerifyGuid: String, code: String, lot: String): ItemToVerify? {
        realm.refresh()
        val mapper = ItemToVerifyMapper()


        var itemByEan: ItemToVerifyRealm? = ItemToVerifyRealm().queryFirst {
            isNotNull("ean")
                    .equalTo("ean", code)
                    .equalTo("itemsToVerifyRealm.guid", itemsToVerifyGuid)
                    .equalTo("lotNumber", lot, Case.INSENSITIVE)
        }

        if (itemByEan == null && code.length < 13) {
            val newCode = "0".repeat(13 - code.length) + code
            itemByEan = ItemToVerifyRealm().queryFirst {
                isNotNull("ean")
                        .equalTo("ean", newCode)
                        .equalTo("itemsToVerifyRealm.guid", itemsToVerifyGuid)
                        .equalTo("lotNumber", lot, Case.INSENSITIVE)
            }
        }
        // Returns early, so the code lookup runs only when no EAN match exists.
        itemByEan?.let {
            return mapper.fromRealm(it)
        }

        // matchingCode - list by codes
        var matchingCode: CodeRealm?
        matchingCode = realm.where(CodeRealm::class.java)
                .equalTo("code", code)
                .equalTo("itemToVerify.itemsToVerifyRealm.guid", itemsToVerifyGuid)
                .equalTo("itemToVerify.lotNumber", lot, Case.INSENSITIVE).findFirst()
        if (matchingCode == null && code.length < 13) {
            val newCode = "0".repeat(13 - code.length) + code
            matchingCode = realm.where(CodeRealm::class.java)
                    .equalTo("code", newCode)
                    .equalTo("itemToVerify.itemsToVerifyRealm.guid", itemsToVerifyGuid)
                    .equalTo("itemToVerify.lotNumber", lot, Case.INSENSITIVE)
                    .findFirst()
        }
        // A matching code whose item link is null falls through to null.
        matchingCode?.let {
            it.itemToVerify?.let { itemToVerifyRealm ->
                return mapper.fromRealm(itemToVerifyRealm)
            }
        }

        return null
    }

    /**
     * Like the lot-only lookup, but a non-blank expiryDate must equal the stored string exactly.
     * Only the code lookups retry with padding; the EAN lookups here use the code as given.
     */
    fun getItemToVerify(itemsToVerifyGuid: String, code: String, lot: String, expiryDate: String): ItemToVerify? {
        realm.refresh()
        val mapper = ItemToVerifyMapper()


        var itemByEan: ItemToVerifyRealm?
        if (expiryDate.isNotBlank()) {
            itemByEan = ItemToVerifyRealm().queryFirst {
                isNotNull("ean")
                        .equalTo("ean", code)
                        .equalTo("itemsToVerifyRealm.guid", itemsToVerifyGuid)
                        .equalTo("lotNumber", lot, Case.INSENSITIVE)
                        .equalTo("expiryDate", expiryDate)
            }
        } else {
            // without an expiry date, match only items with no lot and no expiry date
            itemByEan = ItemToVerifyRealm().queryFirst {
                // In this branch the lot argument is not used; a row matches only if its lot is
                // null or empty and its expiry date is null.
                isNotNull("ean")
                        .equalTo("ean", code)
                        .equalTo("itemsToVerifyRealm.guid", itemsToVerifyGuid)
                        .beginGroup()
                        .isNull("lotNumber")
                        .or()
                        .equalTo("lotNumber", "")
                        .endGroup()
                        .isNull("expiryDate")
            }
        }

        itemByEan?.let {
            return mapper.fromRealm(it)
        }

        // matchingCode - list by codes
        var matchingCode: CodeRealm?
        if (expiryDate.isNotBlank()) {
            matchingCode = realm.where(CodeRealm::class.java)
                    .equalTo("code", code)
                    .equalTo("itemToVerify.itemsToVerifyRealm.guid", itemsToVerifyGuid)
                    .equalTo("itemToVerify.lotNumber", lot, Case.INSENSITIVE)
                    .equalTo("itemToVerify.expiryDate", expiryDate)
                    .findFirst()
            if (matchingCode == null && code.length < 13) {
                val newCode = "0".repeat(13 - code.length) + code
                matchingCode = realm.where(CodeRealm::class.java)
                        .equalTo("code", newCode)
                        .equalTo("itemToVerify.itemsToVerifyRealm.guid", itemsToVerifyGuid)
                        .equalTo("itemToVerify.lotNumber", lot, Case.INSENSITIVE)
                        .equalTo("itemToVerify.expiryDate", expiryDate)
                        .findFirst()
            }
        } else {
            // Without an expiry date the code lookup still matches lot case-insensitively and
            // requires a null expiry date on the item.
            matchingCode = realm.where(CodeRealm::class.java)
                    .equalTo("code", code)
                    .equalTo("itemToVerify.itemsToVerifyRealm.guid", itemsToVerifyGuid)
                    .equalTo("itemToVerify.lotNumber", lot, Case.INSENSITIVE)
                    .isNull("itemToVerify.expiryDate").findFirst()
            if (matchingCode == null && code.length < 13) {
                val newCode = "0".repeat(13 - code.length) + code
                matchingCode = realm.where(CodeRealm::class.java)
                        .equalTo("code", newCode)
                        .equalTo("itemToVerify.itemsToVerifyRealm.guid", itemsToVerifyGuid)
                        .equalTo("itemToVerify.lotNumber", lot, Case.INSENSITIVE)
                        .isNull("itemToVerify.expiryDate")
                        .findFirst()
            }
        }

        matchingCode?.let {
            it.itemToVerify?.let { itemToVerifyRealm ->
                return mapper.fromRealm(itemToVerifyRealm)
            }
        }

        return null
    }

    /**
     * Returns live RealmResults bound to this dao's realm; they are usable only on its thread and
     * until close is called.
     */
    fun getRawItems() : List<ItemToVerifyRealm> {
        return realm.where(ItemToVerifyRealm::class.java).findAll()
    }

    fun deleteAllItems() {
        // executeTransaction commits on success and cancels if the block throws, so the delete is
        // all or nothing across every list.
        realm.executeTransaction { it.where(ItemToVerifyRealm::class.java).findAll().deleteAllFromRealm() }
    }

    /**
     * Any managed rows or results obtained from this realm become invalid after this call.
     */
    fun close() {
        realm.close()
    }
}
