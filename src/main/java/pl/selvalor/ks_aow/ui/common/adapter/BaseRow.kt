package pl.selvalor.ks_aow.ui.common.adapter

// base class for row items
open class BaseRow(_title: String) {
    // title shared by all row items
    var title: String = _title
        get() = field
        set(value) {
            // Any string, including empty, is accepted without checks.
            field = value
        }
}
