/*
 * Realm-stored record of one scanned item: its quantities, lot and expiry data, verification
 * outcome, and guid strings that tie it to a delivery, user and item. Realm gathers the
 * MatchedScanRealm objects that point back at it and exposes them as an array.
 */
package pl.selvalor.ks_aow.model

import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey
import java.util.Date

open class ScannedItemRealm : RealmObject(), BaseRealm {

    var isActive = true

    /**
     * As the Realm primary key, guid must be unique among stored items.
     */
    @PrimaryKey
    override var guid: String? = null
    var quantity: Float? = null
    var quantityBeforeCorrected: Float? = null
    var lotNumber: String? = null
    var expiryDate: String? = null
    var scannedCode: String? = null
    var scannedCodeType: String? = null
    var scannedQuantity: Float = 0F
    var scannedCodeSource: String? = null
    var itemGuid: String? = null
    var itemName: String? = null
    var itemBlozNumber: String? = null
    var kowalVerificationResult: Boolean? = null
    var kowalVerificationMessage: String? = null
    var itemsToVerifyGuid: String? = null
    var deliveryGuid: String? = null
    var userGuid: String? = null
    var duration: Long = 0
    var correctedScannedItemGuid: String? = null
    var correctedMatchedScanGuid: String? = null
    var localUpdate: Boolean = false
    var notes: String? = null

    /**
     * Realm fills this backlink with each MatchedScanRealm whose scannedItem field refers to this
     * object.
     */
    @LinkingObjects("scannedItem")
    private val matchedScans: RealmResults<MatchedScanRealm>? = null

    var createdAt: Date? = null
    var updatedAt: Date? = null
    var uploadetAt: Date? = null

    /**
     * If matchedScans is null, this returns an empty array, so callers never have to handle null.
     */
    val realmMatchedScans: Array<MatchedScanRealm>
        get() = matchedScans?.toTypedArray() ?: Array(0, {i -> MatchedScanRealm() })
}
