// Part of the Realm Java stand-in (io.realm): the in-memory store behind one configuration file.
package io.realm

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.util.Date
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * What the store knows of a model class: its persisted fields (every instance field but the
 * backlinks), its primary key and its @LinkingObjects fields.
 */
internal class Model private constructor(val type: Class<*>) {
    val backlinks: List<Field>
    val fields: List<Field>
    val primaryKey: Field?

    init {
        val all = generateSequence<Class<*>>(type) { it.superclass.takeIf { s -> s != RealmObject::class.java && s != Any::class.java } }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
            .onEach { it.isAccessible = true }
            .toList()
        backlinks = all.filter { it.isAnnotationPresent(LinkingObjects::class.java) }
        fields = all - backlinks.toSet()
        primaryKey = fields.firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
    }

    fun field(name: String): Field = fields.firstOrNull { it.name == name }
        ?: throw IllegalArgumentException("Invalid field name '$name' in ${type.simpleName}")

    fun newInstance(): Any = type.getDeclaredConstructor().newInstance()

    companion object {
        private val models = ConcurrentHashMap<Class<*>, Model>()

        fun of(type: Class<*>): Model = models.getOrPut(type) { Model(type) }

        fun isLink(field: Field) = RealmModel::class.java.isAssignableFrom(field.type)

        /** The fields a query path such as "itemToVerify.itemsToVerifyRealm.guid" walks through. */
        fun path(type: Class<*>, path: String): List<Field> {
            var owner = type
            return path.split('.').map { name -> of(owner).field(name).also { owner = it.type } }
        }
    }
}

/**
 * The rows of one Realm file, kept in memory as managed model instances (one table per class, in
 * insertion order, keyed by primary key). A write transaction holds [lock], so it excludes other
 * threads' transactions and reads until it ends; cancelling it restores the snapshot taken when it
 * began. Every commit writes the whole store to the file as JSON; the file is read back when a
 * process first opens it, and migrated when its schema version is older than the configuration's.
 */
internal class Store private constructor(private val file: File) {
    val lock = ReentrantLock()
    val tables = LinkedHashMap<Class<*>, LinkedHashMap<Any?, Any>>()
    private val commitListeners = CopyOnWriteArrayList<Runnable>()
    private var version = -1L
    private var openCount = 0
    private var undo: (() -> Unit)? = null

    val isInTransaction get() = undo != null && lock.isHeldByCurrentThread

    fun <T> read(block: () -> T): T = lock.withLock(block)

    fun table(type: Class<*>) = tables.getOrPut(type) { LinkedHashMap() }

    fun begin() {
        check(!isInTransaction) { "The Realm is already in a write transaction" }
        lock.lock()
        undo = snapshot()
    }

    fun commit() {
        checkWrite()
        undo = null
        save()
        lock.unlock()
        commitListeners.forEach { it.run() }
    }

    fun cancel() {
        checkWrite()
        undo!!.invoke()
        undo = null
        lock.unlock()
    }

    fun checkWrite() = check(isInTransaction) { "Cannot modify managed objects outside of a write transaction" }

    fun addCommitListener(listener: Runnable) = commitListeners.add(listener)

    fun removeCommitListener(listener: Runnable) = commitListeners.remove(listener)

    /** Creates a managed row of [type] with this key; a key already stored is refused. */
    fun create(type: Class<*>, primaryKeyValue: Any?): Any {
        checkWrite()
        val model = Model.of(type)
        val primaryKey = model.primaryKey ?: throw IllegalArgumentException("${type.simpleName} has no primary key")
        val table = table(type)
        require(!table.containsKey(primaryKeyValue)) { "Primary key value already exists: $primaryKeyValue" }
        return model.newInstance().also {
            primaryKey.set(it, primaryKeyValue)
            table[primaryKeyValue] = it
            manage(it)
        }
    }

    /** Upserts [obj] by primary key into its managed row, and each linked object into its own. */
    fun copyToRealmOrUpdate(obj: Any): Any {
        checkWrite()
        val model = Model.of(obj.javaClass)
        val key = model.primaryKey!!.get(obj)
        val managed = table(obj.javaClass)[key] ?: create(obj.javaClass, key)
        model.fields.forEach { field ->
            val value = field.get(obj)
            field.set(managed, if (value != null && Model.isLink(field)) copyToRealmOrUpdate(value) else value)
        }
        return managed
    }

    /** An unmanaged deep copy through the forward links; its backlinks stay null. */
    fun copy(obj: Any): Any = read {
        val model = Model.of(obj.javaClass)
        model.newInstance().also { copy ->
            model.fields.forEach { field ->
                val value = field.get(obj)
                field.set(copy, if (value != null && Model.isLink(field)) copy(value) else value)
            }
        }
    }

    /** Removes a row; every link pointing at it becomes null. */
    fun delete(obj: Any) {
        checkWrite()
        table(obj.javaClass).remove(Model.of(obj.javaClass).primaryKey!!.get(obj))
        tables.forEach { (type, rows) ->
            Model.of(type).fields.filter { Model.isLink(it) && it.type.isInstance(obj) }.forEach { link ->
                rows.values.filter { link.get(it) === obj }.forEach { link.set(it, null) }
            }
        }
    }

