// Stand-in for the enums of Realm Java (io.realm.Case, Sort, FieldAttribute).
package io.realm

/** How RealmQuery.equalTo compares strings. */
enum class Case { SENSITIVE, INSENSITIVE }

/** Sort order of a sorted query. */
enum class Sort { ASCENDING, DESCENDING }

/** Field attributes a migration passes to RealmObjectSchema.addField. */
enum class FieldAttribute { PRIMARY_KEY, REQUIRED }
