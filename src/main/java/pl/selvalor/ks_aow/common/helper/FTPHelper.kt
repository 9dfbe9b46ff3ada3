package pl.selvalor.ks_aow.common.helper

import android.content.Context
import android.util.Log
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.apache.commons.net.ftp.FTPReply
import pl.selvalor.ks_aow.AOWApplication
import pl.selvalor.ks_aow.common.CommonConsts
import pl.selvalor.ks_aow.pojo.NonZebraDeviceSettings
import java.io.File
import java.io.IOException
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Sends the diagnostic data, the app's database file, by FTP to the server of
 * CommonConsts.ftpUrl.
 */
class FTPHelper {

    /**
     * Uploads on its own thread as <serial number or Android ID>_<date and time>.realm.
     * onFinished runs on that thread when the upload ends, whether it succeeded or not.
     */
    fun uploadDatabase(context: Context, onFinished: () -> Unit) {
        val database = File(context.filesDir, AOWApplication.REALM_FILE_NAME)
        thread {
            val ftp = FTPClient()
            try {
                send(ftp, database)
            } catch (e: Exception) {
                Log.w("FTPHelper", "diagnostic data not sent: $e")
            }
            try {
                ftp.disconnect()
            } catch (e: IOException) {
            }
            onFinished()
        }
    }

    /**
     * Logs in as the user of the address, or anonymously; throws when a step fails.
     */
    private fun send(ftp: FTPClient, database: File) {
        val server = URI(CommonConsts.ftpUrl)
        val login = server.userInfo?.split(":", limit = 2)
        ftp.connectTimeout = 15000
        ftp.defaultTimeout = 15000
        ftp.connect(server.host, if (server.port == -1) FTP.DEFAULT_PORT else server.port)
        check(FTPReply.isPositiveCompletion(ftp.replyCode)) { ftp.replyString }
        check(ftp.login(login?.get(0) ?: "anonymous", login?.getOrNull(1) ?: "anonymous")) { ftp.replyString }
        ftp.enterLocalPassiveMode()
        ftp.setFileType(FTP.BINARY_FILE_TYPE)
        check(database.inputStream().use { ftp.storeFile(remoteFileName(), it) }) { ftp.replyString }
        ftp.logout()
    }

    private fun remoteFileName(): String {
        val serialNumber = AOWApplication.appInstance?.commonObservables?.serialNumber ?: ""
        val device = serialNumber.ifEmpty { NonZebraDeviceSettings.androidId }
        return device + "_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".realm"
    }
}
