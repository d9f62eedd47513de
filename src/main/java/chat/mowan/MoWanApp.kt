/*
 * Starts a silent background policy sync at launch. It also installs a crash handler that writes
 * the crashing thread's name and stack trace to a private file, then hands the crash to whichever
 * handler was installed before.
 */
package chat.mowan

import android.app.Application
import chat.mowan.core.config.StrategyUpdater
import java.io.PrintWriter
import java.io.StringWriter

/**
 * 魔玩 Application：启动时后台同步策略，并把未捕获的崩溃写到文件，便于事后排查。
 */
class MoWanApp : Application() {
    override fun onCreate() {
        super.onCreate()

        // 后台静默拉取策略，失败不影响主功能。
        Thread(
            { runCatching { StrategyUpdater.checkForUpdate(this) } },
            "strategy-sync"
        ).apply { isDaemon = true }.start()

        // This is captured before the replacement, so the new handler can chain to the old one
        // instead of calling itself.
        val previous = Thread.getDefaultUncaughtExceptionHandler()

        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                val writer = StringWriter()
                PrintWriter(writer).use { error.printStackTrace(it) }
                // MODE_PRIVATE without append overwrites the file, so only the latest crash is
                // kept.
                openFileOutput(CRASH_FILE, MODE_PRIVATE).use { output ->
                    output.write("thread=${thread.name}\n\n".toByteArray(Charsets.UTF_8))
                    output.write(writer.toString().toByteArray(Charsets.UTF_8))
                }
            }

            // This runs even when writing the file failed, so the usual crash handling still
            // happens.
            previous?.uncaughtException(thread, error)
        }
    }

    companion object {
        const val CRASH_FILE = "jev-crash.txt"
    }
}
