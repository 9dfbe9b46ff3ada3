/*
 * Serializable base; generateGuid returns a new random UUID string on every call.
 */
package pl.selvalor.ks_aow.pojo

import java.io.Serializable
import java.util.UUID

open class BaseObject : Serializable {

    fun generateGuid(): String {
        return UUID.randomUUID().toString()
    }

}
