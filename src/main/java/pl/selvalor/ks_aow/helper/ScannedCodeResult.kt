package pl.selvalor.ks_aow.helper

import pl.selvalor.ks_aow.pojo.ItemToVerify

/**
 * ean holds the scanned code as given, unless a GS1 data matrix supplies the product code.
 */
class ScannedCodeResult {
    var is2Dcode = false
    /** The flag in the call form that most callers use. */
    @JvmName("is2DcodeCall")
    fun is2Dcode() = is2Dcode
    var itemToVerify: ItemToVerify? = null
    var lot: String = ""
    var expiryDate: String = ""
    var ean: String = ""
    var items: ArrayList<ItemToVerify> = arrayListOf()
    var sn: String = ""
}
