/*
 * Base class for the DAOs, supplying random UUID strings as new primary keys.
 */
package pl.selvalor.ks_aow.model.dao

import java.util.UUID

open class Dao {

    fun generateGuid(): String = UUID.randomUUID().toString()
}
