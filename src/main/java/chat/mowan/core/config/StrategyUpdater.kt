/*
 * Fetches the real-estate strategy JSON from a path derived from the configured API base. It
 * replaces the disk cache only when the fetched version is above the one recorded in Prefs.
 * checkForUpdate skips the check if the last one was within 24 hours, and an AtomicBoolean lets
 * only one run at a time. It then downloads, parses, compares, writes and records the version, in
 * that order. Any failure is caught and logged. The check time is saved only after a successful
 * download, so a network failure allows a retry on the next call.
 */
package chat.mowan.core.config

import android.content.Context
import android.util.Log
import chat.mowan.capture.DebugTrace
import chat.mowan.core.Prefs
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 策略层薄版拉取。
 *
 * 无条件 GET 整文件；仅当更高 strategy_version 到位时原子替换磁盘缓存（.tmp→rename）。
 */
object StrategyUpdater {

    private const val TAG = "StrategyUpdater"
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 15_000
    private const val CHECK_INTERVAL_MS = 24L * 60 * 60 * 1000

    private val running = AtomicBoolean(false)

    fun strategyUrl(base: String): String {
        // Trailing slashes are trimmed before a final /api is removed. So both x/api/ and x give
        // x/strategy/realestate.json.
        return base.trimEnd('/').removeSuffix("/api") + "/strategy/realestate.json"
    }

    /** 24h 内已检查则跳过；force 旁路该间隔。 */
    fun checkForUpdate(context: Context, force: Boolean = false) {
        val appContext = context.applicationContext
        val prefs = Prefs(appContext)
        val now = System.currentTimeMillis()
        if (!force && now - prefs.strategyCheckedAt < CHECK_INTERVAL_MS) return
        // A concurrent caller returns at once instead of waiting. The finally block clears the
        // flag on every exit path.
        if (!running.compareAndSet(false, true)) return
        try {
            val body = download(strategyUrl(prefs.apiBase))
            prefs.strategyCheckedAt = now
            val library = StrategyLibraries.parse(body) // reject malformed JSON before disk
            // This compares against the version stored in Prefs, not the cache file's, so an equal
            // version leaves the disk untouched.
            if (library.version <= prefs.strategyVersion) {
                Log.i(TAG, "strategy already current v=${library.version}")
                return
            }
            atomicWrite(StrategyLibraries.cacheFile(appContext), body)
            // The version is recorded only after the file is in place, so a failed write keeps the
            // old version for the next check.
            prefs.strategyVersion = library.version
            Log.i(TAG, "strategy updated to v${library.version}")
            DebugTrace.log("strategy updated to v${library.version}")
        } catch (e: Exception) {
            Log.i(TAG, "strategy update skipped: ${e.message}")
            DebugTrace.log("strategy update skipped: ${e.message}")
        } finally {
            running.set(false)
        }
    }

    private fun download(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            val code = conn.responseCode
            if (code !in 200..299) throw IllegalStateException("HTTP $code")
            val len = conn.contentLengthLong
            // contentLengthLong is -1 when no length is declared, so this catches only declared
            // sizes. The byte count below covers the rest.
            if (len > MAX_BYTES) throw IllegalStateException("body too large: $len")
            val bytes = conn.inputStream.use { it.readBytes() }
            if (bytes.isEmpty()) throw IllegalStateException("empty body")
            if (bytes.size > MAX_BYTES) throw IllegalStateException("body too large: ${bytes.size}")
            return String(bytes, Charsets.UTF_8)
        } finally {
            conn.disconnect()
        }
    }

    private fun atomicWrite(target: File, text: String) {
        target.parentFile?.mkdirs()
        val tmp = File(target.parentFile, target.name + ".tmp")
        tmp.writeText(text, Charsets.UTF_8)
        StrategyLibraries.parse(tmp.readText(Charsets.UTF_8)) // belt-and-suspenders before rename
        if (!tmp.renameTo(target)) {
            target.delete()
            if (!tmp.renameTo(target)) throw IllegalStateException("atomic rename failed")
        }
    }

    /** 下载体上限：声明长度或实际字节 >MAX 即拒。 */
    private const val MAX_BYTES = 512 * 1024 // 512KB
}
