package ai.zendanex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.concurrent.thread

/** The launcher: one big button per screen of the app, plus the update when one is known. */
class MenuActivity : Activity() {
    private lateinit var updateBtn: Button

    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(Lang.wrap(newBase)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(area(TextView(context).apply { text = getString(R.string.app_name); textSize = 30f; setTypeface(typeface, Typeface.BOLD); setTextColor(Color.WHITE) }, "menu.title"))
        }
        fun entry(name: String, icon: Int, label: Int, color: String, open: () -> Unit) = tap(Button(this), "menu.$name").apply {
            textSize = 22f; isAllCaps = false; setTextColor(Color.WHITE)
            background = GradientDrawable().apply { cornerRadius = dp(16).toFloat(); setColor(Color.parseColor(color)) }
            stateListAnimator = null
            setOnClickListener { Haptics.tap(this@MenuActivity); open() }
            Icons.set(this, icon, getString(label)); Fit.words(this, 14f)
            col.addView(this, LinearLayout.LayoutParams(-1, dp(88)).apply { topMargin = dp(12) })
        }
        fun screen(c: Class<out Activity>): () -> Unit = { startActivity(Intent(this, c)) }
        // Shown in onResume only while Update knows a newer version.
        updateBtn = entry("update", R.drawable.ic_download, R.string.menu_update, "#FF1B5E20") { Update.open(this) }
        entry("translator", R.drawable.ic_forum, R.string.menu_translator, "#FF1565C0", screen(TranslatorActivity::class.java))
        entry("text", R.drawable.ic_edit_note, R.string.menu_text, "#FF1565C0", screen(ShareActivity::class.java))
        entry("live", R.drawable.ic_subtitles, R.string.menu_live, "#FF1565C0", screen(LiveActivity::class.java))
        entry("trash", R.drawable.ic_delete, R.string.menu_trash, "#FF3A3F4B", screen(TrashActivity::class.java))
        entry("keyboard", R.drawable.ic_keyboard, R.string.menu_keyboard, "#FF3A3F4B", screen(SettingsActivity::class.java))
        entry("help", R.drawable.ic_help, R.string.menu_help, "#FF3A3F4B", screen(HelpActivity::class.java))
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.parseColor("#FF121417")); setPadding(dp(16), dp(32), dp(16), dp(16))
            addView(col)
        })
        // The start menu asks the site itself and offers what it finds (quiet for a day after an offer).
        thread(name = "update") {
            val found = Update.fresh(applicationContext)
            runOnUiThread { updateBtn.visibility = if (found != null) View.VISIBLE else View.GONE; found?.let { Update.offer(this, it) } }
        }
    }

    /** A check made elsewhere (keyboard, settings) may have found a version meanwhile. */
    override fun onResume() {
        super.onResume()
        updateBtn.visibility = if (Update.pending(this) != null) View.VISIBLE else View.GONE
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
