/*
 * Realm model of an item awaiting verification, which satisfies BaseRealm through its guid primary
 * key. Lookups by lower-cased name, expiry date and lot number are indexed. The codes field is a
 * backlink that lists each CodeRealm whose itemToVerify points at this object, and getRealmCodes
 * copies it into an array.
 */
package pl.selvalor.ks_aow.model

import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.Index
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey

open class ItemToVerifyRealm(
        @PrimaryKey
        override var guid: String? = null,

        var itemGuid: String? = null,

        var blozNumber: String? = null,

        var name: String? = null,

        @Index
        var nameLowerCase: String? = null,

        var form: String? = null,

        var dose: String? = null,

        var packageCode: String? = null,

        @Index
        var expiryDate: String? = null,

        @Index
        var lotNumber: String? = null,

        var quantity: Float? = null,

        var deliveryGuid: String? = null,

        var deliveryNumber: String? = null,

        var deliveryDate: String? = null,

        var itemsToVerifyRealm: ItemsToVerifyRealm? = null,

        var ean: String? = null,

        @LinkingObjects("itemToVerify")
        val codes: RealmResults<CodeRealm>? = null


) : RealmObject(), BaseRealm {

   fun getRealmCodes() : Array<CodeRealm> {
        // When codes is still null, as its default leaves it, an empty array is returned instead
        // of null.
        return if (codes != null) codes.toTypedArray() else emptyArray()
   }
}
