/*
 * Checks how verifyPhoto maps server answers, a refused connection and a base address without a
 * scheme onto VerifyOutcome, serving each answer from one canned MockWebServer response. It also
 * checks that ScanImageProcessor returns bytes that are no image unchanged.
 */
package com.rentara.scanner

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VerifyPhotoTest {
    /**
     * These bytes begin with the JPEG start-of-image marker but cannot be decoded as a picture.
     */
    private val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2)

    /**
     * use shuts the server down only after verifyPhoto has returned its outcome.
     */
    private fun answer(response: MockResponse): VerifyOutcome = MockWebServer().use { server ->
        server.enqueue(response)
        verifyPhoto(server.url("/").toString(), jpeg, "blank-1")
    }

    @Test
    fun httpErrorWithoutJsonGivesCodeAndStartOfBody() {
        val outcome = answer(MockResponse().setResponseCode(502).setBody("Bad gateway " + "x".repeat(300))) as VerifyOutcome.Failure
        // The body is cut to 200 characters: the 12 of "Bad gateway " plus 188 of the 300 x's.
        assertEquals("HTTP 502: Bad gateway " + "x".repeat(188), outcome.message)
        assertEquals(502, outcome.httpCode)
    }

    @Test
    fun answerNotOkGivesItsMessage() {
        val outcome = answer(MockResponse().setBody("""{"status":"pending","message":"Бланк ещё не проверен"}"""))
        // The outcome equals a Failure built from the message alone, so all its other fields must
        // hold their defaults.
        assertEquals(VerifyOutcome.Failure("Бланк ещё не проверен"), outcome)
    }

    @Test
    fun missingMarksAndOptionalFieldsParseAsAbsent() {
        val outcome = answer(
            MockResponse().setBody(
                """{"status":"ok","blank_uuid":"b","questions_total":1,"correct_count":0,
                "results":[{"question_number":1,"selected":null,"correct":"A","is_correct":false}]}"""
            )
        ) as VerifyOutcome.Success
        val item = outcome.results.single()
        // A null selected stays null, a missing ambiguous reads as false, and a missing score or
        // letters reads as null.
        assertNull(item.selected)
        assertFalse(item.ambiguous)
        assertNull(outcome.score)
        assertNull(outcome.letters)
    }

    @Test
    fun noServerGivesNetworkFailure() {
        // The socket binds a free port and is closed at once, so nothing should be listening when
        // verifyPhoto connects.
        val port = ServerSocket(0).use { it.localPort }
        val outcome = verifyPhoto("http://127.0.0.1:$port", jpeg, null) as VerifyOutcome.Failure
        assertTrue(outcome.message.isNotBlank())
        // Without any HTTP answer there is no status code to report.
        assertNull(outcome.httpCode)
    }

    @Test
    fun baseAddressWithoutSchemeGivesFailure() {
        // A base address without a scheme must come back as a Failure, not as a thrown exception.
        assertTrue(verifyPhoto("scanner-server.example", jpeg, null) is VerifyOutcome.Failure)
    }

    @Test
    fun scanProcessorGivesBackWhatIsNoImage() {
        val empty = ByteArray(0)
        // assertSame requires the very same array instance back, not a copy.
        assertSame(empty, ScanImageProcessor.prepareScanJpeg(empty))
        assertSame(jpeg, ScanImageProcessor.prepareScanJpeg(jpeg))
    }
}
