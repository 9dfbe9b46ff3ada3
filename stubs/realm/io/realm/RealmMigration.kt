// Stand-in for io.realm.RealmMigration of Realm Java.
package io.realm

/** Run when a stored file is older than the configured schema version. */
interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}
