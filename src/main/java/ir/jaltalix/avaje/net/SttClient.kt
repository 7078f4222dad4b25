package ir.jaltalix.avaje.net

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * STT client.
 *
 * Endpoints:
 *  - POST /api/stt         multipart (audio, source) -> {job_id} or {response}
 *  - POST /api/stt/status  json {job_id} -> {status, progress}
 *  - GET  /files/stt-text/<id>.txt -> final transcript
 *
 * A 401 means the session expired. A 403 means balance is insufficient.
 */
object SttClient {
  // Read once; the system property avaje.stt.url points the app at another server, such as a stand-in.
  val BASE_URL: String = System.getProperty("avaje.stt.url") ?: "https://stt.example"
  private val ENDPOINT_STT = "$BASE_URL/api/stt"
  private val ENDPOINT_STT_STATUS = "$BASE_URL/api/stt/status"
  private val STT_TEXT_PATH = "$BASE_URL/files/stt-text/"
  private const val POLL_INTERVAL_MS = 2000L
  // Polling cap for long audio, ~10 minutes.
  private const val MAX_JOB_WAIT_MS = 10 * 60 * 1000L

  // Raw audio cap is 5 MB.
  private const val MAX_FILE_BYTES = 5L * 1024L * 1024L

  // Clips below 1 KB are treated as empty and rejected before upload.
  private const val MIN_FILE_BYTES = 1024L

  const val ERR_TOO_LARGE =
    "\u0641\u0627\u06cc\u0644 \u0635\u0648\u062a\u06cc \u0628\u06cc\u0634 \u0627\u0632 \u06f5 \u0645\u06af\u0627\u0628\u0627\u06cc\u062a \u0627\u0633\u062a"
  const val ERR_TOO_SHORT =
    "\u0636\u0628\u0637 \u0635\u062f\u0627 \u062e\u06cc\u0644\u06cc \u06a9\u0648\u062a\u0627\u0647 \u0628\u0648\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f"
  const val ERR_401 =
    "\u0646\u0634\u0633\u062a \u0634\u0645\u0627 \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0647\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0648\u0627\u0631\u062f \u0634\u0648\u06cc\u062f"
  const val ERR_403 =
    "\u0645\u0648\u062c\u0648\u062f\u06cc \u062d\u0633\u0627\u0628 \u06a9\u0627\u0641\u06cc \u0646\u06cc\u0633\u062a\u061b \u0627\u0639\u062a\u0628\u0627\u0631 \u062a\u0647\u06cc\u0647 \u06a9\u0646\u06cc\u062f"
  const val ERR_429 =
    "\u062f\u0631\u062e\u0648\u0627\u0633\u062a\u200c\u0647\u0627 \u0632\u06cc\u0627\u062f \u0627\u0633\u062a\u061b \u06a9\u0645\u06cc \u0635\u0628\u0631 \u06a9\u0646\u06cc\u062f \u0648 \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646\u06cc\u062f"
  const val ERR_500 =
    "\u062e\u0637\u0627\u06cc \u0633\u0631\u0648\u0631\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f"
  const val ERR_NETWORK =
    "\u062e\u0637\u0627\u06cc \u0634\u0628\u06a9\u0647\u061b \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u062e\u0648\u062f \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646\u06cc\u062f"
  const val ERR_EMPTY_TRANSCRIPT =
    "\u06af\u0641\u062a\u0627\u0631\u06cc \u062a\u0634\u062e\u06cc\u0635 \u062f\u0627\u062f\u0647 \u0646\u0634\u062f\u061b \u0648\u0627\u0636\u062d\u200c\u062a\u0631 \u0635\u062d\u0628\u062a \u06a9\u0646\u06cc\u062f"
  const val ERR_JOB_FAILED =
    "\u067e\u0631\u062f\u0627\u0632\u0634 \u0641\u0627\u06cc\u0644 \u0635\u0648\u062a\u06cc \u062f\u0631 \u0633\u0631\u0648\u0631 \u0646\u0627\u0645\u0648\u0641\u0642 \u0628\u0648\u062f"
  const val ERR_JOB_TIMEOUT =
    "\u0632\u0645\u0627\u0646 \u0627\u0646\u062a\u0638\u0627\u0631 \u0628\u0631\u0627\u06cc \u067e\u0631\u062f\u0627\u0632\u0634 \u0628\u0647 \u067e\u0627\u06cc\u0627\u0646 \u0631\u0633\u06cc\u062f"
  const val ERR_FETCH_TEXT =
    "\u062f\u0631\u06cc\u0627\u0641\u062a \u0645\u062a\u0646 \u0646\u0647\u0627\u06cc\u06cc \u0646\u0627\u0645\u0648\u0641\u0642 \u0628\u0648\u062f"
  const val ERR_400 =
    "\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0646\u0627\u0645\u0639\u062a\u0628\u0631\u061b \u0641\u0627\u06cc\u0644 \u0635\u0648\u062a\u06cc \u0631\u0627 \u062f\u0648\u0628\u0627\u0631\u0647 \u0636\u0628\u0637 \u06a9\u0646\u06cc\u062f"
  const val ERR_SERVER_BODY =
    "\u067e\u0627\u0633\u062e \u0633\u0631\u0648\u0631 \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0628\u0648\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f"
  const val ERR_GENERIC =
    "\u062e\u0637\u0627\u06cc \u0646\u0627\u0634\u0646\u0627\u062e\u062a\u0647"
  const val ERR_400_PREFIX =
    "\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0646\u0627\u0645\u0639\u062a\u0628\u0631"

