// Stands in for the vendor's servers: the document, verification, item-dictionary and
// pack-verification ("Kowal") server under <prefix>/stocks/..., and the vendor services at a fixed
// host (/app/version, /app/devices/<androidId>, /telemetry). Works on the files of a data folder.
package stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Data folder:
 * - documents/<guid>.json: a document (ItemsToVerifyJson object, or an array holding it; a file that is
 *   not JSON is sent as it is);
 * - items.json: the items dictionary (ItemJson array);
 * - packs.json: the packs known to pack verification ([Pack] array);
 * - version.txt: the newest app version;
 * - written: matched/<guid>/index.json (IndexJson array), matched/<guid>/<fileName> (MatchedScanJson
 *   array), uploaded/<guid>/<fileName> (the ScannedItemJson array those results answer) and
 *   telemetry.jsonl (one event a line).
 * Requests are handled one at a time. [log], when given, gets a line for each request.
 */
class StubServer(private val log: ((String) -> Unit)? = null) {
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val events = CopyOnWriteArrayList<JsonObject>()
    private var server: HttpServer? = null
    private lateinit var dataDir: File

    /** The telemetry events received since start, oldest first. */
    val telemetryEvents: List<JsonObject> get() = events.toList()

    /** Listens on 127.0.0.1:[port] (0: a free port) and returns the port. */
    fun start(port: Int = 0, dataDir: File): Int {
        this.dataDir = dataDir
        val httpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        httpServer.createContext("/") { handle(it) }
        httpServer.start()
        server = httpServer
        return httpServer.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        // getPath decodes %XX and leaves '+', which Base64 needs.
        val path = exchange.requestURI.path
        val status = try {
            route(exchange, method, path)
        } catch (e: JsonParseException) {
            respond(exchange, 400, message("Niepoprawny JSON: ${e.message}"))
        } catch (e: Exception) {
            respond(exchange, 500, message("Błąd serwera: $e"))
        } finally {
            exchange.close()
        }
        log?.invoke("$method ${exchange.requestURI} -> $status")
    }

    private fun route(exchange: HttpExchange, method: String, path: String): Int {
        DOCUMENT.matchEntire(path)?.let { m ->
            val guid = m.groupValues[1]
            val fileName = m.groupValues[3]
            return when {
                !SAFE_NAME.matches(guid) || !documentFile(guid).isFile -> respond(exchange, 404, message("Nie znaleziono dokumentu $guid."))
                m.groupValues[2] == "" && method == "GET" -> respond(exchange, 200, documentJson(guid))
                m.groupValues[2] == "/scanned-items" && method == "PUT" -> respond(exchange, 200, putScannedItems(guid, readBody(exchange)))
                m.groupValues[2] == "/matched-scans" && method == "GET" -> respond(exchange, 200, readIndex(guid))
                m.groupValues[2].startsWith("/matched-scans/") && method == "GET" ->
                    if (readIndex(guid).any { it.fileName == fileName }) respond(exchange, 200, File(matchedDir(guid), fileName).readText())
                    else respond(exchange, 404, message("Nie znaleziono pliku $fileName."))
                else -> respond(exchange, 405, message("Metoda $method nie jest obsługiwana."))
            }
        }
        ITEMS.matchEntire(path)?.let { m ->
            if (method != "GET") return respond(exchange, 405, message("Metoda $method nie jest obsługiwana."))
            val ean = normalizeGtin(m.groupValues[1])
            return respond(exchange, 200, readList("items.json", JsonObject::class.java).filter { normalizeGtin(it.get("ean")?.takeIf { e -> e.isJsonPrimitive }?.asString) == ean })
        }
        KOWAL.matchEntire(path)?.let { m ->
            if (method != "GET") return respond(exchange, 405, message("Metoda $method nie jest obsługiwana."))
            val code = try {
                // Base64.DEFAULT text: line breaks are skipped; URL-safe letters are read as well.
                String(Base64.getMimeDecoder().decode(m.groupValues[1].replace('-', '+').replace('_', '/')), Charsets.UTF_8)
            } catch (e: IllegalArgumentException) {
                return respond(exchange, 400, message("Niepoprawny kod Base64."))
            }
            return respond(exchange, 200, verifyPack(code))
        }
        when {
            path == "/app/version" && method == "GET" -> {
                val file = File(dataDir, "version.txt")
                return if (file.isFile) respond(exchange, 200, mapOf("version" to file.readText().trim()))
                else respond(exchange, 404, message("Brak informacji o wersji."))
            }
            // Stands for the licence server: no device is authorised here.
            DEVICE.matches(path) && method == "GET" -> return respond(exchange, 200, mapOf("authorized" to false))
            path == "/telemetry" && method == "POST" -> return respond(exchange, 200, mapOf("recorded" to recordTelemetry(readBody(exchange))))
        }
        return respond(exchange, 404, message("Nie znaleziono: $path"))
    }

    /** The document as the app parses it: an array holding the document; a file that is not JSON as it is. */
    private fun documentJson(guid: String): String {
        val text = documentFile(guid).readText()
        val stored = try { JsonParser.parseString(text) } catch (e: JsonParseException) { return text }
        return gson.toJson(if (stored.isJsonArray) stored else JsonArray().apply { add(stored) })
    }

