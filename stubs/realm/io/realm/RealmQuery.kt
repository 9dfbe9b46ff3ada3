// Stand-in for io.realm.RealmQuery of Realm Java.
package io.realm

import java.lang.reflect.Field

/**
 * Conditions on the rows of one class, built in place (each method returns this). A field name may
 * be a path through links, such as "itemToVerify.itemsToVerifyRealm.guid"; a null link on the path
 * fails the condition, and an unknown field is refused when the condition is added. Conditions are
 * ANDed; or() starts an alternative within the current group (beginGroup..endGroup).
 */
class RealmQuery<E : RealmModel> internal constructor(private val store: Store, private val clazz: Class<E>) {
    private val groups = mutableListOf(newGroup())
    private var order: Comparator<Any>? = null

    fun equalTo(fieldName: String, value: String?, casing: Case = Case.SENSITIVE) = where(fieldName) {
        if (casing == Case.INSENSITIVE && it is String && value != null) it.equals(value, ignoreCase = true) else it == value
    }

    fun equalTo(fieldName: String, value: Boolean?) = where(fieldName) { it == value }

    fun equalTo(fieldName: String, value: Int?) = where(fieldName) { it == value }

    fun greaterThan(fieldName: String, value: Float) = where(fieldName) { it is Number && it.toFloat() > value }

    /** Matches values equal to one of [values]; an empty array matches nothing. */
    fun `in`(fieldName: String, values: Array<out String?>) = where(fieldName) { it in values }

    /** Case-sensitive substring test; a null value never matches, "" matches every other one. */
    fun contains(fieldName: String, value: String) = where(fieldName) { it is String && it.contains(value) }

    fun isNull(fieldName: String) = where(fieldName) { it == null }

    fun isNotNull(fieldName: String) = where(fieldName) { it != null }

    fun isEmpty(fieldName: String) = where(fieldName) { it == "" }

    fun isNotEmpty(fieldName: String) = where(fieldName) { it is String && it.isNotEmpty() }

    fun beginGroup() = apply { groups.add(newGroup()) }

    fun endGroup() = apply {
        val group = groups.removeAt(groups.size - 1)
        add { obj -> group.any { alternative -> alternative.all { it(obj) } } }
    }

    fun or() = apply { groups.last().add(mutableListOf()) }

    fun and() = this

    /** The matching rows in insertion order (or sorted, for krealm's querySorted), as managed objects. */
    fun findAll(): RealmResults<E> {
        val rows = store.read { store.table(clazz).values.filter(::matches).let { rows -> order?.let { rows.sortedWith(it) } ?: rows } }
            .map(clazz::cast)
        return RealmResults(store) { rows }
    }

    fun findFirst(): E? = findAll().firstOrNull()

    /** Orders findAll by these fields, each ascending or descending, nulls first when ascending. */
    internal fun sort(fieldNames: List<String>, sortOrders: List<Sort>) = apply {
        order = fieldNames.zip(sortOrders).map { (name, sort) ->
            val path = Model.path(clazz, name)
            val ascending = compareBy<Any> { value(path, it) as Comparable<*>? }
            if (sort == Sort.ASCENDING) ascending else ascending.reversed()
        }.reduce { first, next -> first.then(next) }
    }

    private fun newGroup() = mutableListOf(mutableListOf<(Any) -> Boolean>())

    private fun add(condition: (Any) -> Boolean) = apply { groups.last().last().add(condition) }

    private fun where(fieldName: String, test: (Any?) -> Boolean): RealmQuery<E> {
        val path = Model.path(clazz, fieldName)
        val links = path.dropLast(1)
        return add { obj -> value(links, obj)?.let { test(path.last().get(it)) } ?: false }
    }

    /** The value at the end of [path], or null when a link on it is null. */
    private fun value(path: List<Field>, obj: Any): Any? = path.fold<Field, Any?>(obj) { owner, field -> owner?.let(field::get) }

    private fun matches(obj: Any) = groups.single().any { alternative -> alternative.all { it(obj) } }
}
