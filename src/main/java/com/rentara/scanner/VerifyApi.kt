/*
 * Uploads a scan as a multipart POST to the base URL plus /api/verify and turns the reply into a
 * VerifyOutcome. The call blocks, so it must run off the main thread, as MainViewModel does. A
 * non-2xx reply yields the server's JSON error message when present, or else the status code and
 * the first 200 characters of the body. A 2xx body must carry status ok and all required result
 * fields. Any exception, whether from the network or from a missing or mistyped JSON field,
 * becomes a Failure carrying the exception message.
 */
package com.rentara.scanner

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * One shared client serves every call; reads and writes may each wait up to 60 seconds.
 */
private val client = OkHttpClient.Builder()
    .connectTimeout(30, TimeUnit.SECONDS)
    .readTimeout(60, TimeUnit.SECONDS)
    .writeTimeout(60, TimeUnit.SECONDS)
    .build()

fun verifyPhoto(
    baseUrlRaw: String,
    jpegBytes: ByteArray,
    qrPayload: String?,
): VerifyOutcome {
    val base = baseUrlRaw.trimEnd('/')
    val url = "$base/api/verify"

    val body = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart(
            "photo",
            "scan.jpg",
            jpegBytes.toRequestBody("image/jpeg".toMediaType()),
        )
    // The QR field is sent only for a non-blank payload.
    if (!qrPayload.isNullOrBlank()) {
        body.addFormDataPart("qr_payload", qrPayload)
    }

    return try {
        val request = Request.Builder()
            .url(url)
            .post(body.build())
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                return parseErrorJson(raw) ?: VerifyOutcome.Failure(
                    "HTTP ${response.code}: ${raw.take(200)}",
                    httpCode = response.code,
                )
            }
            parseSuccessJson(raw)
        }
    } catch (e: Exception) {
        VerifyOutcome.Failure(e.message ?: "Сеть недоступна")
    }
}

private fun parseErrorJson(text: String): VerifyOutcome.Failure? {
    return try {
        val o = JSONObject(text)
        // Only a JSON object whose status is error counts; any other body gives null, so the
        // caller falls back to the HTTP code text.
        if (o.optString("status") == "error") {
            VerifyOutcome.Failure(o.optString("message", text))
        } else null
    } catch (_: Exception) {
        null
    }
}

private fun parseSuccessJson(text: String): VerifyOutcome {
    val root = JSONObject(text)
    // A 2xx reply that is not status ok is still a Failure, using the server's message when given.
    if (root.optString("status") != "ok") {
        return VerifyOutcome.Failure(root.optString("message", "Некорректный ответ сервера"))
    }
    val items = mutableListOf<QuestionResultItem>()
    val arr: JSONArray = root.getJSONArray("results")
    for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        items.add(
            QuestionResultItem(
                questionNumber = o.getInt("question_number"),
                selected = if (o.isNull("selected")) null else o.getString("selected"),
                correct = o.getString("correct"),
                isCorrect = o.getBoolean("is_correct"),
                ambiguous = o.optBoolean("ambiguous", false),
            ),
        )
    }
    return VerifyOutcome.Success(
        blankUuid = root.getString("blank_uuid"),
        questionsTotal = root.getInt("questions_total"),
        correctCount = root.getInt("correct_count"),
        results = items,
        message = root.optString("message"),
        score = if (root.isNull("score")) null else root.getInt("score"),
        letters = if (root.isNull("letters")) null else root.getString("letters"),
    )
}
