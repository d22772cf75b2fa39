/*
 * Stand-in for the grading server behind MainViewModel.DEFAULT_BASE_URL. Reading the marks off a photographed
 * sheet would outgrow the whole app, so this one takes each known blank's marks from blanks.txt beside it and
 * grades them against its answer key. It answers POST /api/verify over TLS on 127.0.0.1 at a free port, with the
 * certificate for the host of DEFAULT_BASE_URL that build/aars.sh makes; useAsProxy() points the JVM's HTTPS
 * proxy at it, so the app's own request for DEFAULT_BASE_URL reaches it unchanged through the proxy's tunnel.
 */
package gradingserver

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class GradingServer(blanks: File = File("stubs/gradingserver/blanks.txt")) : AutoCloseable {
    private class Blank(val key: String, val marks: List<String>)

    private val known = blanks.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.associate { line ->
        val (id, key, marks) = line.trim().split(" ")
        id to Blank(key, marks.split("|"))
    }

    /** What the last request to /api/verify carried, for a run or a test to read. */
    @Volatile var lastPhoto: ByteArray? = null
    @Volatile var lastQrPayload: String? = null

    private val server = MockWebServer().apply {
        val password = "stand-in".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("target/grading-server.p12").inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        useHttps(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }.socketFactory, true)
        dispatcher = object : Dispatcher() {
            // Each connection opens with the client's CONNECT, answered by starting TLS in the tunnel.
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
            override fun dispatch(request: RecordedRequest) = if (request.method == "CONNECT") peek() else verify(request)
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }

    fun useAsProxy() {
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", server.port.toString())
    }

    override fun close() {
        server.shutdown()
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
    }

    private fun verify(request: RecordedRequest): MockResponse {
        if (request.path != "/api/verify") return MockResponse().setResponseCode(404)
        val parts = mutableMapOf<String, ByteArray>()
        val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
        if (request.method == "POST" && boundary != null) {
            val reader = MultipartReader(request.body, boundary)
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
        return when {
            photo == null || photo.size < 2 || photo[0] != 0xFF.toByte() || photo[1] != 0xD8.toByte() ->
                answer(400, error("Нет фотографии бланка в JPEG"))
            blank == null -> answer(404, error("Бланк не найден"))
            else -> answer(200, grade(payload!!, blank))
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

    private fun answer(code: Int, json: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(json.toString())
}
