// Stand-in for krealmextensions (com.vicpin.krealmextensions), which the registry does not serve.
package com.vicpin.krealmextensions

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmObject
import io.realm.RealmQuery
import io.realm.Sort

/*
 * Each function works on the thread's default Realm instance, so inside a transaction already open
 * on this thread it sees that transaction's writes and writes into it. The receiver only names the
 * model class. Query results are detached copies: changing them changes nothing until save().
 */

fun <T : RealmModel> T.query(query: RealmQuery<T>.() -> Unit): MutableList<T> =
    onDefaultRealm { it.copyFromRealm(it.where(javaClass).apply(query).findAll()) }

fun <T : RealmModel> T.queryFirst(query: RealmQuery<T>.() -> Unit): T? =
    onDefaultRealm { realm -> realm.where(javaClass).apply(query).findFirst()?.let { realm.copyFromRealm(listOf(it)).first() } }

/** Sorted by [fieldNames] in the matching [order]s; nulls first when ascending. */
fun <T : RealmModel> T.querySorted(fieldNames: List<String>, order: List<Sort>, query: RealmQuery<T>.() -> Unit): List<T> =
    onDefaultRealm { it.copyFromRealm(it.where(javaClass).apply(query).sort(fieldNames, order).findAll()) }

/** Emits the query's copies on subscription and again after each commit, until cancelled. */
fun <T : RealmObject> T.queryAsFlowable(query: RealmQuery<T>.() -> Unit): Flowable<List<T>> {
    val model = this
    return Flowable.create({ emitter ->
        val realm = Realm.getDefaultInstance()
        val emit = Runnable { emitter.onNext(model.query(query)) }
        realm.store.addCommitListener(emit)
        emitter.setCancellable {
            realm.store.removeCommitListener(emit)
            realm.close()
        }
        emit.run()
    }, BackpressureStrategy.LATEST)
}

/** Inserts or overwrites the row with this primary key, and likewise each linked object. */
fun <T : RealmModel> T.save() = inTransaction { it.copyToRealmOrUpdate(this) }

fun <T : RealmModel> T.delete(query: RealmQuery<T>.() -> Unit) =
    inTransaction { it.where(javaClass).apply(query).findAll().deleteAllFromRealm() }

/** Begins, runs and commits [transaction] (cancelling it if it throws), then closes the instance. */
fun executeTransaction(realm: Realm = Realm.getDefaultInstance(), transaction: (Realm) -> Unit) {
    try {
        realm.executeTransaction { transaction(it) }
    } finally {
        realm.close()
    }
}

private fun <R> onDefaultRealm(block: (Realm) -> R): R {
    val realm = Realm.getDefaultInstance()
    try {
        return block(realm)
    } finally {
        realm.close()
    }
}

/** Joins the transaction open on this thread, or runs in one of its own. */
private fun inTransaction(block: (Realm) -> Unit) = onDefaultRealm { realm ->
    if (realm.isInTransaction) block(realm) else realm.executeTransaction { block(it) }
}
