/*
 * Coordinates device registration, token handling and authenticated calls to the membership
 * service. Tokens and the status snapshot are cached in MembershipPrefs, and the client secret is
 * kept in SecretStore. Every server call goes through authed, which runs ensureAccessToken first;
 * on a 401 it clears the tokens and retries once. withLlmCall gives the same single retry to an
 * outside call that fails with ApiException. ensureAccessToken tries the cached token, then the
 * refresh token, then the stored secret, and registers the device again when the secret is
 * rejected. canAnalyze writes each consume result back into the cached trial counters.
 */
package chat.mowan.core

import android.content.Context
import android.os.Build
import android.util.Log
import chat.mowan.jev.ActivateResult
import chat.mowan.jev.ApiException
import chat.mowan.jev.MembershipClient
import chat.mowan.jev.MembershipException
import chat.mowan.jev.TokenPair

/**
 * 厂商账户体系的统一入口。
 *
 * 负责：设备注册（首次自动）→ 静默换令牌 → 401 自动重换与重试 →
 * 会员状态拉取 → 试用消费 → 激活码激活。
 */
class MembershipManager(context: Context) {

    companion object {
        private const val TAG = "JEVASSIST"
        /**
         * A token that expires within 60 s of now counts as expired, so it is never sent just
         * before it lapses.
         */
        private const val TOKEN_SKEW_MS = 60_000L
    }

    private val appContext = context.applicationContext
    private val prefs = MembershipPrefs(appContext)
    private val secretStore = SecretStore(appContext)
    private val client = MembershipClient(Prefs(appContext).apiBase)

    val clientId: String = DeviceId.get(appContext)

    fun cachedStatus(): MembershipStatus? = prefs.cachedStatus()

    /** 拉取最新状态（不消费试用）并缓存。 */
    fun refreshStatus(): MembershipStatus {
        val status = authed { token -> client.status(token) }
        prefs.saveStatus(status)
        return status
    }

    /** 用激活码激活，随后尽力刷新并缓存会员状态。 */
    fun activate(cardKey: String): ActivateResult {
        return authed { token ->
            val result = client.activate(token, cardKey.uppercase().trim())
            // A failed status refresh is swallowed, so a successful activation still returns its
            // result.
            runCatching { prefs.saveStatus(client.status(token)) }
            result
        }
    }

    /**
     * 生成前检查权益，并消费一次试用额度。
     * 服务端是权威；消费后用返回值更新本地试用展示。
     */
    fun canAnalyze(reason: String = "generate"): MembershipClient.ConsumeResult {
        val result = authed { token -> client.consume(token, reason) }
        // Unlimited results re-fetch the full status instead of patching trial counters, because
        // patchTrial would mark the user as a non-member.
        if (result.unlimited) {
            runCatching { refreshStatus() }
                .onFailure { e ->
                    Log.w(TAG, "会员状态补拉失败: ${e.javaClass.simpleName}")
                }
        } else if (result.allowed) {
            prefs.patchTrial(result.remaining, result.dailyLimit)
        } else {
            // The limit falls back from the server value (if positive) to the cached limit, then
            // to DEFAULT_DAILY_LIMIT. For example, dailyLimit 0 with no cache gives 10.
            val limit = (result.dailyLimit.takeIf { it > 0 }
                ?: prefs.cachedStatus()?.trialLimit
                ?: MembershipPrefs.DEFAULT_DAILY_LIMIT)
            prefs.patchTrial(remaining = 0, dailyLimit = limit)
        }
        return result
    }

    /** 保证手上有有效的 access_token（优先本地缓存 → 刷新 → 重新取令牌）。 */
    @Synchronized
    fun ensureAccessToken(): String {
        val now = System.currentTimeMillis()
        if (prefs.accessToken != null && prefs.accessExpiresAt > now + TOKEN_SKEW_MS) {
            return prefs.accessToken!!
        }
        // 优先用 refresh_token 静默换新
        val refresh = prefs.refreshToken
        if (refresh != null) {
            try {
                val pair = client.refreshToken(refresh)
                saveTokens(pair)
                return prefs.accessToken!!
            } catch (e: MembershipException) {
                // refresh 被拒（4xx）：落到下面用 secret 重取
                if (e.httpStatus !in 400..499) throw e
            }
        }
        // With no stored secret the device registers first, which also clears any leftover tokens.
        val secret = secretStore.load() ?: register()
        return try {
            val pair = client.fetchToken(clientId, secret)
            saveTokens(pair)
            prefs.accessToken!!
        } catch (e: MembershipException) {
            // Only one re-registration happens per call; a 401 from the second fetchToken
            // propagates.
            if (e.httpStatus == 401) {
                // secret 失效：重新注册设备
                Log.i(TAG, "client_secret 已失效，重新注册设备")
                val fresh = register()
                val pair = client.fetchToken(clientId, fresh)
                saveTokens(pair)
                prefs.accessToken!!
            } else {
                throw e
            }
        }
    }

    private fun register(): String {
        val secret = client.register(clientId, deviceName())
        secretStore.save(secret)
        // Tokens from the previous registration are dropped so none outlive the new secret.
        prefs.clearTokens()
        return secret
    }

    private fun saveTokens(pair: TokenPair) {
        prefs.saveTokens(pair.accessToken, pair.refreshToken, pair.expiresIn)
    }

    /** 执行需要 Bearer token 的调用；遇 401 重换 token 重试一次。 */
    private fun <T> authed(call: (String) -> T): T {
        val token = ensureAccessToken()
        return try {
            call(token)
        } catch (e: MembershipException) {
            if (e.httpStatus == 401) {
                prefs.clearTokens()
                // The retry happens once; a second failure propagates to the caller.
                call(ensureAccessToken())
            } else {
                throw e
            }
        }
    }

    /**
     * 包住一次 LLM 调用：取 token → 发请求，遇 401 强制重换 token 再发**一次**。
     *
     * 此处必须 clearTokens，让 ensureAccessToken 真正去服务器换一个新 token；
     * 若只靠 ensureAccessToken 的本地 60s skew 判断，被拒的 token 仍可能命中缓存。
     */
    fun <T> withLlmCall(block: () -> T): T {
        // The token is not passed to block; this call only makes sure a valid one is cached before
        // block runs.
        ensureAccessToken()
        return try {
            block()
        } catch (e: ApiException) {
            if (e.status == 401) {
                Log.i(TAG, "llm gateway 401, refreshing access token and retrying once")
                prefs.clearTokens()
                ensureAccessToken()
                block()
            } else {
                throw e
            }
        }
    }

    /**
     * Joins the non-blank manufacturer and model with a space; a blank manufacturer leaves just
     * the model.
     */
    private fun deviceName(): String =
        listOf(Build.MANUFACTURER, Build.MODEL).filter { it.isNotBlank() }.joinToString(" ")
}
