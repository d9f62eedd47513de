/*
 * Checks a remote JSON manifest for a newer build, downloads the APK into the app's external files
 * folder, checks its package name and signers against the installed app, and hands it to the
 * system installer. Callers use the three steps in order: check, then download with the returned
 * apkUrl, then install with the returned file. Check and download do blocking network I/O. The
 * only shared state is the context, which is used for settings, storage, package lookups and
 * launching the installer.
 */
package chat.mowan.core

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class UpdateManager(private val context: Context) {

    /** 站点根（API 在 /api 下） */
    val siteRoot: String get() = Prefs(context).apiBase.removeSuffix("/api")

    /** 拉取最新版本信息；必须在工作线程调用 */
    fun check(): UpdateInfo? {
        // A network failure or a non-2xx status from httpGet ends the check with null.
        val body = httpGet("$siteRoot/latest.json") ?: return null
        // Malformed JSON is treated as no update, not as an error.
        val json = try { JSONObject(body) } catch (_: Throwable) { return null }
        // A missing versionCode defaults to 0, which never passes the check below, so only 13 or
        // higher yields an UpdateInfo.
        val versionCode = json.optLong("versionCode", 0L)
        // 12 为当前安装版本的 versionCode
        if (versionCode <= 12L) return null
        // Missing string fields become empty. An empty apkUrl later makes download return null.
        return UpdateInfo(
            versionCode = versionCode,
            versionName = json.optString("versionName", ""),
            apkUrl = json.optString("apkUrl", ""),
            force = json.optBoolean("force", false),
            notes = json.optString("notes", ""),
        )
    }

    /** 下载 APK 到应用私有目录，回调进度 0..100；包名与签名须与当前应用一致，成功返回文件 */
    fun download(apkUrl: String, onProgress: (Int) -> Unit = {}): File? {
        if (apkUrl.isBlank()) return null
        val dir = File(context.getExternalFilesDir(null), "update").apply { mkdirs() }
        // The fixed file name means each download replaces the previous one.
        val target = File(dir, "mowan-update.apk")
        // Any earlier file is removed so writing starts from an empty target.
        if (target.exists()) target.delete()
        // Opening does not connect yet. A failure here, such as a malformed URL, returns null.
        val conn = try {
            (URL(apkUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 60_000
                instanceFollowRedirects = true
                requestMethod = "GET"
            }
        } catch (_: Exception) { runCatching { target.delete() }; return null }
        try {
            // This is -1 when the server sends no length, and then no progress is reported.
            val total = conn.contentLengthLong
            val input = conn.inputStream
            FileOutputStream(target).use { out ->
                input.use { input ->
                    val buf = ByteArray(8 * 1024)
                    var read: Int; var done = 0L
                    while (input.read(buf).also { read = it } != -1) {
                        out.write(buf, 0, read)
                        done += read
                        // The product is computed as a Long so large files do not overflow. For
                        // example, 4096 of 8192 bytes reports 50.
                        if (total > 0) onProgress(((done * 100) / total).toInt())
                    }
                }
            }
            // A file that fails the check is deleted, so install is never handed it.
            if (!isSignedLikeThisApp(target)) {
                runCatching { target.delete() }
                return null
            }
            return target
        } catch (_: Exception) {
            // Any read or write failure deletes the partial file.
            runCatching { target.delete() }
            return null
        } finally { conn.disconnect() }
    }

    /** 触发系统安装器；通过 FileProvider 授权 */
    fun install(file: File): Boolean {
        return try {
            // The authority must match a FileProvider declared as the package name plus
            // ".fileprovider" whose paths cover the update folder. Otherwise getUriForFile throws
            // and install returns false.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK allows starting from a non-activity context. The read grant lets the
                // installer open the content URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
            // True only means the installer was launched, not that installation finished.
            true
        } catch (_: Throwable) { false }
    }

    @Suppress("DEPRECATION")
    private fun isSignedLikeThisApp(file: File): Boolean {
        return try {
            val pm = context.packageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val flag = PackageManager.GET_SIGNING_CERTIFICATES
                val archive = pm.getPackageArchiveInfo(file.path, flag) ?: return false
                val installed = pm.getPackageInfo(context.packageName, flag)
                val a = archive.signingInfo?.apkContentsSigners
                val b = installed.signingInfo?.apkContentsSigners
                archive.packageName == context.packageName &&
                    !a.isNullOrEmpty() && !b.isNullOrEmpty() && a.toSet() == b.toSet()
            } else {
                val flag = PackageManager.GET_SIGNATURES
                val archive = pm.getPackageArchiveInfo(file.path, flag) ?: return false
                val installed = pm.getPackageInfo(context.packageName, flag)
                val a = archive.signatures
                val b = installed.signatures
                archive.packageName == context.packageName &&
                    !a.isNullOrEmpty() && !b.isNullOrEmpty() && a.toSet() == b.toSet()
            }
        } catch (_: Exception) { false }
    }

    /**
     * The body is returned only for a 2xx status. Any other status or any exception gives null,
     * and the connection is disconnected in every case.
     */
    private fun httpGet(url: String): String? {
        val conn = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 10_000
                requestMethod = "GET"
            }
        } catch (_: Exception) { return null }
        return try {
            val code = conn.responseCode
            if (code !in 200..299) null
            else conn.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) { null } finally { conn.disconnect() }
    }
}
