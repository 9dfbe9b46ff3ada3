/*
 * Keeps index records, keyed by file name, that tie a file to a date and an items-to-verify guid.
 * Inserts and deletes go through the realm this DAO holds: either the one passed in, or the
 * default instance, which is refreshed on creation. update and the lookups use the
 * krealmextensions helpers rather than the held instance. The caller must call close to release
 * the held realm.
 */
package pl.selvalor.ks_aow.model.dao

import com.vicpin.krealmextensions.query
import com.vicpin.krealmextensions.queryFirst
import com.vicpin.krealmextensions.save

import io.realm.Realm
import io.realm.kotlin.createObject
import io.realm.kotlin.where

import pl.selvalor.ks_aow.model.IndexObjectRealm
import pl.selvalor.ks_aow.model.MatchedScanRealm
import pl.selvalor.ks_aow.pojo.IndexMapper
import pl.selvalor.ks_aow.pojo.IndexObject

class IndexObjectDao(private val realm: Realm) : Dao() {


    constructor() : this(Realm.getDefaultInstance()) {
        realm.refresh()
    }

    fun insertIndex(index: IndexObject) {
        realm.apply {
            beginTransaction()
            // If the write fails, the transaction is cancelled before the exception is rethrown,
            // so the held realm is not left stuck in a write.
            try {
                insertIndex(index, this)
                commitTransaction()
            } catch (e: Exception) {
                if (isInTransaction) cancelTransaction()
                throw e
            }
        }
    }

    fun insertIndex(index: IndexObject, realm: Realm): IndexObjectRealm {
        // The file name is the primary key. Inserting a name that already exists makes Realm
        // throw, and the wrapper above then rolls back the transaction.
        return realm.createObject<IndexObjectRealm>(index.fileName).apply {
            date = index.date
            itemsToVerifyGuid = index.itemsToVerifyGuid
        }
    }

    fun update(index: IndexObject): Boolean {
        // A null file name cannot be looked up, so this returns false without touching storage.
        // Otherwise it returns true only when a stored record was found and saved back.
        index.fileName ?: return false
        return IndexObjectRealm().queryFirst { equalTo("fileName", index.fileName!!) }?.apply {
            date = index.date
            itemsToVerifyGuid = index.itemsToVerifyGuid
        }?.save() != null
    }

    fun getByFileName(fileName: String): IndexObject? {
        return IndexObjectRealm().queryFirst { equalTo("fileName", fileName) }?.let { IndexMapper().fromRealm(it) }
    }

    fun getByItemsToVerifyGuid(itemsToVerifyGuid: String): List<IndexObject>? {
        // Brings the held realm up to the latest committed state before the lookup.
        realm.refresh()
        return IndexObjectRealm().query {
            equalTo("itemsToVerifyGuid", itemsToVerifyGuid)
        }?.let(IndexMapper()::fromRealm)
    }


    fun isExist(fileName: String): Boolean = getByFileName(fileName) != null

    fun deleteIndexRealms(itemsToVerifyGuid: String) {
        realm.executeTransaction {
            it.where<IndexObjectRealm>().equalTo("itemsToVerifyGuid", itemsToVerifyGuid).findAll()
                    .deleteAllFromRealm()
        }
    }

    /**
     * Returns live managed results from the held realm, which stay valid only until close is
     * called.
     */
    fun getRawMatchedScanRealms(): List<MatchedScanRealm> = realm.where<MatchedScanRealm>().findAll()


    fun deleteAll() {
        realm.executeTransaction {
            it.where<IndexObjectRealm>().findAll().deleteAllFromRealm()
        }
    }

    fun close() {
        realm.close()
    }

}
