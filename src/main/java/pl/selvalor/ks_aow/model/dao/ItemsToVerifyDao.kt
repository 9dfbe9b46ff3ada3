/*
 * Stores and reads verification batches in Realm, keyed by guid, together with their child items,
 * codes, index objects and document info. The class opens its own default Realm instance when
 * constructed. Insert, getAllItemsToVerifies, getRawItemsToVerifies and deleteAllItemsToVerifies
 * use that instance; the other methods use krealmextensions helpers instead. Stored batches are
 * turned back into plain ItemsToVerify objects through ItemsToVerifyMapper. Callers must call
 * close when finished so the instance is released.
 */
package pl.selvalor.ks_aow.model.dao

import com.vicpin.krealmextensions.delete
import com.vicpin.krealmextensions.executeTransaction
import com.vicpin.krealmextensions.query
import com.vicpin.krealmextensions.queryFirst
import com.vicpin.krealmextensions.save
import io.realm.Realm
import pl.selvalor.ks_aow.model.CodeRealm
import pl.selvalor.ks_aow.model.DocInfoRealm
import pl.selvalor.ks_aow.model.IndexObjectRealm
import pl.selvalor.ks_aow.model.ItemToVerifyRealm
import pl.selvalor.ks_aow.model.ItemsToVerifyRealm
import pl.selvalor.ks_aow.model.ItemsToVerifyStatus
import pl.selvalor.ks_aow.pojo.ItemsToVerify
import pl.selvalor.ks_aow.pojo.ItemsToVerifyMapper

class ItemsToVerifyDao {
    /**
     * Realm instances are bound to the thread that opens them, so methods that use this field must
     * run on the thread that built the DAO.
     */
    private val realm: Realm = Realm.getDefaultInstance()

    /**
     * The parent, each child item and the optional doc info are written in one transaction, so
     * either all of them are stored or none. A guid that already exists makes createObject throw,
     * and the whole insert is rolled back.
     */
    fun insertItemsToVerify(itemsToVerify: ItemsToVerify) {
        val itemToVerifyDao = ItemToVerifyDao()
        realm.beginTransaction()
        try {
            val itemsToVerifyRealm = realm.createObject(ItemsToVerifyRealm::class.java, itemsToVerify.guid)

            itemsToVerifyRealm.apply {
                aiGroupId = itemsToVerify.aiGroupId
                correctionEnabled = itemsToVerify.correctionEnabled
                enableKowal = itemsToVerify.enableKowal
                itemsVisible = itemsToVerify.itemsVisible
                deliveryVisible = itemsToVerify.deliveryVisible
                useItemsDictionary = itemsToVerify.useItemsDictionary
                optionalExpiryDate = itemsToVerify.optionalExpiryDate
                optionalLotNumber = itemsToVerify.optionalLotNumber
                description = itemsToVerify.description
                url = itemsToVerify.url
                duration = itemsToVerify.duration
                singleScanCommit = itemsToVerify.singleScanCommit
            }

            itemsToVerify.items.forEach { item ->
                val itemToVerifyRealm = itemToVerifyDao.insertItem(item, realm)
                // This back-link to the parent is what deleteItemsToVerify queries through
                // ("itemsToVerifyRealm.guid") to find the children.
                itemToVerifyRealm.itemsToVerifyRealm = itemsToVerifyRealm
            }

            itemsToVerify.docInfo?.let {
                itemsToVerifyRealm.docInfo = DocInfoDao().insertDocInfo(it, realm)
            }

            realm.commitTransaction()
        } catch (e: Exception) {
            // The transaction is cancelled only if it is still open, and the exception is rethrown
            // to the caller.
            if (realm.isInTransaction) realm.cancelTransaction()
            throw e
        } finally {
            // Runs on success and on failure, so the helper DAO is always closed.
            itemToVerifyDao.close()
        }
    }

