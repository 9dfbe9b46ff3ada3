/*
 * Each constant passes its own name as the constructor's value argument.
 */
package pl.selvalor.ks_aow.pojo

enum class QuantityChangeType(value: String) {
    TEXT_FIELD("TEXT_FIELD"),
    INCREMENT("INCREMENT"),
    DECREMENT("DECREMENT")
}
