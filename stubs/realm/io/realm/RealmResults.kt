// Stand-in for io.realm.RealmResults of Realm Java.
package io.realm

/**
 * Rows of a query (fixed when findAll ran) or of a backlink (read again on each access), as a
 * java.util.List of managed objects.
 */
class RealmResults<E> internal constructor(private val store: Store, private val rows: () -> List<E>) : java.util.AbstractList<E>() {
    override val size: Int get() = rows().size

    override fun get(index: Int): E = rows()[index]

    override fun iterator(): MutableIterator<E> = ArrayList(rows()).iterator()

    /** Deletes these rows inside the open write transaction; true when there was at least one. */
    fun deleteAllFromRealm(): Boolean {
        store.checkWrite()
        val all = rows()
        all.forEach { store.delete(it as Any) }
        return all.isNotEmpty()
    }
}
