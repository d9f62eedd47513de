/*
 * Calls the membership service for the device and token lifecycle. register sends the device
 * public key and gets back a client_secret, fetchToken trades that secret for an access and
 * refresh pair, and refreshToken renews the pair. status, consume and activate then pass the
 * access token. Every call goes through the private post, which builds the URL, adds DeviceSigner
 * headers and an optional Bearer, checks the {code, msg, data} reply and returns data, so callers
 * only read fields with defaults.
 */
package chat.mowan.jev

import chat.mowan.core.MembershipStatus
import org.json.JSONObject
import java.io.IOException

/**
 * 会员服务接口。每个请求都是 JSON POST，带 DeviceSigner 的请求签名头；
 * 回复为 {code, msg, data}，非 2xx 或 code 非 0 抛 [MembershipException]。
 */
class MembershipClient(private val baseUrl: String) {

    /**
     * Missing fields in data read as false or 0, so an empty data object means not allowed.
     */
    data class ConsumeResult(
        val allowed: Boolean,
        val unlimited: Boolean,
        val remaining: Int,
        val dailyLimit: Int,
    )

    /** 注册设备公钥（附 PoP 签名），返回 client_secret。 */
    fun register(clientId: String, deviceName: String): String {
        /**
         * The key goes out together with a PoP signature that DeviceSigner computes from the
         * client id and this key.
         */
        val publicKey = DeviceSigner.publicKeyBase64Url()
        val data = post(
            "/device/register",
            null,
            JSONObject()
                .put("client_id", clientId)
                .put("device_name", deviceName)
                .put("public_key", publicKey)
                .put("pop", DeviceSigner.popSignature(clientId, publicKey)),
        )
        /**
         * Unlike the opt reads elsewhere, a missing client_secret throws JSONException here
         * instead of MembershipException.
         */
        return data.getString("client_secret")
    }

    /**
     * Token calls pass no bearer; only the signed headers go with them.
     */
    fun fetchToken(clientId: String, secret: String): TokenPair =
        tokenPair(post("/auth/token", null, JSONObject().put("client_id", clientId).put("client_secret", secret)))

    fun refreshToken(refreshToken: String): TokenPair =
        tokenPair(post("/auth/refresh", null, JSONObject().put("refresh_token", refreshToken)))

    fun status(token: String): MembershipStatus {
        val d = post("/member/status", token, JSONObject())
        // Missing fields fall back to false, "" or 0. fetchedAt is the local clock when the reply
        // was parsed, not a server time.
        return MembershipStatus(
            isMember = d.optBoolean("is_member", false),
            memberId = d.optString("member_id"),
            planType = d.optString("plan_type"),
            expiresAt = d.optLong("expires_at", 0L),
            remainingDays = d.optInt("remaining_days", 0),
            trialUsed = d.optInt("trial_used", 0),
            trialRemaining = d.optInt("trial_remaining", 0),
            trialLimit = d.optInt("trial_limit", 0),
            fetchedAt = System.currentTimeMillis(),
        )
    }

    fun consume(token: String, reason: String): ConsumeResult {
        val d = post("/member/consume", token, JSONObject().put("reason", reason))
        return ConsumeResult(
            allowed = d.optBoolean("allowed", false),
            unlimited = d.optBoolean("unlimited", false),
            remaining = d.optInt("remaining", 0),
            dailyLimit = d.optInt("daily_limit", 0),
        )
    }

    fun activate(token: String, cardKey: String): ActivateResult {
        val d = post("/member/activate", token, JSONObject().put("card_key", cardKey))
        return ActivateResult(
            memberId = d.optString("member_id"),
            planType = d.optString("plan_type"),
            expiresAt = d.optLong("expires_at", 0L),
            remainingDays = d.optInt("remaining_days", 0),
        )
    }

    /**
     * Both tokens are required, since getString throws when either is missing; expires_in defaults
     * to 0.
     */
    private fun tokenPair(d: JSONObject): TokenPair = TokenPair(
        accessToken = d.getString("access_token"),
        refreshToken = d.getString("refresh_token"),
        expiresIn = d.optInt("expires_in", 0),
    )

    /** POST 并返回 data；[token] 非空时带 Bearer。 */
    private fun post(path: String, token: String?, body: JSONObject): JSONObject {
        val url = baseUrl.trimEnd('/') + path
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        val auth = if (token != null) mapOf("Authorization" to "Bearer $token") else emptyMap()
        val (status, text) = try {
            // The signed headers are computed over the exact body bytes that are sent. Because the
            // auth map is added on the right, its Authorization entry wins if a key clashes.
            HttpJson.send(url, DeviceSigner.signedHeaders(url, bytes) + auth, bytes, TIMEOUT_MS)
        } catch (e: IOException) {
            // Status 0 marks a failure with no HTTP response at all, such as a refused connection.
            throw MembershipException(0, "无法连接会员服务：${e.message ?: e.javaClass.simpleName}")
        }
        // A body that is not JSON becomes null here and falls into the error branch below instead
        // of throwing.
        val json = runCatching { JSONObject(text) }.getOrNull()
        // Any one of these fails the call. For example, HTTP 200 with code 3 still throws, and it
        // carries status 200.
        if (status !in 200..299 || json == null || json.optInt("code", -1) != 0) {
            // A missing or blank msg is replaced, for example by "会员服务错误（HTTP 502）".
            val msg = json?.optString("msg").orEmpty().ifBlank { "会员服务错误（HTTP $status）" }
            throw MembershipException(status, msg)
        }
        // A reply with no data object yields an empty object, so the callers' opt reads fall back
        // to their defaults.
        return json.optJSONObject("data") ?: JSONObject()
    }

    companion object {
        /**
         * The read timeout for membership calls; the connect timeout still comes from
         * HttpJson.send.
         */
        private const val TIMEOUT_MS = 15_000
    }
}
