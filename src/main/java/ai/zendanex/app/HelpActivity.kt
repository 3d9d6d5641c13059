package ai.zendanex.app

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** How the app works: a heading and a paragraph for each of its parts. */
class HelpActivity : Activity() {
    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(Lang.wrap(newBase)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(4), 0, dp(4), dp(16))
            addView(TextView(context).apply { text = getString(R.string.help_title); textSize = 30f; setTypeface(typeface, Typeface.BOLD); setTextColor(Color.WHITE) })
        }
        for ((head, body) in listOf(
            R.string.help_kb to R.string.help_kb_h, R.string.help_msg to R.string.help_msg_h,
            R.string.help_edit to R.string.help_edit_h, R.string.help_lang to R.string.help_lang_h,
            R.string.help_tr to R.string.help_tr_h, R.string.help_live to R.string.help_live_h,
            R.string.help_set to R.string.help_set_h, R.string.help_priv to R.string.help_priv_h,
        )) {
            col.addView(TextView(this).apply { text = getString(head); textSize = 23f; setTypeface(typeface, Typeface.BOLD); setTextColor(Color.WHITE); setPadding(0, dp(22), 0, dp(6)) })
            col.addView(TextView(this).apply { text = getString(body); textSize = 19f; setTextColor(Color.parseColor("#FFE6E9EF")); setLineSpacing(0f, 1.15f) })
        }
        setContentView(area(ScrollView(this).apply {
            setBackgroundColor(Color.parseColor("#FF121417")); setPadding(dp(16), dp(32), dp(16), dp(16))
            addView(col)
        }, "help.text"))
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
