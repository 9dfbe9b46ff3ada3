// Stand-in for io.realm.RealmConfiguration of Realm Java.
package io.realm

import java.io.File

/** Which file a Realm uses, its schema version and the migration that brings older files up to it. */
class RealmConfiguration private constructor(
    val path: String,
    internal val schemaVersion: Long,
    internal val migration: RealmMigration?
) {
    /** Needs Realm.init first: the file goes into the app's files directory. */
    class Builder {
        private val directory: File = Realm.directory()
        private var name = "default.realm"
        private var schemaVersion = 0L
        private var migration: RealmMigration? = null

        fun name(filename: String) = apply { name = filename }

        fun schemaVersion(schemaVersion: Long) = apply { this.schemaVersion = schemaVersion }

        fun migration(migration: RealmMigration) = apply { this.migration = migration }

        fun build() = RealmConfiguration(File(directory, name).absolutePath, schemaVersion, migration)
    }
}
