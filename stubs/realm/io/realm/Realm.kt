// Stand-in for io.realm.Realm of Realm Java, whose native library cannot load on a JVM.
package io.realm

import android.content.Context
import java.io.File

/**
 * A thread's handle on the store of one configuration. getDefaultInstance gives the same instance
 * on a thread until every reference is closed, so code that opens its own handle inside a
 * transaction sees the transaction's writes and writes into it.
 */
class Realm private constructor(
    private val path: String,
    internal val store: Store,
    private val openInstances: MutableMap<String, Realm>
) {
    private var references = 0

    /** A write to run between begin and commit; see executeTransaction. */
    fun interface Transaction {
        fun execute(realm: Realm)
    }

    internal val isInTransaction get() = store.isInTransaction

    /** Starts the write transaction, waiting while another thread has one open. */
    fun beginTransaction() = open().begin()

    fun commitTransaction() = store.commit()

    /** Undoes every write since beginTransaction: created, changed and deleted rows alike. */
    fun cancelTransaction() = store.cancel()

    /** Begins, runs and commits [transaction]; if it throws, cancels and rethrows. */
    fun executeTransaction(transaction: Transaction) {
        beginTransaction()
        try {
            transaction.execute(this)
            commitTransaction()
        } catch (e: Throwable) {
            if (isInTransaction) cancelTransaction()
            throw e
        }
    }

    fun <E : RealmModel> createObject(clazz: Class<E>, primaryKeyValue: Any?): E =
        clazz.cast(open().create(clazz, primaryKeyValue))

    fun <E : RealmModel> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(open(), clazz)

    /**
     * Every instance shares the store in memory and so already sees the latest commit; as in Realm,
     * refreshing inside a write transaction is an error.
     */
    fun refresh() = check(!open().isInTransaction) { "Cannot refresh a Realm instance inside a transaction" }

    /** Releases one reference; the last one cancels an open transaction and frees the instance. */
    fun close() {
        if (references == 0 || --references > 0) return
        if (isInTransaction) cancelTransaction()
        openInstances.remove(path)
        Store.release(store)
    }

    internal fun <E : RealmModel> copyToRealmOrUpdate(obj: E): E = obj.javaClass.cast(store.copyToRealmOrUpdate(obj))

    internal fun <E : RealmModel> copyFromRealm(objects: Iterable<E>): MutableList<E> =
        objects.mapTo(ArrayList()) { it.javaClass.cast(store.copy(it)) }

    private fun open(): Store = store.also { check(references > 0) { "This Realm instance has already been closed" } }

    companion object {
        private var directory: File? = null
        private var defaultConfiguration: RealmConfiguration? = null
        private val instances = ThreadLocal.withInitial { HashMap<String, Realm>() }

        /** Keeps the app's files directory, where configurations put their files. */
        @JvmStatic
        fun init(context: Context) {
            directory = context.applicationContext.filesDir
            defaultConfiguration = RealmConfiguration.Builder().build()
        }

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        /** This thread's instance for the default configuration, opening the store if needed. */
        @JvmStatic
        fun getDefaultInstance(): Realm {
            val configuration = checkNotNull(defaultConfiguration) { "Call Realm.init(Context) before using Realm" }
            val open = instances.get()
            val realm = open.getOrPut(configuration.path) { Realm(configuration.path, Store.open(configuration), open) }
            realm.references++
            return realm
        }

        internal fun directory(): File = checkNotNull(directory) { "Call Realm.init(Context) before creating a RealmConfiguration" }
    }
}
