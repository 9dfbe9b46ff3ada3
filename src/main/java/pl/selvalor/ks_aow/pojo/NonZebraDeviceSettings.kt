/*
 * Holds process-wide mutable flags; isActiveTestDevice is true only when both isNonZebra and
 * isAuthorized are set.
 */
package pl.selvalor.ks_aow.pojo

class NonZebraDeviceSettings {
    companion object {
        var isNonZebra = false

        var isAuthorized = false

        var androidId = ""

        inline val isActiveTestDevice: Boolean get() = isNonZebra && isAuthorized
    }
}
