/*
 * Plain item model built by ItemMapper, offering display strings and access to the scanned items
 * linked to it.
 */
package pl.selvalor.ks_aow.pojo

import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import pl.selvalor.ks_aow.model.ScannedItemRealm
import java.util.Date

class Item {

    var guid: String? = null
    var blozNumber: String? = null
    var dose: String? = null
    var ean: String? = null
    var form: String? = null
    var itemPackage: String? = null
    var itemsToVerifyGuid: String? = null // powiązanie z Index GUID
    var createdAt: Date? = null
    var name: String? = null
    var code: String? = null

    /**
     * Returns an empty string instead of null.
     */
    fun firstName(): String {
        return if (name == null) "" else name!!
    }

    /**
     * Joins form, dose and itemPackage with single spaces, skipping null or empty parts; e.g. form
     * "tabl", dose null, itemPackage "30" gives "tabl 30".
     */
    fun secondName(): String {
        var secondName = ""

        secondName = secondName.appendText(form)
        secondName = secondName.appendText(dose)
        secondName = secondName.appendText(itemPackage)

        return secondName
    }

    @LinkingObjects("scannedItem")
    private val scannedItemsForSuggestion: RealmResults<ScannedItemRealm>? = null

    /**
     * Copies the backlink results into an array, or returns an empty array when the backlink is
     * null.
     */
    fun getRealmScannedItems() = scannedItemsForSuggestion?.toTypedArray() ?: arrayOf()
}
