/*
 * Realm record pairing one scanned item with an item and a list under verification, through
 * indexed guid fields alongside a direct scannedItem link.
 */
package pl.selvalor.ks_aow.model

import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import java.util.Date

open class MatchedScanRealm : RealmObject(), BaseRealm {
    @PrimaryKey
    override var guid: String? = null

    var scannedItem: ScannedItemRealm? = null
    @Index
    var scannedItemGuid: String? = null
    @Index
    var itemToVerifyGuid: String? = null

    @Index
    var itemsToVerifyGuid: String? = null

    var state: Int = 0
    var quantity: Float = 0.toFloat()
    var info: String? = null

    var isActive: Boolean = false
    var isLocal: Boolean = false
    var createdAt: Date? = null
    var updatedAt: Date? = null

    var correctedMatchedScanGuid: String? = null
    var isProcessed: Boolean = false

    init {
        isActive = true
        // New records start active with state OK, stored as ordinal 0.
        state = MatchedScanState.OK.ordinal
    }
}
