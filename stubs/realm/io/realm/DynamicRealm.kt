// Stand-in for the migration API of Realm Java (io.realm.DynamicRealm, RealmSchema, RealmObjectSchema,
// DynamicRealmObject).
package io.realm

import java.util.Date

/** The stored rows as a migration sees them: by class name and field name. */
class DynamicRealm internal constructor(store: Store) {
    val schema = RealmSchema(store)
}

/**
 * The classes of the store, by simple name. The model classes already declare every field a
 * migration adds, and rows read from an older file hold each missing field with its type's zero
 * value, so the schema calls only name the class whose rows transform then visits.
 */
class RealmSchema internal constructor(private val store: Store) {
    fun get(className: String): RealmObjectSchema? = RealmObjectSchema(store, className)

    fun create(className: String): RealmObjectSchema = RealmObjectSchema(store, className)
}

/** One class of the store; the schema changes answer with the schema itself (see RealmSchema). */
@Suppress("UNUSED_PARAMETER")
class RealmObjectSchema internal constructor(private val store: Store, private val className: String) {
    /** Applied to each stored object of the class by transform. */
    fun interface Function {
        fun apply(obj: DynamicRealmObject)
    }

    fun addField(fieldName: String, fieldType: Class<*>, vararg attributes: FieldAttribute) = this

    fun addIndex(fieldName: String) = this

    fun addRealmObjectField(fieldName: String, objectSchema: RealmObjectSchema) = this

    fun setNullable(fieldName: String, nullable: Boolean) = this

    fun transform(function: Function) = apply {
        store.tables.filterKeys { it.simpleName == className }.values.flatMap { it.values }
            .forEach { function.apply(DynamicRealmObject(it)) }
    }
}

/** A stored object whose fields are read and set by name; a link reads as another DynamicRealmObject. */
class DynamicRealmObject internal constructor(private val obj: Any) {
    private fun field(name: String) = Model.of(obj.javaClass).field(name)

    @Suppress("UNCHECKED_CAST")
    fun <E> get(fieldName: String): E? = field(fieldName).get(obj)?.let { if (it is RealmModel) DynamicRealmObject(it) else it } as E?

    fun getFloat(fieldName: String): Float = get<Number>(fieldName)!!.toFloat()

    fun getDate(fieldName: String): Date? = get(fieldName)

    fun getString(fieldName: String): String? = get(fieldName)

    fun setBoolean(fieldName: String, value: Boolean) = set(fieldName, value)

    fun setInt(fieldName: String, value: Int) = set(fieldName, value)

    fun setFloat(fieldName: String, value: Float) = set(fieldName, value)

    fun setLong(fieldName: String, value: Long) = set(fieldName, value)

    fun setString(fieldName: String, value: String?) = set(fieldName, value)

    fun setDate(fieldName: String, value: Date?) = set(fieldName, value)

    private fun set(fieldName: String, value: Any?) = field(fieldName).set(obj, value)
}
