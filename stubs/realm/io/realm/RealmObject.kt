// Stand-in for io.realm.RealmModel and io.realm.RealmObject of Realm Java.
package io.realm

/** What every model class is; the bound of the query and extension functions. */
interface RealmModel

/**
 * Base class of the model classes. An instance created by the store (createObject, a query, a save)
 * is the stored row itself, so its setters write straight into the store.
 */
abstract class RealmObject : RealmModel
