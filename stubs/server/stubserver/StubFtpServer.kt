// Stands in for the vendor's FTP server that receives the diagnostic data (the app's FTPHelper):
// Apache FtpServer on 127.0.0.1, anonymous login with write permission into an upload folder.
package stubserver

import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import java.io.File

/** Stores each uploaded file in ftp/ of the data folder. */
class StubFtpServer {
    private var server: FtpServer? = null

    /** Listens on 127.0.0.1:[port] (0: a free port) and returns the port. */
    fun start(port: Int = 0, dataDir: File): Int {
        val uploads = File(dataDir, UPLOAD_FOLDER).apply { mkdirs() }
        val users = PropertiesUserManagerFactory().createUserManager()
        users.save(BaseUser().apply {
            name = "anonymous"
            homeDirectory = uploads.absolutePath
            authorities = listOf(WritePermission())
        })
        val listener = ListenerFactory().apply {
            serverAddress = "127.0.0.1"
            this.port = port
        }.createListener()
        val factory = FtpServerFactory()
        factory.userManager = users
        factory.addListener("default", listener)
        server = factory.createServer().apply { start() }
        return listener.port
    }

    fun stop() {
        server?.stop()
        server = null
    }

    companion object {
        const val UPLOAD_FOLDER = "ftp"
    }
}
