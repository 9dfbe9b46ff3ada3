package pl.selvalor.ks_aow.service

/**
 * Outcome of downloading the matched scans, with the guid of the last one the server flagged
 * with an error or a warning, if any.
 */
class ResponseServiceDownload(errorDescription: String?, val matchedScanWithErrorGuid: String?) :
    ResponseService(errorDescription)
