// Stand-in for the Kotlin extensions of Realm Java (io.realm.kotlin).
package io.realm.kotlin

import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmQuery

inline fun <reified T : RealmModel> Realm.createObject(primaryKeyValue: Any?): T =
    createObject(T::class.java, primaryKeyValue)

inline fun <reified T : RealmModel> Realm.where(): RealmQuery<T> = where(T::class.java)
