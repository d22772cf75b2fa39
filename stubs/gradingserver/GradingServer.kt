/*
 * Stand-in for the grading server behind MainViewModel.DEFAULT_BASE_URL. Reading the marks off a photographed
 * sheet would outgrow the whole app, so this one takes each known blank's marks from blanks.txt beside it and
 * grades them against its answer key. It answers POST /api/verify on 127.0.0.1 at a free port; useAsProxy()
 * points the JVM's HTTP proxy at it, so the app's own request for DEFAULT_BASE_URL reaches it unchanged.
 */
package gradingserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.buffer
import okio.source
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress

class GradingServer(blanks: File = File("stubs/gradingserver/blanks.txt")) : AutoCloseable {
    private class Blank(val key: String, val marks: List<String>)

    private val known = blanks.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.associate { line ->
        val (id, key, marks) = line.trim().split(" ")
        id to Blank(key, marks.split("|"))
    }

    /** What the last request to /api/verify carried, for a run or a test to read. */
    @Volatile var lastPhoto: ByteArray? = null
    @Volatile var lastQrPayload: String? = null

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/verify", ::verify)
        start()
    }

    fun useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.address.port.toString())
    }

    override fun close() {
        server.stop(0)
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
    }

    private fun verify(exchange: HttpExchange) = exchange.use {
        val parts = mutableMapOf<String, ByteArray>()
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
        if (exchange.requestMethod == "POST" && boundary != null) {
            val reader = MultipartReader(exchange.requestBody.source().buffer(), boundary)
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1)
                val body = part.body.readByteArray()
                if (name != null) parts[name] = body
            }
        }
        val photo = parts["photo"]
        val payload = parts["qr_payload"]?.decodeToString()
        lastPhoto = photo
        lastQrPayload = payload
        val blank = known[payload]
        when {
            photo == null || photo.size < 2 || photo[0] != 0xFF.toByte() || photo[1] != 0xD8.toByte() ->
                answer(exchange, 400, error("Нет фотографии бланка в JPEG"))
            blank == null -> answer(exchange, 404, error("Бланк не найден"))
            else -> answer(exchange, 200, grade(payload!!, blank))
        }
    }

    private fun error(message: String) = JSONObject().put("status", "error").put("message", message)

    private fun grade(id: String, blank: Blank): JSONObject {
        val results = JSONArray()
        var correct = 0
        blank.key.forEachIndexed { i, right ->
            val mark = blank.marks.getOrElse(i) { "" }
            val selected = mark.takeIf { it.length == 1 }
            val isCorrect = selected == right.toString()
            if (isCorrect) correct++
            results.put(
                JSONObject().put("question_number", i + 1).put("selected", selected ?: JSONObject.NULL)
                    .put("correct", right.toString()).put("is_correct", isCorrect).put("ambiguous", mark.length > 1)
            )
        }
        return JSONObject().put("status", "ok").put("blank_uuid", id).put("questions_total", blank.key.length)
            .put("correct_count", correct).put("score", correct)
            .put("letters", blank.marks.joinToString(" ") { it.ifEmpty { "-" } })
            .put("message", "Верно $correct из ${blank.key.length}").put("results", results)
    }

    private fun answer(exchange: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
