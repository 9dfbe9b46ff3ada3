/*
 * Groups items to verify under one lot number and expiry date; addItem appends without checking
 * for duplicates.
 */
package pl.selvalor.ks_aow.ui.details

import pl.selvalor.ks_aow.pojo.ItemToVerify

class Lot(lotNumber: String, expiryDate: String) {

    val lot: String = lotNumber
    val expiryDate: String = expiryDate
    val items = ArrayList<ItemToVerify>()

    fun addItem(itemToVerify: ItemToVerify) {
        items.add(itemToVerify)
    }
}