    /** Fills the @LinkingObjects fields of a managed row with live results of its source rows. */
    private fun manage(obj: Any) {
        Model.of(obj.javaClass).backlinks.forEach { backlink ->
            val source = (backlink.genericType as ParameterizedType).actualTypeArguments[0] as Class<*>
            val link = Model.of(source).field(backlink.getAnnotation(LinkingObjects::class.java).value)
            backlink.set(obj, RealmResults(this) { read { table(source).values.filter { link.get(it) === obj } } })
        }
    }

    /** Returns a function that puts back every table and every field value as they are now. */
    private fun snapshot(): () -> Unit {
        val rows = tables.mapValues { LinkedHashMap(it.value) }
        val values = IdentityHashMap<Any, List<Any?>>()
        rows.forEach { (type, table) -> table.values.forEach { obj -> values[obj] = Model.of(type).fields.map { it.get(obj) } } }
        return {
            tables.clear()
            tables.putAll(rows)
            values.forEach { (obj, fieldValues) -> Model.of(obj.javaClass).fields.forEachIndexed { i, field -> field.set(obj, fieldValues[i]) } }
        }
    }

    private fun save() {
        val json = JsonObject()
        tables.forEach { (type, rows) ->
            json.add(type.name, JsonArray().apply {
                rows.values.forEach { obj ->
                    add(JsonObject().apply { Model.of(type).fields.forEach { add(it.name, toJson(it, it.get(obj))) } })
                }
            })
        }
        file.parentFile?.mkdirs()
        file.writeText(gson.toJson(JsonObject().apply { addProperty("version", version); add("tables", json) }))
    }

    private fun toJson(field: Field, value: Any?): JsonElement = when {
        value == null -> JsonNull.INSTANCE
        Model.isLink(field) -> gson.toJsonTree(Model.of(value.javaClass).primaryKey!!.get(value))
        value is Date -> JsonPrimitive(value.time)
        else -> gson.toJsonTree(value)
    }

    /**
     * Reads the file back. A field the file does not hold (one added by a later schema version)
     * gets its type's zero value, as a field added by a migration does; links are resolved once
     * every row is read.
     */
    private fun load() {
        val json = JsonParser.parseString(file.readText()).asJsonObject
        version = json["version"].asLong
        val links = mutableListOf<() -> Unit>()
        json["tables"].asJsonObject.entrySet().forEach { (name, rows) ->
            val model = Model.of(Class.forName(name, true, Store::class.java.classLoader))
            val table = table(model.type)
            rows.asJsonArray.forEach { row ->
                val obj = model.newInstance()
                model.fields.forEach { field ->
                    val value = row.asJsonObject[field.name]
                    when {
                        value == null || value.isJsonNull -> field.set(obj, zero(field.type))
                        Model.isLink(field) -> links += {
                            field.set(obj, table(field.type)[gson.fromJson(value, Model.of(field.type).primaryKey!!.type)])
                        }
                        field.type == Date::class.java -> field.set(obj, Date(value.asLong))
                        else -> field.set(obj, gson.fromJson(value, field.type))
                    }
                }
                table[model.primaryKey!!.get(obj)] = obj
                manage(obj)
            }
        }
        links.forEach { it() }
    }

    private fun zero(type: Class<*>): Any? = when (type) {
        java.lang.Boolean.TYPE -> false
        java.lang.Integer.TYPE -> 0
        java.lang.Long.TYPE -> 0L
        java.lang.Float.TYPE -> 0f
        java.lang.Double.TYPE -> 0.0
        else -> null
    }

    /** Runs the configured migration when the stored schema version is older than [configuration]'s. */
    private fun upgrade(configuration: RealmConfiguration) {
        if (version < 0) version = configuration.schemaVersion
        if (version >= configuration.schemaVersion) return
        val migration = configuration.migration
            ?: throw IllegalStateException("Migration is required: schema version $version < ${configuration.schemaVersion}")
        begin()
        try {
            migration.migrate(DynamicRealm(this), version, configuration.schemaVersion)
            version = configuration.schemaVersion
        } catch (e: Throwable) {
            cancel()
            throw e
        }
        commit()
    }

    companion object {
        private val gson = Gson()
        private val stores = HashMap<String, Store>()

        /** The store of [configuration]'s file, read from it when no instance holds it yet. */
        fun open(configuration: RealmConfiguration): Store = synchronized(stores) {
            val store = stores.getOrPut(configuration.path) {
                Store(File(configuration.path)).apply { if (file.exists()) load() }
            }
            store.upgrade(configuration)
            store.openCount++
            store
        }

        /** Drops the store from memory when its last instance is closed; the file keeps it. */
        fun release(store: Store) = synchronized(stores) {
            if (--store.openCount == 0) stores.remove(store.file.path)
        }
    }
}
