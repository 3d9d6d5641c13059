package ai.zendanex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

/** Where the user is and to whom they talk: the situation dictation and translation take along. */
class SituationActivity : Activity() {
    private lateinit var prefs: Prefs
    private lateinit var now: TextView

    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(Lang.wrap(newBase)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        now = area(TextView(this).apply { textSize = 20f; setTextColor(Color.parseColor("#FFE6E9EF")); setLineSpacing(0f, 1.15f); setPadding(0, dp(12), 0, 0) }, "sit.now")
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.parseColor("#FF121417"))
            setPadding(dp(20), dp(32), dp(20), dp(16))
            addView(area(TextView(context).apply { text = getString(R.string.kb_open_situation); textSize = 30f; setTypeface(typeface, Typeface.BOLD); setTextColor(Color.WHITE) }, "sit.title"))
            addView(now)
            // Issue 9: dictation of the situation, its parse by the server and set().
        })
    }

    /** The situation may have expired while the screen was away. */
    override fun onResume() { super.onResume(); render() }

    private fun render() {
        val left = prefs.situationMinutesLeft()
        now.text = if (left == 0) getString(R.string.sit_hint)
            else getString(R.string.sit_on) + "\n" + prefs.situationNote + "\n" + getString(R.string.sit_left, left)
    }

    /** Sets the situation the server understood and tells the keyboard once. */
    private fun set(note: String, short: String, fields: String) {
        prefs.setSituation(note, short, fields)
        justSet = note
        render()
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    companion object {
        @Volatile private var justSet: String? = null

        fun open(ctx: Context) =
            ctx.startActivity(Intent(ctx, SituationActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

        /** The note of a situation set since the last call, once; null when none was. */
        fun takeJustSet(): String? = justSet.also { justSet = null }
    }
}
