/*
 * Wraps one typed value together with the error code, error strings and time held by the Result
 * base class, so a single return carries both a status and a payload. The value is stored untyped
 * as Any? to match the overridden Result property, and get() casts it back to T. Equality and
 * hashing look only at the value.
 */
package pl.selvalor.ks_aow.common

class ResultValue<T> : Result {

    override var value: Any? = null
        protected set

    constructor(value: T?) : super() {
        this.value = value
    }

    constructor(value: T?, tm: Double) : super() {
        this.value = value
        super.setTime(tm)
    }

    constructor(srcRes: Result, value: T?) : super(srcRes) {
        this.value = value
    }

    constructor(errCode: Int, errString: String, value: T?) : super() {
        this.errCode = errCode
        this.errString = errString
        this.value = value
    }

    constructor(errCode: Int, errString: String, errStringEx: String, value: T?) : super() {
        this.errCode = errCode
        this.errString = errString
        this.errorStringEx = errStringEx
        this.value = value
    }

    /**
     * Returns this so construction and timing can be chained, e.g. ResultValue(x).setTime(1.5).
     */
    override fun setTime(tm: Double): ResultValue<T> {
        super.setTime(tm)
        return this
    }

    @Suppress("UNCHECKED_CAST")
    fun get(): T? = value as T?

    fun set(anotherValue: T?) {
        value = anotherValue
    }

    override fun toString(): String {
        return "$value"
    }

    /**
     * Two ResultValues are equal when they hold equal values.
     */
    override fun equals(other: Any?): Boolean {
        // Error code, error strings and time are ignored, so a failed result and a successful one
        // holding equal values compare equal.
        return other is ResultValue<*> && value == other.value
    }

    override fun hashCode(): Int {
        // A null value hashes to 0, matching equals for two null-valued results.
        return value.hashCode()
    }
}
