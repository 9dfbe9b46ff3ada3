package pl.selvalor.ks_aow.service

/**
 * Part of the app a telemetry event comes from; sent by name.
 */
enum class ApplicationFunctionality {
    Scaner
}
