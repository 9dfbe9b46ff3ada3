/*
 * Deletes all items to verify through a new DAO, closes it, then calls the optional listener.
 */
package pl.selvalor.ks_aow.ui.details

import pl.selvalor.ks_aow.model.dao.ItemToVerifyDao

class DeleteAllItemsRunnable(private val listener: (() -> Unit)?): Runnable {

    override fun run() {
        val itemDao = ItemToVerifyDao()
        itemDao.deleteAllItems()
        itemDao.close()
        listener?.invoke()
    }
}
