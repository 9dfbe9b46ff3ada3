package pl.selvalor.ks_aow.service

/**
 * What a telemetry event reports; sent by name.
 */
enum class ApplicationOperation {
    WorkInApplication,
    ScanPosition,
    OpeningDocument,
    ClosingDocument,
    SendingScans,
    DownloadingScans
}
