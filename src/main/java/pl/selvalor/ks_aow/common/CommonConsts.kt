package pl.selvalor.ks_aow.common

object CommonConsts {
    /**
     * Alpha of a button that can be pressed, and of one that is dimmed because it cannot.
     */
    const val alphaForEnable = 1.0f
    const val alphaForDisable = 0.5f

    /**
     * Most characters the notes of an item without a code may have.
     */
    const val notesMaxLength = 100

    /**
     * Address of the vendor's services (version check, device authorisation, telemetry). Read at
     * each use, so runs and tests can point it elsewhere with -Daow.vendor.url.
     */
    val vendorApiUrl: String
        get() = System.getProperty("aow.vendor.url") ?: "https://api.vendor.example"

    /**
     * FTP server that receives the diagnostic data (FTPHelper), as ftp://[user:password@]host[:port].
     * Without a user the login is anonymous.
     */
    val ftpUrl: String
        get() = System.getProperty("aow.ftp.url") ?: "ftp://api.vendor.example"
}
