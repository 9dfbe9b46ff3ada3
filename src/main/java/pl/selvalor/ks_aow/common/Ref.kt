package pl.selvalor.ks_aow.common

/**
 * Holder for a value set after the code that reads it was created, e.g. a dialog its own
 * listeners need. Empty (null) until set.
 */
class Ref<T> {
    private var value: T? = null

    fun get(): T? = value

    fun set(value: T) {
        this.value = value
    }
}
