package pl.selvalor.ks_aow.common

/**
 * Outcome of an operation: an error code with its texts (errCode 0 and null texts mean no error)
 * and the time the operation took. ResultValue adds the value itself.
 */
open class Result() {

    open val value: Any? = null

    var errCode: Int = 0
    var errString: String? = null
    var errorStringEx: String? = null

    /**
     * The time given to setTime.
     */
    var time: Double = 0.0
        private set

    /**
     * Copies the error and the time of srcRes, not its value.
     */
    constructor(srcRes: Result) : this() {
        errCode = srcRes.errCode
        errString = srcRes.errString
        errorStringEx = srcRes.errorStringEx
        time = srcRes.time
    }

    /**
     * Returns this, so the call can be chained.
     */
    open fun setTime(tm: Double): Result {
        time = tm
        return this
    }
}
