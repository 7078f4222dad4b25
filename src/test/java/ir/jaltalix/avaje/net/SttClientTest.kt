/*
 * Calls SttClient.transcribe against SttServer with files of exact sizes, and checks direct
 * answers, polled jobs, cancelling, the client's size limits and how 400, 401 and 403 answers are
 * mapped.
 */
package ir.jaltalix.avaje.net

import ir.jaltalix.avaje.SttStandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SttClientTest {

    @get:Rule
    val dir = TemporaryFolder()

    /** An MPEG-4 file of the given size: the "ftyp" box at byte 4, then filler. */
    private fun take(size: Long, name: String = "take.m4a") = File(dir.root, name).apply {
        // The header is 12 bytes (4 of size, then "ftypM4A "), so take(1024) adds 1012 filler
        // bytes, and a size under 12 throws.
        writeBytes(byteArrayOf(0, 0, 0, 24) + "ftypM4A ".toByteArray() + ByteArray(size.toInt() - 12))
    }

    @Test
    fun shortTakeIsAnsweredAtOnce() {
        val result = SttClient.transcribe(SttStandIn.TOKEN, take(1024)) {}
        // 1024 bytes is within SttServer's 65536-byte direct limit, so the transcript comes back
        // in the upload's own answer.
        assertEquals(SttClient.SttResult.Success("received take.m4a, 1024 bytes"), result)
    }

    @Test
    fun longTakeIsPolledUntilCompleted() {
        val statuses = mutableListOf<String>()
        val result = SttClient.transcribe(SttStandIn.TOKEN, take(5L * 1024 * 1024, "long.m4a")) { statuses += it }
        assertEquals(SttClient.SttResult.Success("received long.m4a, 5242880 bytes"), result)
        // 5242880 bytes makes a job: the first poll gives 50 and processing, the second 100 and
        // completed, so only one status reaches the callback.
        assertEquals(listOf("50\u066A"), statuses)
    }

    @Test
    fun cancelBetweenPollsEndsTheJob() {
        // The status callback runs after a poll's request, when no call is in flight.
        val result = SttClient.transcribe(SttStandIn.TOKEN, take(100_000, "long.m4a")) { SttClient.cancelActive() }
        assertEquals(SttClient.SttResult.ApiError(0, SttClient.ERR_NETWORK), result)
    }

    @Test
    fun sizeBoundsAreCheckedBeforeUpload() {
        // SttServer sets no size limit, so both errors come from the client, while 1024 and
        // 5242880 bytes pass in the tests above.
        assertEquals(SttClient.ERR_TOO_SHORT, (SttClient.transcribe(SttStandIn.TOKEN, take(1023)) {} as SttClient.SttResult.ApiError).message)
        assertEquals(SttClient.ERR_TOO_LARGE, (SttClient.transcribe(SttStandIn.TOKEN, take(5L * 1024 * 1024 + 1)) {} as SttClient.SttResult.ApiError).message)
    }

    @Test
    fun serverErrorsAreMapped() {
        val notMpeg4 = dir.newFile("noise.m4a").apply { writeBytes(ByteArray(2048)) }
        // 2048 zero bytes have no ftyp box, so SttServer answers 400 with its reason, which the
        // message keeps after ERR_400_PREFIX.
        val bad = SttClient.transcribe(SttStandIn.TOKEN, notMpeg4) {} as SttClient.SttResult.ApiError
        assertEquals(400, bad.httpCode)
        assertTrue(bad.message, bad.message.startsWith(SttClient.ERR_400_PREFIX + ": ") && "ftyp" in bad.message)
        // SttServer knows no token named unknown, and BROKE starts with no credit.
        assertEquals(SttClient.SttResult.ApiError(401, SttClient.ERR_401, authExpired = true), SttClient.transcribe("unknown", take(2048)) {})
        assertEquals(SttClient.SttResult.ApiError(403, SttClient.ERR_403, insufficientBalance = true), SttClient.transcribe(SttStandIn.BROKE, take(2048)) {})
    }
}
