/*
 * Mutable model of a verification list, holding its display and behaviour flags, optional document
 * info and the items to check. The items default to an empty array, never null.
 */
package pl.selvalor.ks_aow.pojo

class ItemsToVerify {

    var aiGroupId: String? = null
    var correctionEnabled: Boolean = false
    var deliveryVisible: Boolean = false
    var description: String? = null
    var docInfo: DocInfo? = null
    var duration: Long = 0
    var enableKowal: Boolean = true
    var guid: String? = null
    var itemsVisible: Boolean = false
    var optionalExpiryDate: String? = null
    var optionalLotNumber: String? = null
    var singleScanCommit: Boolean = false
    var url: String? = null
    var useItemsDictionary: String? = null
    var items: Array<ItemToVerify> = arrayOf()
}
