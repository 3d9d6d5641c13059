package ai.zendanex.app

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** What's new in this version: the items of R.array.news, closed with OK. */
class NewsActivity : Activity() {
    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(Lang.wrap(newBase)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(4), 0, dp(4), dp(8))
            addView(area(TextView(context).apply { text = getString(R.string.news_title); textSize = 30f; setTypeface(typeface, Typeface.BOLD); setTextColor(Color.WHITE) }, "news.title"))
            addView(area(TextView(context).apply { text = getString(R.string.news_version, BuildConfig.VERSION_NAME); textSize = 18f; setTextColor(Color.parseColor("#FFB0B6C3")); setPadding(0, dp(6), 0, dp(12)) }, "news.version"))
            addView(area(TextView(context).apply {
                text = resources.getStringArray(R.array.news).joinToString("\n\n") { "• $it" }
                textSize = 20f; setTextColor(Color.parseColor("#FFE6E9EF")); setLineSpacing(0f, 1.15f)
            }, "news.items"))
        }
        val ok = tap(Button(this), "news.ok").apply {
            text = getString(R.string.news_ok); textSize = 22f; isAllCaps = false; setTextColor(Color.WHITE)
            background = GradientDrawable().apply { cornerRadius = dp(16).toFloat(); setColor(Color.parseColor("#FF1B5E20")) }
            stateListAnimator = null
            setOnClickListener { Haptics.tap(this@NewsActivity); finish() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.parseColor("#FF121417"))
            setPadding(dp(16), dp(32), dp(16), dp(16))
            addView(ScrollView(context).apply { addView(col) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(ok, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(72)).apply { topMargin = dp(12) })
        })
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
