package pl.selvalor.ks_aow.pojo

/**
 * One of the codes (EAN or other) under which an item to verify can be scanned.
 */
class ItemCode {
    var code: String? = null
}
