/*
 * Builds a card-key activation screen in code and runs one activation per press of its button. The
 * click handler normalizes the typed key and rejects malformed input on the spot. A valid key goes
 * to MembershipManager.activate on a single background thread, and the outcome is posted back to
 * the UI thread, which updates the shared result label and button. The membership field is set in
 * onCreate before any click can reach it, and the worker is shut down in onDestroy. Small builders
 * for text, cards, buttons and rounded backgrounds keep the layout code short.
 */
package chat.mowan

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import chat.mowan.core.MembershipManager
import chat.mowan.core.MembershipStatus
import java.util.concurrent.Executors
import kotlin.math.roundToInt

/**
 * 卡密激活页：输入 MOWAN 卡密并在线激活会员。
 */
class ActivateActivity : AppCompatActivity() {

    private lateinit var membership: MembershipManager
    /**
     * A single thread means queued activations run strictly one after another, and the button is
     * disabled while a request is out, so at most one is normally in flight.
     */
    private val worker = Executors.newSingleThreadExecutor()

    // ---- UI helpers ----
    private val accent = Color.parseColor("#3A7AFE")
    private val green = Color.parseColor("#16A34A")
    private val red = Color.parseColor("#DC2626")
    private val ink = Color.parseColor("#111827")
    private val sub = Color.parseColor("#6B7280")

    /**
     * Converts density-independent units to pixels and rounds, e.g. at density 2.75, dp(14) =
     * 38.5, which rounds to 39 px.
     */
    private fun dp(v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).roundToInt()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        membership = MembershipManager(this)
        window.decorView.setBackgroundColor(Color.parseColor("#F2F3F5"))

