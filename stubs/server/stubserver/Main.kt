// Stands in for the vendor's servers when the app is run by hand: starts them on 127.0.0.1.
package stubserver

import java.io.File

/** Arguments: <port> <dataDir> [<ftpPort>]; with the third, the FTP server too. Runs until the process is stopped. */
fun main(args: Array<String>) {
    require(args.size in 2..3) { "Użycie: <port> <katalog danych> [<port FTP>]" }
    val dataDir = File(args[1])
    require(dataDir.isDirectory) { "Brak katalogu danych: $dataDir" }
    val port = StubServer { println(it) }.start(args[0].toInt(), dataDir)
    println("Serwer zastępczy: http://127.0.0.1:$port/ (dane: ${dataDir.absolutePath})")
    if (args.size == 3) {
        val ftpPort = StubFtpServer().start(args[2].toInt(), dataDir)
        println("Serwer FTP: ftp://127.0.0.1:$ftpPort/ (pliki: ${File(dataDir, StubFtpServer.UPLOAD_FOLDER).absolutePath})")
    }
}
