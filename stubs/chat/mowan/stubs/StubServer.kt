/*
 * STAND-IN for the servers the app talks to, which cannot be had here. One JDK HttpServer on
 * 127.0.0.1 (port 0); the app reaches it through Prefs.apiBase = "$root/api".
 *  (a) membership server under /api: device registration (PoP checked), tokens, the x-mowan-*
 *      request signatures and bearer tokens (401 otherwise); status is unpaid with a daily trial of
 *      10 that /member/consume counts down; /member/activate always refuses. Only a test's own call
 *      (grantMembership) makes a member.
 *  (b) LLM judge and reply services: proxy /api/llm/{judge,reply} (bearer = an issued access token,
 *      {code, data}) and direct /judge, /reply (bearer = llmKey). Not a model: a judge answer is
 *      the option whose criteria share most words with the chat's messages; replies are built from
 *      the last message (or the contact's name) and the tones named in the instructions. Bodies
 *      over 16 KiB get 413.
 *  (c) the update site: GET of the static files that a test puts in [files]; 404 otherwise.
 */
package chat.mowan.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class StubServer(val llmKey: String = "stub-llm-key") : AutoCloseable {

    private class Device(val clientId: String, val publicKey: String, var secret: String) {
        var trialDay: LocalDate = LocalDate.now()
        var trialUsed = 0
        var planType = ""
        var expiresAt = 0L

        fun isMember() = expiresAt > System.currentTimeMillis()
    }

    private class Refusal(val status: Int, val msg: String) : Exception(msg)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val devices = ConcurrentHashMap<String, Device>()
    private val accessTokens = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, String>()

    /** Site files by path, e.g. "/latest.json". */
    val files = ConcurrentHashMap<String, ByteArray>()

    /** Every request as "METHOD path". */
    val requests = CopyOnWriteArrayList<String>()

    /** Card keys that reached /member/activate. */
    val cardKeysTried = CopyOnWriteArrayList<String>()

    /** The body of the last LLM request. */
    @Volatile var lastLlmRequest: JSONObject? = null

    /** Device registrations accepted. */
    @Volatile var registrations = 0

    /** expires_in of the tokens issued. */
    @Volatile var tokenLifetimeSeconds = 3600

    val root: String get() = "http://127.0.0.1:${server.address.port}"
    val apiBase: String get() = "$root/api"

    init {
        server.createContext("/") { ex -> handle(ex) }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    override fun close() = server.stop(0)

    // ---- a test's own calls ----

    fun grantMembership(clientId: String, planType: String, days: Int) = synchronized(this) {
        val device = checkNotNull(devices[clientId]) { "unknown device" }
        device.planType = planType
        device.expiresAt = System.currentTimeMillis() + days * DAY_MS
    }

    /** Access tokens stop working; with [refreshToo] the refresh tokens as well. */
    fun revokeTokens(refreshToo: Boolean = false) {
        accessTokens.clear()
        if (refreshToo) refreshTokens.clear()
    }

    /** The server forgets the device (key, secret, tokens), as after a reset. */
    fun forgetDevice(clientId: String) = synchronized(this) {
        devices.remove(clientId)
        accessTokens.values.removeIf { it == clientId }
        refreshTokens.values.removeIf { it == clientId }
    }

    // ---- dispatch ----

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        requests += "${ex.requestMethod} $path"
        val body = ex.requestBody.use { it.readBytes() }
        try {
            when {
                ex.requestMethod == "GET" -> {
                    val file = files[path] ?: throw Refusal(404, "not found")
                    ex.sendResponseHeaders(200, file.size.toLong())
                    ex.responseBody.use { it.write(file) }
                }
                path == "/api/llm/judge" || path == "/api/llm/reply" -> {
                    val token = bearer(ex)
                    if (token == null || accessTokens[token] == null) throw Refusal(401, "unauthorized")
                    val answer = llm(path, body)
                    send(ex, 200, JSONObject().put("code", 0).put("msg", "ok").put("data", answer))
                }
                path == "/judge" || path == "/reply" -> {
                    if (bearer(ex) != llmKey) throw Refusal(401, "invalid api key")
                    send(ex, 200, llm(path, body))
                }
                path.startsWith("/api/") -> {
                    val data = synchronized(this) { membership(ex, path.removePrefix("/api"), body) }
                    send(ex, 200, JSONObject().put("code", 0).put("msg", "ok").put("data", data))
                }
                else -> throw Refusal(404, "not found")
            }
        } catch (r: Refusal) {
            send(ex, r.status, JSONObject().put("code", r.status).put("msg", r.msg))
        } catch (e: Exception) {
            send(ex, 400, JSONObject().put("code", 400).put("msg", "bad request: ${e.message}"))
        }
    }

    private fun send(ex: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun bearer(ex: HttpExchange): String? =
        ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    // ---- (a) membership ----

    private fun membership(ex: HttpExchange, route: String, body: ByteArray): JSONObject {
        val req = JSONObject(String(body, Charsets.UTF_8))
        val key = verifySignature(ex, body)
        if (route == "/device/register") {
            val clientId = req.getString("client_id")
            val publicKey = req.getString("public_key")
            val pop = "mowan-register-v1\n$clientId\n$publicKey".toByteArray(Charsets.UTF_8)
            if (key != publicKey || !verify(publicKey, pop, req.getString("pop"))) throw Refusal(403, "PoP 签名无效")
            val device = Device(clientId, publicKey, UUID.randomUUID().toString())
            devices[clientId] = device
            registrations++
            return JSONObject().put("client_secret", device.secret)
        }
        val device = devices.values.firstOrNull { it.publicKey == key } ?: throw Refusal(401, "设备未注册")
        when (route) {
            "/auth/token" -> {
                if (req.optString("client_id") != device.clientId || req.optString("client_secret") != device.secret) {
                    throw Refusal(401, "client_secret 无效")
                }
                return issueTokens(device)
            }
            "/auth/refresh" -> {
                if (refreshTokens.remove(req.optString("refresh_token")) != device.clientId) throw Refusal(401, "refresh_token 无效")
                return issueTokens(device)
            }
        }
        if (accessTokens[bearer(ex)] != device.clientId) throw Refusal(401, "access_token 无效")
        if (device.trialDay != LocalDate.now()) {
            device.trialDay = LocalDate.now()
            device.trialUsed = 0
        }
        return when (route) {
            "/member/status" -> status(device)
            "/member/consume" -> when {
                device.isMember() -> JSONObject().put("allowed", true).put("unlimited", true)
                    .put("remaining", -1).put("daily_limit", TRIAL_LIMIT)
                device.trialUsed < TRIAL_LIMIT -> {
                    device.trialUsed++
                    JSONObject().put("allowed", true).put("unlimited", false)
                        .put("remaining", TRIAL_LIMIT - device.trialUsed).put("daily_limit", TRIAL_LIMIT)
                }
                else -> JSONObject().put("allowed", false).put("unlimited", false)
                    .put("remaining", 0).put("daily_limit", TRIAL_LIMIT)
            }
            "/member/activate" -> {
                cardKeysTried += req.optString("card_key")
                throw Refusal(403, "卡密无效或已被使用")
            }
            else -> throw Refusal(404, "not found")
        }
    }

    private fun status(d: Device): JSONObject {
        val member = d.isMember()
        val left = if (member) ((d.expiresAt - System.currentTimeMillis() + DAY_MS - 1) / DAY_MS).toInt() else 0
        return JSONObject()
            .put("is_member", member)
            .put("member_id", if (member) "M-${d.clientId.take(8)}" else "")
            .put("plan_type", if (member) d.planType else "")
            .put("expires_at", if (member) d.expiresAt else 0L)
            .put("remaining_days", left)
            .put("trial_used", d.trialUsed)
            .put("trial_remaining", TRIAL_LIMIT - d.trialUsed)
            .put("trial_limit", TRIAL_LIMIT)
    }

    private fun issueTokens(device: Device): JSONObject {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = device.clientId
        refreshTokens[refresh] = device.clientId
        return JSONObject().put("access_token", access).put("refresh_token", refresh)
            .put("expires_in", tokenLifetimeSeconds)
    }

    /** Checks the x-mowan-* headers; returns the signing public key. */
    private fun verifySignature(ex: HttpExchange, body: ByteArray): String {
        val h = ex.requestHeaders
        val key = h.getFirst("x-mowan-key")
        val t = h.getFirst("x-mowan-t")
        val nonce = h.getFirst("x-mowan-nonce")
        val sig = h.getFirst("x-mowan-sig")
        if (key == null || t == null || nonce == null || sig == null) throw Refusal(401, "缺少请求签名")
        if (Math.abs(System.currentTimeMillis() / 1000 - t.toLong()) > 300) throw Refusal(401, "请求时间戳过期")
        val uri = ex.requestURI
        val pathname = uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: "")
        val hash = b64u(MessageDigest.getInstance("SHA-256").digest(body))
        val payload = "POST\n$pathname\n$t\n$nonce\n$hash".toByteArray(Charsets.UTF_8)
        if (!verify(key, payload, sig)) throw Refusal(401, "请求签名无效")
        return key
    }

    private fun verify(publicKeyB64u: String, data: ByteArray, sigB64u: String): Boolean = runCatching {
        val key: PublicKey = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.getUrlDecoder().decode(publicKeyB64u)))
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(data)
            verify(Base64.getUrlDecoder().decode(sigB64u))
        }
    }.getOrDefault(false)

    private fun b64u(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    // ---- (b) LLM services ----

    private fun llm(path: String, body: ByteArray): JSONObject {
        if (body.size > MAX_LLM_BODY) throw Refusal(413, "request entity too large")
        val req = JSONObject(String(body, Charsets.UTF_8))
        lastLlmRequest = req
        val chat = req.optJSONObject("state")?.optJSONObject("chat") ?: JSONObject()
        val messages = chat.optJSONArray("messages") ?: JSONArray()
        val texts = (0 until messages.length()).map { messages.getJSONObject(it).optString("text") }
        return if (path.endsWith("/judge")) judge(req.optJSONObject("questions") ?: JSONObject(), texts)
        else reply(req, chat, texts)
    }

    private fun judge(questions: JSONObject, texts: List<String>): JSONObject {
        val chatWords = texts.flatMap(::words).toSet()
        val answers = JSONObject()
        for (name in questions.keys()) {
            val question = questions.getJSONObject(name)
            val criteria = question.getJSONObject("criteria")
            val counts = criteria.keys().asSequence()
                .associateWith { option -> words(criteria.getString(option)).toSet().count { it in chatWords } }
            val total = counts.values.sumOf { it + 1 }.toDouble()
            val probs = counts.mapValues { (it.value + 1) / total }
            answers.put(name, if (question.optString("type") == "noul") {
                JSONObject().put("noul", probs["true"] ?: 0.0)
            } else {
                val best = counts.maxByOrNull { it.value }?.key ?: ""
                JSONObject().put("choice", best).put("confidence", probs[best] ?: 0.0)
                    .put("probabilities", JSONObject(probs))
            })
        }
        return JSONObject().put("answers", answers)
    }

    private fun reply(req: JSONObject, chat: JSONObject, texts: List<String>): JSONObject {
        val base = if (req.optString("mode") == "start") {
            val name = chat.optString("other_name").ifBlank { chat.optJSONArray("other_name_aliases")?.optString(0).orEmpty() }
            "${name}您好，我是负责这边房源的经纪人，您看房有什么需要可以随时找我。"
        } else {
            "收到您说的“${texts.lastOrNull().orEmpty()}”，我这就跟进。"
        }
        val tones = req.optString("instructions").lines()
            .firstOrNull { it.startsWith("语气：") }?.removePrefix("语气：")
            ?.split("、")?.filter { it.isNotBlank() }.orEmpty()
            .ifEmpty { listOf("") }
        val replies = JSONArray()
        // Later tones score higher, so the order that the client shows comes from the scores.
        tones.forEachIndexed { i, tone ->
            val text = if (tone.isEmpty()) base else "（$tone）$base"
            replies.put(JSONObject().put("text", text).put("score", (i + 1).toDouble() / tones.size))
        }
        return JSONObject().put("replies", replies)
    }

    private fun words(text: String): List<String> =
        Regex("[\\p{L}\\p{N}]+").findAll(text.lowercase()).map { it.value }.filter { it.length >= 4 }.toList()

    companion object {
        const val TRIAL_LIMIT = 10
        const val MAX_LLM_BODY = 16 * 1024
        private const val DAY_MS = 24L * 60 * 60 * 1000
    }
}