        val scroll = ScrollView(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(22), dp(18), dp(28))
        }
        // This must come after setPadding above, because padForSystemBars captures the current top
        // and bottom padding as its base, and calling it earlier would drop the 22dp and 28dp.
        root.padForSystemBars()
        scroll.addView(root)
        setContentView(scroll)

        // ---- 返回 + 标题 ----
        root.addView(TextView(this).apply {
            text = "‹ 返回"
            textSize = 14f
            setTextColor(accent)
            setPadding(0, 0, 0, dp(10))
            setOnClickListener { finish() }
        })
        root.addView(text("卡密激活", size = 24f, color = ink, bold = true))

        // ---- 输入卡片 ----
        val card = card()
        card.addView(cardTitle("输入卡密"))
        card.addView(text("激活后立即生效，有效期内分析不限次；未到期续费会自动叠加天数。", size = 12f, color = sub, bold = false).also { it.setPadding(0, dp(2), 0, dp(10)) })
        val input = EditText(this).apply {
            hint = "MOWAN-XXXX-XXXX-XXXX"
            textSize = 15f
            setTextColor(ink)
            setHintTextColor(Color.parseColor("#9CA3AF"))
            typeface = android.graphics.Typeface.MONOSPACE
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            background = round(dp(8), Color.parseColor("#F3F4F6"))
            setPadding(dp(12), dp(12), dp(12), dp(12))
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }
        card.addView(input)
        card.addView(text("月卡 30 天 · 季卡 90 天 · 年卡 365 天，卡密仅限本机使用一次", size = 11f, color = sub, bold = false).also { it.setPadding(0, dp(8), 0, 0) })
        // 购买卡密链接（点击跳转）
        card.addView(text("购买卡密（闲鱼）", size = 13f, color = accent, bold = false).apply {
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setPadding(0, dp(12), 0, 0)
            setOnClickListener { openPurchaseLink() }
        })

        val result = text("", size = 12.5f, color = sub, bold = false).also { it.setPadding(0, dp(10), 0, 0) }
        card.addView(result)
        val btn = primaryBtn("激活")
        card.addView(btn)
        root.addView(card)

        btn.setOnClickListener {
            // Yields null unless exactly 12 letters or digits remain after the optional MOWAN
            // prefix, so the service only ever receives the canonical dashed form.
            val key = normalizeCardKey(input.text.toString())
            if (key == null) {
                result.text = "卡密格式不对，应为 MOWAN-XXXX-XXXX-XXXX（12 位字符）"
                result.setTextColor(red)
                return@setOnClickListener
            }
            // Disabling blocks repeat taps from submitting the same key twice, and both outcomes
            // below re-enable the button.
            btn.text = "激活中…"
            btn.isEnabled = false
            result.text = "正在连接会员服务…"
            result.setTextColor(sub)
            worker.execute {
                // runCatching turns any exception from activate into a Result, so the worker
                // thread survives and the failure still reaches the UI instead of being lost.
                val r = runCatching { membership.activate(key) }
                // Views may only be touched on the main thread, so every label and button change
                // happens inside this block.
                runOnUiThread {
                    btn.text = "激活"
                    btn.isEnabled = true
                    r.onSuccess { res ->
                        result.text = "激活成功：${MembershipStatus.planLabel(res.planType)}，剩余 ${res.remainingDays} 天"
                        result.setTextColor(green)
                        // The delayed finish checks isFinishing so that a user who already left
                        // with the back link does not trigger a second finish.
                        Toast.makeText(this, "激活成功", Toast.LENGTH_SHORT).show()
                        // 稍候关闭页面
                        btn.postDelayed({ if (!isFinishing) finish() }, 900)
                    }
                    r.onFailure {
                        // The exception's own message is shown as-is, and the generic text is used
                        // only when the message is null.
                        result.text = it.message ?: "激活失败，请稍后再试"
                        result.setTextColor(red)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // shutdown() lets an activation in flight finish, then ends the worker thread.
        worker.shutdown()
        super.onDestroy()
    }

    /** 打开购买卡密的链接；无法打开时提示。 */
    private fun openPurchaseLink() {
        // Starting a VIEW intent throws when no installed app can handle it, and the toast
        // replaces that crash.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PURCHASE_URL)))
        }.onFailure {
            Toast.makeText(this, "无法打开购买链接", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 归一化用户输入：去空白 / 横线 / 大写，要求 12 位体部后重组为 MOWAN-XXXX-XXXX-XXXX。
     */
    private fun normalizeCardKey(raw: String): String? {
        // For example, " mowan-ab12 cd34-ef56" becomes "MOWANAB12CD34EF56" after filtering and
        // "AB12CD34EF56" after removing the prefix, so it is rebuilt as "MOWAN-AB12-CD34-EF56". A
        // key typed without the prefix works the same way.
        val compact = raw.trim().uppercase().filter { it.isLetterOrDigit() }
        val body = compact.removePrefix("MOWAN")
        // An 11- or 13-character body returns null here, before any chunking.
        if (body.length != CARD_BODY_LENGTH) return null
        return "MOWAN-" + body.chunked(4).joinToString("-")
    }

    // ---- UI 基元 ----
    private fun text(t: String, size: Float, color: Int, bold: Boolean = false): TextView =
        TextView(this).apply {
            text = t
            textSize = size
            setTextColor(color)
            // Passing the current typeface keeps its font family and only adds bold.
            if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
        }

    private fun cardTitle(t: String): TextView =
        text(t, 16f, ink, true).also { it.setPadding(0, dp(10), 0, dp(4)) }

    private fun card(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = round(dp(14), Color.WHITE)
        setPadding(dp(14), dp(4), dp(14), dp(14))
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) }
    }

    private fun primaryBtn(label: String): TextView = TextView(this).apply {
        text = label
        textSize = 15f
        gravity = Gravity.CENTER
        setTypeface(typeface, android.graphics.Typeface.BOLD)
        setTextColor(Color.WHITE)
        background = round(dp(12), accent)
        setPadding(dp(16), dp(13), dp(16), dp(13))
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(18) }
    }

    /**
     * The radius is in pixels, so callers pass dp() values.
     */
    private fun round(radius: Int, color: Int): GradientDrawable =
        GradientDrawable().apply { cornerRadius = radius.toFloat(); setColor(color) }

    companion object {
        // MOWAN-XXXX-XXXX-XXXX：体部 12 位（4-4-4）
        private const val CARD_BODY_LENGTH = 12
        private const val PURCHASE_URL = "https://shop.example/item?id=0000000000"
    }
}
