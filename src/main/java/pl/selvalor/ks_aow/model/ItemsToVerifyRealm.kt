/*
 * Realm model of a verification list: a primary-keyed record of settings and flags, whose child
 * ItemToVerifyRealm rows are reached through a backlink exposed as an array.
 */
package pl.selvalor.ks_aow.model

import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey

open class ItemsToVerifyRealm : RealmObject(), BaseRealm {
    @PrimaryKey
    override var guid: String? = null
    var description: String? = null
    var status: Int = 0
    var url: String? = null
    var deliveryVisible: Boolean = false
    var itemsVisible: Boolean = false
    var correctionEnabled: Boolean = false
    var optionalLotNumber: String? = null
    var optionalExpiryDate: String? = null
    var duration: Long = 0
    var aiGroupId: String? = null
    var singleScanCommit: Boolean = false
    var useItemsDictionary: String? = null
    var enableKowal: Boolean = false
    var docInfo: DocInfoRealm? = null
    /**
     * Realm fills this with every ItemToVerifyRealm whose itemsToVerifyRealm field points here.
     */
    @LinkingObjects("itemsToVerifyRealm")
    private val itemToVerifies: RealmResults<ItemToVerifyRealm>? = null

    /**
     * Copies the backlink results into an array, or returns an empty array when they are null.
     */
    val realmItemToVerifies: Array<ItemToVerifyRealm>
        get() = itemToVerifies?.toTypedArray() ?: emptyArray()

    init {
        enableKowal = true
        // Stored as an ordinal, so Undone is 0; reordering ItemsToVerifyStatus changes what stored
        // values mean.
        status = ItemsToVerifyStatus.Undone.ordinal
    }
}
