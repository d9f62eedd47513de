package chat.mowan.jev

import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** JSON POST for the model services: bearer key, optional {code, msg, data} envelope. */
object HttpJson {

    /**
     * Connect is capped at 10 s; the read timeout is passed per call, 60 s for model posts.
     */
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
        val (status, text) = try {
            // Authorization is added last, so it overrides any Authorization entry in headers.
            send(url, headers + ("Authorization" to "Bearer $key"), bytes, READ_TIMEOUT_MS)
        } catch (e: IOException) {
            // A connection or read failure carries a null status, which tells it apart from an
            // HTTP error.
            throw ApiException(service, null, e.message ?: e.javaClass.simpleName)
        }
        // A non-2xx reply carries its whole body as the message.
        if (status !in 200..299) throw ApiException(service, status, text)
        val json = try {
            JSONObject(text)
        } catch (e: JSONException) {
            throw ApiException(service, status, "响应不是 JSON：$text")
        }
        if (requireEnvelope) {
            // A missing code reads as -1, so an envelope without one is rejected.
            val code = json.optInt("code", -1)
            if (code != 0) throw ApiException(service, code, json.optString("msg"))
        }
        return json
    }

    /**
     * POSTs [body] to a model service: via the backend proxy ([proxy]) with the access token from
     * [tokenProvider] and a {code, data} envelope, returning data (an empty object when missing);
     * directly with [key] and the headers of [headersFor], returning the reply itself. Without a
     * provider or token the proxy call fails before any request is sent.
     */
    fun postModel(
        proxy: Boolean,
        endpoint: String,
        key: String,
        tokenProvider: (() -> String?)?,
        body: JSONObject,
        service: String,
    ): JSONObject {
        val bearer = if (proxy) {
            // Proxy mode never falls back to the direct key: without a token no request is made.
            tokenProvider?.invoke() ?: throw ApiException(service, null, "模型代理缺少访问令牌")
        } else {
            key
        }
        val response = post(
            url = endpoint,
            key = bearer,
            body = body,
            service = service,
            headers = if (proxy) emptyMap() else headersFor(endpoint),
            requireEnvelope = proxy
        )
        // A proxied reply without data yields an empty object, so callers see absent fields rather
        // than null.
        return if (proxy) response.optJSONObject("data") ?: JSONObject() else response
    }

    /** POSTs [bytes] as JSON with [headers]; returns the status and the body text, of errors too. */
    internal fun send(url: String, headers: Map<String, String>, bytes: ByteArray, readTimeoutMs: Int): Pair<Int, String> {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = readTimeoutMs
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            headers.forEach { (name, value) -> conn.setRequestProperty(name, value) }
            // use closes the output stream before the status is read.
            conn.outputStream.use { it.write(bytes) }
            val status = conn.responseCode
            // errorStream may be null for a non-2xx reply; that reads as an empty body.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            return status to stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        } finally {
            // disconnect runs in finally, so the connection is released even when writing or
            // reading throws.
            conn.disconnect()
        }
    }
}
