package pl.selvalor.ks_aow.common

/**
 * Request codes of runtime permission requests, told apart in onRequestPermissionsResult.
 */
object PermissionValue {
    const val READ_PHONE_STATE_PERMISSION = 2
}
