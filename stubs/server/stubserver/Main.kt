// Stands in for the vendor's servers when the app is run by hand: starts them on 127.0.0.1.
package stubserver

import java.io.File

/** Arguments: <port> <dataDir>. Runs until the process is stopped. */
fun main(args: Array<String>) {
    require(args.size == 2) { "Użycie: <port> <katalog danych>" }
    val dataDir = File(args[1])
    require(dataDir.isDirectory) { "Brak katalogu danych: $dataDir" }
    val port = StubServer { println(it) }.start(args[0].toInt(), dataDir)
    println("Serwer zastępczy: http://127.0.0.1:$port/ (dane: ${dataDir.absolutePath})")
}