  sealed class SttResult {
    data class Success(val text: String) : SttResult()
    // httpCode 0 is used for local and network failures.
    // authExpired is derived from 401.
    // insufficientBalance is derived from 403.
    data class ApiError(
      val httpCode: Int,
      val message: String,
      val authExpired: Boolean = false,
      val insufficientBalance: Boolean = false
    ) : SttResult()
  }

  // Shared client for all STT requests.
  private val client = OkHttpClient.Builder()
    .connectTimeout(20, TimeUnit.SECONDS)
    .writeTimeout(90, TimeUnit.SECONDS)
    .readTimeout(180, TimeUnit.SECONDS)
    .retryOnConnectionFailure(true)
    .build()

  // A call currently awaiting the network. Cancelling it aborts the request.
  @Volatile
  private var activeCall: Call? = null

  // Counts cancels, so that a transcription polling its job sees one that came between requests.
  @Volatile
  private var cancels = 0

  // Aborts the in-flight request.
  fun cancelActive() {
    try {
      // This reaches a call in flight, and a polling loop sees the count change after its sleep. A
      // cancelled call surfaces as an IOException, which callers report as ERR_NETWORK, and so does
      // a cancelled poll.
      cancels++
      activeCall?.cancel()
    } catch (e: Throwable) {
    }
  }

  private fun executeTracked(call: Call): Response {
    activeCall = call
    try {
      return call.execute()
    } finally {
      // The identity check keeps a call registered later by another thread from being cleared when
      // this one finishes. Because the slot is set before execute, cancelActive can reach a call
      // that is already blocking.
      if (activeCall === call) {
        activeCall = null
      }
    }
  }

  fun transcribe(token: String, audio: File, onStatus: (String) -> Unit): SttResult {
    val cancelsAtStart = cancels
    // A missing file reports length 0, so it is rejected as too short rather than failing during
    // upload. Both bounds are inclusive: exactly 5,242,880 bytes or exactly 1024 bytes pass.
    if (audio.length() > MAX_FILE_BYTES) return SttResult.ApiError(0, ERR_TOO_LARGE)
    if (audio.length() < MIN_FILE_BYTES) return SttResult.ApiError(0, ERR_TOO_SHORT)

    // Submit the multipart upload with the audio and source fields.
    val body = MultipartBody.Builder()
      .setType(MultipartBody.FORM)
      .addFormDataPart("audio", audio.name, audio.asRequestBody("audio/mp4".toMediaType()))
      .addFormDataPart("source", "android")
      .build()
    val request = Request.Builder()
      .url(ENDPOINT_STT)
      .header("Authorization", "Bearer $token")
      .header("x-auth-token", token)
      .post(body)
      .build()

    val submitText: String = try {
      executeTracked(client.newCall(request)).use { resp ->
        val text = resp.body?.string() ?: ""
        // This return leaves transcribe from inside the inline use block, and the response is
        // still closed. The body is read first so parseError can pull the server's "error" text.
        if (!resp.isSuccessful) return mapHttpError(resp.code, parseError(text))
        text
      }
    } catch (e: IOException) {
      // Only IOException is mapped here, covering timeouts and cancellation. Other exceptions
      // propagate to the caller.
      return SttResult.ApiError(0, ERR_NETWORK)
    }

    val json = try {
      JSONObject(submitText)
    } catch (e: Throwable) {
      // An empty body from a successful response also lands here, since "" is not valid JSON.
      return SttResult.ApiError(0, ERR_SERVER_BODY)
    }

    // The transcript may come back directly in "response".
    if (json.has("response")) {
      val text = json.optString("response", "").trim()
      return if (text.isNotEmpty()) SttResult.Success(text)
      else SttResult.ApiError(0, ERR_EMPTY_TRANSCRIPT)
    }

    // Otherwise the server returns a job id to poll.
    val jobId = json.optString("job_id", "")
    if (jobId.isBlank()) return SttResult.ApiError(0, ERR_SERVER_BODY)

    return pollJob(token, jobId, cancelsAtStart, onStatus)
  }