    /** Stores the upload, matches it and lists the results as a new file of the document's index. */
    private fun putScannedItems(guid: String, body: String): List<MatchedScan> {
        val uploaded = JsonParser.parseString(body)
        if (!uploaded.isJsonArray) throw JsonParseException("oczekiwano tablicy pozycji")
        val scans = gson.fromJson(uploaded, Array<UploadedScan>::class.java)
        if (scans.isEmpty()) return emptyList()

        val index = readIndex(guid)
        val earlier = index.flatMap { gson.fromJson(File(matchedDir(guid), it.fileName).readText(), Array<MatchedScan>::class.java).toList() }
        val verifier = ScanVerifier(readDocument(guid), earlier)
        val results = scans.map { verifier.match(it) }

        val fileName = "scans-%04d.json".format(index.size + 1)
        File(dataDir, "uploaded/$guid").apply { mkdirs() }.resolve(fileName).writeText(gson.toJson(uploaded))
        matchedDir(guid).mkdirs()
        File(matchedDir(guid), fileName).writeText(gson.toJson(results))
        val entry = IndexEntry(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")), fileName)
        File(matchedDir(guid), "index.json").writeText(gson.toJson(index + entry))
        return results
    }

    /**
     * Finds the pack by its serial (AI 21) and GTIN (AI 01, when both sides give one): active
     * packs pass unless the code's lot or expiry differ from the pack's.
     */
    private fun verifyPack(code: String): KowalResponse {
        val ais = if (isGtin(code.trim())) emptyMap() else parseGs1(code)
        val serial = ais["21"] ?: return KowalResponse(false, "Kod nie zawiera numeru seryjnego opakowania.")
        val gtin = normalizeGtin(ais["01"])
        val pack = readList("packs.json", Pack::class.java).firstOrNull {
            it.serialNumber == serial && (gtin == null || it.gtin.isNullOrBlank() || normalizeGtin(it.gtin) == gtin)
        } ?: return KowalResponse(false, "Nie znaleziono opakowania o numerze seryjnym $serial.")
        val lot = ais["10"]
        val expiry = ais["17"]
        return when {
            !pack.status.equals("ACTIVE", true) ->
                KowalResponse(false, pack.reason ?: "Opakowanie o numerze seryjnym $serial jest nieaktywne (${pack.status}).")
            lot != null && !pack.lotNumber.isNullOrBlank() && !pack.lotNumber.equals(lot, true) ->
                KowalResponse(false, "Numer serii $lot nie zgadza się z danymi opakowania (${pack.lotNumber}).")
            expiry != null && !pack.expiryDate.isNullOrBlank() && !sameDate(pack.expiryDate, expiry) ->
                KowalResponse(false, "Data ważności ${normalizeDate(expiry)} nie zgadza się z danymi opakowania (${normalizeDate(pack.expiryDate)}).")
            else -> KowalResponse(true, "Opakowanie o numerze seryjnym $serial jest aktywne.")
        }
    }

    /** Records an event object, or each object of an array; returns how many. */
    private fun recordTelemetry(body: String): Int {
        val element = JsonParser.parseString(body)
        val received = when {
            element.isJsonObject -> listOf(element.asJsonObject)
            element.isJsonArray && element.asJsonArray.all { it.isJsonObject } -> element.asJsonArray.map { it.asJsonObject }
            else -> throw JsonParseException("oczekiwano zdarzenia (obiektu JSON)")
        }
        File(dataDir, "telemetry.jsonl").appendText(received.joinToString("") { gson.toJson(it) + "\n" })
        events.addAll(received)
        return received.size
    }

    private fun documentFile(guid: String) = File(dataDir, "documents/$guid.json")

    private fun matchedDir(guid: String) = File(dataDir, "matched/$guid")

    private fun readDocument(guid: String): Document {
        val stored = JsonParser.parseString(documentFile(guid).readText())
        return gson.fromJson(if (stored.isJsonArray) stored.asJsonArray[0] else stored, Document::class.java)
    }

    private fun readIndex(guid: String): List<IndexEntry> {
        val file = File(matchedDir(guid), "index.json")
        return if (file.isFile) gson.fromJson(file.readText(), Array<IndexEntry>::class.java).toList() else emptyList()
    }

    private fun <T> readList(fileName: String, type: Class<T>): List<T> {
        val file = File(dataDir, fileName)
        if (!file.isFile) return emptyList()
        return JsonParser.parseString(file.readText()).asJsonArray.map { gson.fromJson(it, type) }
    }

    private fun readBody(exchange: HttpExchange): String = exchange.requestBody.readBytes().toString(Charsets.UTF_8)

    private fun message(text: String) = mapOf("message" to text)

    private fun respond(exchange: HttpExchange, status: Int, body: Any): Int {
        val bytes = (body as? String ?: gson.toJson(body)).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
        return status
    }

    private companion object {
        val DOCUMENT = Regex(".*/stocks/documents/([^/]+)(|/scanned-items|/matched-scans|/matched-scans/([^/]+))/?")
        val ITEMS = Regex(".*/stocks/items/([^/]+)/?")
        val KOWAL = Regex(".*/stocks/kowal/(.+)", RegexOption.DOT_MATCHES_ALL)
        val DEVICE = Regex("/app/devices/[^/]+/?")
        val SAFE_NAME = Regex("[A-Za-z0-9_-][A-Za-z0-9._-]*")
    }
}
