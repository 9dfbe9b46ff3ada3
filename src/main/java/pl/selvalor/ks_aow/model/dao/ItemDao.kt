/*
 * Creates item rows and reads them back, either by guid or by EAN within an items-to-verify group.
 * The insert overloads without a realm argument use the held realm. Every insert sets a createdAt
 * time, which defaults to now. Lookups refresh the held realm first and then query through
 * krealmextensions.
 */
package pl.selvalor.ks_aow.model.dao

import com.vicpin.krealmextensions.queryFirst

import io.realm.Realm
import io.realm.kotlin.createObject

import java.util.Date

import pl.selvalor.ks_aow.model.ItemRealm
import pl.selvalor.ks_aow.pojo.Item
import pl.selvalor.ks_aow.pojo.ItemMapper

class ItemDao(realm: Realm? = null) : Dao() {

    /**
     * A realm passed to the constructor is used as is; otherwise the default instance is opened
     * here. close releases whichever one is held.
     */
    private val realm: Realm = realm ?: Realm.getDefaultInstance()



    fun insert(item: Item, realm: Realm): ItemRealm? {
        return insert(item, Date(), realm)
    }

    fun insert(item: Item): ItemRealm? {
        return insert(item, realm)
    }


    fun insert(item: Item, createdAt: Date, realm: Realm): ItemRealm? {
        // Runs its own executeTransaction, so call it only when the given realm is not already in
        // a write. The object is filled inside that transaction and returned afterwards, still
        // managed.
        val guid = generateGuid()
        var itemRealm: ItemRealm? = null
        realm.executeTransaction {
            itemRealm = realm.createObject<ItemRealm>(guid).apply {
                blozNumber = item.blozNumber
                dose = item.dose
                ean = item.ean
                form = item.form
                itemPackage = item.itemPackage
                name = item.name
                this.createdAt = createdAt
                this.code = item.code
                this.itemsToVerifyGuid = item.itemsToVerifyGuid
            }
        }
        return itemRealm
    }

    fun insert(item: Item, createdAt: Date): ItemRealm?{
        return insert(item, createdAt, realm)
    }

    fun getRealmByGuid(guid: String): ItemRealm? {
        realm.refresh()
        return ItemRealm().queryFirst { equalTo("guid", guid) }
    }

    fun getByEan(ean: String?, itemsToVerifyGuid: String): pl.selvalor.ks_aow.pojo.Item? {
        realm.refresh()
        // A null EAN returns null at once. Otherwise the first item matching both the EAN and the
        // group guid is mapped, or null is returned when none matches.
        ean?.let {
            ItemRealm().queryFirst { equalTo("ean", it).equalTo("itemsToVerifyGuid", itemsToVerifyGuid) }?.let {
                return ItemMapper().fromRealm(it)
            }
        }
        return null
    }

    fun close() {
        realm.close()
    }


}
