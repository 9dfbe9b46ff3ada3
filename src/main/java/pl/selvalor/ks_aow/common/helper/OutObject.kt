/*
 * Wraps one mutable, nullable value of type T, initially null.
 */
package pl.selvalor.ks_aow.common.helper

class OutObject<T> {
    var outArgValue: T? = null
}
