/*
 * Edits the user's word list as one multi-line text box and shows a live count of the words in it.
 * On create, the box is filled from the saved instance text if there is any, or else from the
 * stored list joined with newlines. Every text change recomputes the list through words() and
 * refreshes the tally. The list is written back to Prefs both when Done is pressed (which then
 * closes the screen) and on every pause, so leaving by any route keeps the edits.
 */
package ai.zendanex.app

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** User-managed word list: one word per line in a single big box, with a running tally of the
 *  words as you type. Saves on "Done" and on pause. */
class WordsActivity : Activity() {
    private lateinit var field: EditText
    private lateinit var count: TextView
    private lateinit var prefs: Prefs

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        field = EditText(this).apply {
            tap(this, "words.field"); textSize = 24f; setTextColor(Color.WHITE)
            setHintTextColor(Color.parseColor("#FF8A93A3")); hint = getString(R.string.w_example)
            gravity = Gravity.TOP or Gravity.START; inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            setSingleLine(false); minLines = 6
            background = GradientDrawable().apply { cornerRadius = dp(16).toFloat(); setColor(Color.parseColor("#FF1E2128")); setStroke(dp(2), Color.parseColor("#FF3D4452")) }
            setPadding(dp(14), dp(12), dp(14), dp(12))
            // Restored text takes priority over the stored list, so recreating the screen keeps
            // the box exactly as it was typed.
            setText(savedInstanceState?.getString("text") ?: prefs.userWords.joinToString("\n"))
        }
        count = TextView(this).apply { textSize = 18f; setPadding(dp(4), dp(10), dp(4), 0) }
        // The watcher is attached only after setText and after count exists, because showCount
        // reads the lateinit count and would throw if it fired earlier.
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, i: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, i: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) = showCount()
        })
        // Needed once by hand, because the initial setText ran before the watcher was attached.
        showCount()
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(4), 0, dp(4), dp(8))
            addView(TextView(context).apply { text = getString(R.string.t_words); textSize = 30f; setTypeface(typeface, Typeface.BOLD); setTextColor(Color.WHITE) })
            addView(TextView(context).apply { text = getString(R.string.w_about); textSize = 20f; setTextColor(Color.parseColor("#FFE6E9EF")); setLineSpacing(0f, 1.15f); setPadding(0, dp(10), 0, dp(16)) })
            addView(field, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(count)
        }
        val doneBtn = Button(this).apply {
            tap(this, "words.save")
            textSize = 22f; isAllCaps = false; setTextColor(Color.WHITE)
            background = GradientDrawable().apply { cornerRadius = dp(16).toFloat(); setColor(Color.parseColor("#FF1B5E20")) }
            stateListAnimator = null
            // Saves before finish(); the onPause that follows writes the same list again.
            setOnClickListener { Haptics.tap(this@WordsActivity); prefs.userWords = words(); finish() }
            Icons.set(this, R.drawable.ic_check, getString(R.string.w_save)); Fit.words(this, 14f)
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.parseColor("#FF121417"))
            setPadding(dp(16), dp(32), dp(16), dp(16))
            // A zero height with weight 1 lets the scroll area take all leftover space, so the
            // Done button stays pinned and visible below it however long the list grows.
            addView(ScrollView(context).apply { isFillViewport = true; addView(col) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(doneBtn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(72)).apply { topMargin = dp(12) })
        }
        setContentView(root)
    }

    override fun onPause() { super.onPause(); prefs.userWords = words() }
    /**
     * Keeps the raw text, including lines that words() may not count, for restoring in onCreate.
     */
    override fun onSaveInstanceState(out: Bundle) { super.onSaveInstanceState(out); out.putString("text", field.text.toString()) }

    /**
     * Splits only on '\n'; Prefs.words decides which of the resulting lines make up the list.
     */
    private fun words(): List<String> = Prefs.words(field.text.split('\n'))

    /** Big bright running tally; goes amber + "too many" once it passes the cap. */
    private fun showCount() {
        val n = words().size
        // The check is strictly greater, so a count equal to WORDS_MAX still shows the normal
        // colour and one more word turns it amber.
        val over = n > Prefs.WORDS_MAX
        count.text = getString(if (over) R.string.w_too_many else R.string.w_count, n, Prefs.WORDS_MAX)
        count.setTextColor(Color.parseColor(if (over) "#FFFFD54F" else "#FFB0B6C3"))
    }

    /**
     * Truncates toward zero, e.g. at density 2.75, dp(14) = 38.5 becomes 38 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