    /**
     * Returns false without writing when guid is null. Otherwise it copies only the scalar fields.
     * Items and docInfo are left unchanged.
     */
    fun updateItemsToVerify(itemsToVerify: ItemsToVerify): Boolean {
        return if (itemsToVerify.guid != null) {
            var updated = false
            executeTransaction {
                // updated becomes true only when a stored batch with this guid was found; the
                // value is set inside the lambda and read after executeTransaction returns.
                updated = getRawByGuid(itemsToVerify.guid!!)?.apply {
                    aiGroupId = itemsToVerify.aiGroupId
                    correctionEnabled = itemsToVerify.correctionEnabled
                    enableKowal = itemsToVerify.enableKowal
                    itemsVisible = itemsToVerify.itemsVisible
                    deliveryVisible = itemsToVerify.deliveryVisible
                    useItemsDictionary = itemsToVerify.useItemsDictionary
                    optionalExpiryDate = itemsToVerify.optionalExpiryDate
                    optionalLotNumber = itemsToVerify.optionalLotNumber
                    description = itemsToVerify.description
                    url = itemsToVerify.url
                    duration = itemsToVerify.duration
                    singleScanCommit = itemsToVerify.singleScanCommit
                }?.save() != null
            }
            return updated
        } else false
    }

    /**
     * Status is stored as the enum ordinal, so reordering ItemsToVerifyStatus constants changes
     * the meaning of stored rows. An unknown guid does nothing.
     */
    fun closeItemsToVerify(itemsToVerifyGuid: String) {
        getRawByGuid(itemsToVerifyGuid)?.let {
            executeTransaction { _ ->
                it.status = ItemsToVerifyStatus.Done.ordinal
                it.save()
            }
        }
    }

    /**
     * Removes everything in one transaction. Codes and items are matched through link paths to the
     * parent's guid, so they are deleted before the parent itself.
     */
    fun deleteItemsToVerify(itemsToVerifyGuid: String) {
        executeTransaction {
            getRawByGuid(itemsToVerifyGuid)?.let {
                it.docInfo?.guid?.let {
                    DocInfoRealm().delete { equalTo("guid", it) }
                }
            }
            IndexObjectRealm().delete { equalTo("itemsToVerifyGuid", itemsToVerifyGuid) }
            CodeRealm().delete { equalTo("itemToVerify.itemsToVerifyRealm.guid", itemsToVerifyGuid) }
            ItemToVerifyRealm().delete { equalTo("itemsToVerifyRealm.guid", itemsToVerifyGuid) }
            ItemsToVerifyRealm().delete { equalTo("guid", itemsToVerifyGuid) }
        }
    }

    /**
     * Returns null when no batch has this guid; otherwise returns a mapped copy.
     */
    fun getByGuid(guid: String): ItemsToVerify? =
        ItemsToVerifyRealm().queryFirst { equalTo("guid", guid) }?.let { ItemsToVerifyMapper().fromRealm(it) }

    fun getRawByGuid(guid: String): ItemsToVerifyRealm? = ItemsToVerifyRealm().queryFirst { equalTo("guid", guid) }

    /**
     * Maps every stored batch, whatever its status.
     */
    fun getAllItemsToVerifies(): List<ItemsToVerify> {
        val itemsToVerifiesList = mutableListOf<ItemsToVerify>()
        val mapper = ItemsToVerifyMapper()
        realm.where(ItemsToVerifyRealm::class.java).findAll().forEach { item ->
            itemsToVerifiesList.add(mapper.fromRealm(item!!))
        }
        return itemsToVerifiesList
    }

    fun getUndoneItemsToVerifies(): List<ItemsToVerify> {
        val itemsToVerifiesList = mutableListOf<ItemsToVerify>()
        val mapper = ItemsToVerifyMapper()
        realm.refresh()
        // Only batches whose status equals the Undone ordinal are kept.
        ItemsToVerifyRealm().query { equalTo("status", ItemsToVerifyStatus.Undone.ordinal) }.forEach { item ->
            itemsToVerifiesList.add(mapper.fromRealm(item!!))
        }
        return itemsToVerifiesList
    }

    /**
     * Returns live results from the field instance, valid only until close is called.
     */
    fun getRawItemsToVerifies(): MutableList<ItemsToVerifyRealm> {
        return realm.where(ItemsToVerifyRealm::class.java).findAll()
    }

    /**
     * Deletes only the parent objects; items, codes, index objects and doc info stay stored.
     */
    fun deleteAllItemsToVerifies() {
        realm.executeTransaction {
            it.where(ItemsToVerifyRealm::class.java).findAll().deleteAllFromRealm()
        }
    }

    fun close() {
        realm.close()
    }
}
