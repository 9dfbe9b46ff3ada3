/*
 * Stores scanned code strings in Realm, each linked to an item-to-verify record, and looks those
 * records up again by code. Each instance opens the default Realm when it is built and keeps it
 * until close is called, so callers must call close. insertItem wraps insertCode in its own
 * transaction. insertCode needs the realm it is given to be in a write transaction already. Reads
 * map CodeRealm objects to plain strings or to ItemToVerify values through the mappers.
 */
package pl.selvalor.ks_aow.model.dao

import io.realm.Case
import io.realm.Realm
import io.realm.kotlin.createObject
import io.realm.kotlin.where

import pl.selvalor.ks_aow.model.CodeRealm
import pl.selvalor.ks_aow.model.ItemToVerifyRealm
import pl.selvalor.ks_aow.pojo.ItemCodeMapper
import pl.selvalor.ks_aow.pojo.ItemToVerify
import pl.selvalor.ks_aow.pojo.ItemToVerifyMapper

class CodeDao : Dao() {

    /**
     * Held for the object's whole life and released only by close. Realm instances are
     * thread-confined, so use this DAO on the thread that created it.
     */
    private val realm: Realm = Realm.getDefaultInstance()

    fun insertItem(code: String, itemToVerifyRealm: ItemToVerifyRealm) {
        realm.apply {
            beginTransaction()
            insertCode(code, itemToVerifyRealm, this)
            commitTransaction()
        }
    }

    /**
     * Must run inside a write transaction on the given realm. Each new object gets a fresh random
     * GUID as its primary key, so inserting the same code twice creates two entries rather than
     * replacing one.
     */
    fun insertCode(code: String, itemToVerifyRealm: ItemToVerifyRealm, realm: Realm) {
        realm.createObject<CodeRealm>(generateGuid()).apply {
            this.code = code
            this.itemToVerify = itemToVerifyRealm
        }
    }


    fun getAllCodes(): List<String> {
        val result = mutableListOf<String>()
        val mapper = ItemCodeMapper()
        realm.where<CodeRealm>().findAll().forEach {
            result.add(mapper.fromRealm(it))
        }
        return result
    }

    fun getCodes(itemToVerifyGuid: String): List<String> {
        val result = mutableListOf<String>()
        val mapper = ItemCodeMapper()
        // Filters through the link field, so only codes whose linked item has this guid are
        // returned.
        realm.where<CodeRealm>().equalTo("itemToVerify.guid", itemToVerifyGuid).findAll().forEach {
            result.add(mapper.fromRealm(it))
        }
        return result
    }

    fun getItemToVerify(code: String): ItemToVerify? {
        val mapper = ItemToVerifyMapper()
        // Uses only the first matching code. The result is null when no code matches or when the
        // match has no linked item.
        return realm.where<CodeRealm>().equalTo("code", code).findFirst()?.itemToVerify?.let { mapper.fromRealm(it) }
    }

    fun getItemToVerify(code: String, lot: String): ItemToVerify? {
        val mapper = ItemToVerifyMapper()
        // The code must match exactly, but the lot is compared ignoring case: lot "ab12" matches a
        // stored "AB12".
        return realm.where<CodeRealm>().equalTo("code", code).equalTo("itemToVerify.lotNumber",lot,Case.INSENSITIVE)
                .findFirst()?.itemToVerify?.let { mapper.fromRealm(it) }
    }


    fun deleteAllItems() {
        realm.executeTransaction {
            it.where<CodeRealm>().findAll().deleteAllFromRealm()
        }
    }



    fun close(){
        realm.close()
    }

}
