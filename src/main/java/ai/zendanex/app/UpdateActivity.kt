package ai.zendanex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.net.URL
import kotlin.concurrent.thread

/** The newer version Update found (Update.open and its offer open this screen): downloads its apk, then installs it. */
class UpdateActivity : Activity() {
    private lateinit var status: TextView
    private lateinit var action: Button
    // The downloaded apk, in cacheDir/export so ExportProvider can hand it to the installer.
    private var apk: File? = null

    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(Lang.wrap(newBase)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val info = Update.pending(this)
        fun button(name: String, color: String, click: () -> Unit) = tap(Button(this), name).apply {
            textSize = 22f; isAllCaps = false; setTextColor(Color.WHITE)
            background = GradientDrawable().apply { cornerRadius = dp(16).toFloat(); setColor(Color.parseColor(color)) }
            stateListAnimator = null
            setOnClickListener { Haptics.tap(this@UpdateActivity); click() }
        }
        status = area(TextView(this).apply { textSize = 18f; setTextColor(Color.parseColor("#FFB0B6C3")); setPadding(0, dp(12), 0, 0) }, "update.status")
        action = button("update.action", "#FF1B5E20") { install() }.apply { visibility = View.GONE }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.parseColor("#FF121417"))
            setPadding(dp(20), dp(32), dp(20), dp(16))
            addView(area(TextView(context).apply { text = getString(R.string.upd_title); textSize = 30f; setTypeface(typeface, Typeface.BOLD); setTextColor(Color.WHITE) }, "update.title"))
            addView(area(TextView(context).apply {
                text = if (info != null) getString(R.string.upd_text, info.name, BuildConfig.VERSION_NAME) else getString(R.string.upd_none)
                textSize = 20f; setTextColor(Color.parseColor("#FFE6E9EF")); setLineSpacing(0f, 1.15f); setPadding(0, dp(12), 0, 0)
            }, "update.text"))
            addView(status)
            addView(action, LinearLayout.LayoutParams(-1, dp(72)).apply { topMargin = dp(16) })
            addView(button("update.site", "#FF3A3F4B") { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Update.SITE))) }
                .apply { text = getString(R.string.upd_site) }, LinearLayout.LayoutParams(-1, dp(72)).apply { topMargin = dp(12) })
        })
        if (info != null) download(info)
    }

    private fun download(info: Update.Info) {
        status.text = getString(R.string.upd_loading)
        val f = File(File(cacheDir, "export").apply { mkdirs() }, info.apk)
        thread(name = "update") {
            val ok = runCatching { URL(Update.SITE + info.apk).openStream().use { i -> f.outputStream().use { i.copyTo(it) } } }.isSuccess
            runOnUiThread { if (ok) { apk = f; ready() } else status.text = getString(R.string.upd_failed) }
        }
    }

    /** Back from the system's "install unknown apps" screen the right may have been given. */
    override fun onResume() {
        super.onResume()
        if (apk != null) ready()
    }

    // The apk is here: the right to install packages first, then the installer.
    private fun ready() {
        val allowed = packageManager.canRequestPackageInstalls()
        status.text = if (allowed) "" else getString(R.string.upd_allow_text)
        action.text = getString(if (allowed) R.string.upd_confirm else R.string.upd_allow)
        action.visibility = View.VISIBLE
    }

    private fun install() {
        startActivity(if (!packageManager.canRequestPackageInstalls())
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
        else Intent(Intent.ACTION_VIEW).setDataAndType(ExportProvider.uriFor(apk!!), "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
