// Stand-in for the field annotations of Realm Java (io.realm.annotations); the store in io.realm reads them.
package io.realm.annotations

/** The field whose value identifies a row: createObject refuses a value already stored. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class PrimaryKey

/** Marks a field as indexed; the in-memory store scans every row anyway. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class Index

/**
 * A RealmResults field that a managed object gets filled with the rows of the element class whose
 * link field [value] points at it. Unmanaged copies keep the field's own value (null).
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class LinkingObjects(val value: String)