  // Polls a job until it is done, then fetches the transcript file.
  private fun pollJob(token: String, jobId: String, cancelsAtStart: Int, onStatus: (String) -> Unit): SttResult {
    // The sleep comes before each request, so the first status check is at least 2 s after submit.
    // With a 600,000 ms cap that allows at most 300 polls, and fewer once request time is counted.
    val deadline = System.currentTimeMillis() + MAX_JOB_WAIT_MS
    while (System.currentTimeMillis() < deadline) {
      // Pause 2 seconds between requests.
      Thread.sleep(POLL_INTERVAL_MS)
      if (cancels != cancelsAtStart) return SttResult.ApiError(0, ERR_NETWORK)

      val statusBody = JSONObject().put("job_id", jobId).toString()
        .toRequestBody("application/json; charset=utf-8".toMediaType())
      val req = Request.Builder()
        .url(ENDPOINT_STT_STATUS)
        .header("Authorization", "Bearer $token")
        .header("x-auth-token", token)
        .post(statusBody)
        .build()

      val statusText: String = try {
        executeTracked(client.newCall(req)).use { resp ->
          val text = resp.body?.string() ?: ""
          if (!resp.isSuccessful) return mapHttpError(resp.code, parseError(text))
          text
        }
      } catch (e: IOException) {
        return SttResult.ApiError(0, ERR_NETWORK)
      }

      val json = try {
        JSONObject(statusText)
      } catch (e: Throwable) {
        return SttResult.ApiError(0, ERR_SERVER_BODY)
      }
      // A missing status reads as "" and keeps polling until the deadline.
      val state = json.optString("status")

      when (state) {
        "completed" -> return fetchJobText(token, jobId)
        "failed" -> return SttResult.ApiError(0, ERR_JOB_FAILED)
        else -> {
          // Use the server-reported percentage.
          val progress = json.optInt("progress", 0)
          if (progress > 0) onStatus("$progress\u066A")
        }
      }
    }
    return SttResult.ApiError(0, ERR_JOB_TIMEOUT)
  }

  // Reads the transcript text that the server generated for a completed job.
  private fun fetchJobText(token: String, jobId: String): SttResult {
    val req = Request.Builder()
      .url("$STT_TEXT_PATH$jobId.txt")
      .header("Authorization", "Bearer $token")
      .header("x-auth-token", token)
      .get()
      .build()
    return try {
      executeTracked(client.newCall(req)).use { resp ->
        val text = resp.body?.string() ?: ""
        // A 200 with a blank body is still an error, and it carries code 200 rather than 0.
        if (resp.isSuccessful && text.isNotBlank()) SttResult.Success(text.trim())
        else SttResult.ApiError(resp.code, ERR_FETCH_TEXT)
      }
    } catch (e: IOException) {
      // A transport failure is reported without an HTTP status.
      SttResult.ApiError(0, ERR_NETWORK)
    }
  }

  private fun parseError(body: String): String? = try {
    val json = JSONObject(body)
    // A JSON null "error" yields null, so a 400 falls back to ERR_400 instead of showing "null".
    if (json.has("error") && !json.isNull("error")) json.optString("error") else null
  } catch (e: Throwable) {
    null
  }

  private fun mapHttpError(code: Int, serverMessage: String?): SttResult.ApiError {
    val userMsg = when (code) {
      401 -> ERR_401
      403 -> ERR_403
      429 -> ERR_429
      // Only exactly 500 gets ERR_500. Other codes go to the generic message with the code
      // appended, so 502 becomes "$ERR_GENERIC (502)".
      500 -> ERR_500
      // Preserve the server rejection reason.
      400 -> if (!serverMessage.isNullOrBlank()) "$ERR_400_PREFIX: $serverMessage" else ERR_400
      else -> "$ERR_GENERIC ($code)"
    }
    // Only 401 and 403 set these flags.
    return SttResult.ApiError(code, userMsg, authExpired = code == 401, insufficientBalance = code == 403)
  }
}
