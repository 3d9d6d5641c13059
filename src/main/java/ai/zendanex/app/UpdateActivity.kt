package ai.zendanex.app

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

/** The newer version Update found (Update.open and its offer open this screen). */
class UpdateActivity : Activity() {
    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(Lang.wrap(newBase)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val info = Update.pending(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.parseColor("#FF121417"))
            setPadding(dp(20), dp(32), dp(20), dp(16))
            addView(area(TextView(context).apply { text = getString(R.string.upd_title); textSize = 30f; setTypeface(typeface, Typeface.BOLD); setTextColor(Color.WHITE) }, "update.title"))
            addView(area(TextView(context).apply {
                text = if (info != null) getString(R.string.upd_text, info.name, BuildConfig.VERSION_NAME) else getString(R.string.upd_none)
                textSize = 20f; setTextColor(Color.parseColor("#FFE6E9EF")); setLineSpacing(0f, 1.15f); setPadding(0, dp(12), 0, 0)
            }, "update.text"))
            // Issue 11: download of info.apk from Update.SITE, the install right and the installer.
        })
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
