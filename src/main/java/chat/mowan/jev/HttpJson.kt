package chat.mowan.jev

import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** JSON POST for the model services: bearer key, optional {code, msg, data} envelope. */
object HttpJson {

    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 60_000

    /** Extra headers for a direct (non-proxy) endpoint. */
    fun headersFor(endpoint: String): Map<String, String> = mapOf("Accept" to "application/json")

    /**
     * POSTs [body] with `Authorization: Bearer key` and returns the parsed reply. Non-2xx becomes
     * ApiException(service, status, body); no response, ApiException(service, null, reason); with
     * [requireEnvelope] a code other than 0, ApiException(service, code, msg).
     */
    fun post(
        url: String,
        key: String,
        body: JSONObject,
        service: String,
        headers: Map<String, String> = emptyMap(),
        requireEnvelope: Boolean = false,
    ): JSONObject {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        val status: Int
        val text: String
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.connectTimeout = CONNECT_TIMEOUT_MS
                conn.readTimeout = READ_TIMEOUT_MS
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.setRequestProperty("Authorization", "Bearer $key")
                headers.forEach { (name, value) -> conn.setRequestProperty(name, value) }
                conn.outputStream.use { it.write(bytes) }
                status = conn.responseCode
                val stream = if (status in 200..299) conn.inputStream else conn.errorStream
                text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            } finally {
                conn.disconnect()
            }
        } catch (e: IOException) {
            throw ApiException(service, null, e.message ?: e.javaClass.simpleName)
        } catch (e: IllegalArgumentException) {
            throw ApiException(service, null, e.message ?: "接口地址无效")
        }
        if (status !in 200..299) throw ApiException(service, status, text)
        val json = try {
            JSONObject(text)
        } catch (e: JSONException) {
            throw ApiException(service, status, "响应不是 JSON：$text")
        }
        if (requireEnvelope) {
            val code = json.optInt("code", -1)
            if (code != 0) throw ApiException(service, code, json.optString("msg"))
        }
        return json
    }
}
