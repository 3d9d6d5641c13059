/*
 * Shows the trash list and lets the user play, copy or permanently clear its entries. onCreate
 * builds a fixed header, a scrolling list and a bottom button once, then calls render, which
 * clears and refills the list from TrHistory.trash each time it runs. The list container and the
 * single optional MediaPlayer are fields shared between render, the dialog callback and the
 * playback helpers. Playback must be released through stopPlayer whenever the screen pauses, a new
 * clip starts or the bin is emptied.
 */
package ai.zendanex.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The recycle bin for deleted translator lines, newest deletion first.
 *
 * Tapping a line plays back its recorded audio, if it has any; a long press copies both
 * texts to the clipboard. The button at the bottom empties the bin after a confirmation.
 */
class TrashActivity : Activity() {

    /**
     * Kept as a field so render can clear and rebuild its rows without rebuilding the surrounding
     * layout.
     */
    private lateinit var list: LinearLayout
    /**
     * Holds the only active player; it stays null while nothing is playing, so stopPlayer can be
     * called at any time.
     */
    private var player: MediaPlayer? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }

        val emptyButton = Button(this).apply {
            tap(this, "trash.empty")
            textSize = 20f
            isAllCaps = false
            setTextColor(Color.parseColor("#FFFF8A80"))
            background = rounded("#FF3A3F4B", 16)
            setOnClickListener { askEmpty() }
            Icons.set(this, R.drawable.ic_delete, getString(R.string.trash_empty))
            Fit.words(this, 14f)
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#FF22252C"))
            setPadding(dp(16), dp(32), dp(16), dp(16))
            addView(TextView(this@TrashActivity).apply {
                text = getString(R.string.trash_title)
                textSize = 28f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(Color.WHITE)
            })
            addView(TextView(this@TrashActivity).apply {
                text = getString(R.string.trash_hint, TrHistory.TRASH_DAYS)
                textSize = 17f
                setTextColor(Color.parseColor("#FFB0B6C3"))
                setPadding(0, dp(6), 0, dp(12))
            })
            // A height of 0 with weight 1 makes the scroll area take all space left between the
            // header and the button, which keeps the button at the bottom.
            addView(
                ScrollView(this@TrashActivity).apply { addView(list) },
                LinearLayout.LayoutParams(-1, 0, 1f)
            )
            addView(
                emptyButton,
                LinearLayout.LayoutParams(-1, dp(72)).apply { topMargin = dp(12) }
            )
        }
        setContentView(root)
        render()
    }

    override fun onPause() {
        super.onPause()
        // Stops and releases playback so audio does not continue after the screen leaves the
        // foreground.
        stopPlayer()
    }

    private fun render() {
        list.removeAllViews()
        // The sort is by deletion time rather than by original time, so the most recently deleted
        // line is at the top.
        val lines = TrHistory.trash(this).sortedByDescending { it.deleted }
        if (lines.isEmpty()) {
            list.addView(TextView(this).apply {
                text = getString(R.string.trash_none)
                textSize = 20f
                gravity = Gravity.CENTER
                setTextColor(Color.parseColor("#FF9AA3B2"))
                setPadding(0, dp(48), 0, 0)
            })
            return
        }

        // The stored scale is clamped, so 2.5 becomes 2 and the main text is at most 40sp; 0.5
        // becomes 0.8, giving 16sp.
        val scale = Prefs(this).trTextScale.coerceIn(0.8f, 2f)

        for (tr in lines) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // Lines where mine is true are colored blue and the rest green; the same flag
                // swaps which text appears large below.
                background = rounded(if (tr.mine) "#FF1E3A5F" else "#FF1F4A2C", 14)
                setPadding(dp(12), dp(8), dp(12), dp(8))
                addView(TextView(this@TrashActivity).apply {
                    text = if (tr.mine) tr.second else tr.first
                    textSize = 20f * scale
                    setTextColor(Color.WHITE)
                })
                addView(TextView(this@TrashActivity).apply {
                    text = if (tr.mine) tr.first else tr.second
                    textSize = 17f * scale
                    setTextColor(Color.parseColor("#FFC9D1DE"))
                    setPadding(0, dp(4), 0, 0)
                })
                addView(TextView(this@TrashActivity).apply {
                    // Each row shows two timestamps: when the line was recorded and when it was
                    // deleted.
                    text = getString(R.string.trash_when, stamp(tr.time), stamp(tr.deleted))
                    textSize = 12f
                    setTextColor(Color.parseColor("#FF7F8796"))
                    gravity = Gravity.END
                    setPadding(0, dp(4), 0, 0)
                })
                tap(this, "trash.line")
                setOnClickListener {
                    val f = tr.audio
                    // A line without audio ignores taps entirely.
                    if (f != null) play(f)
                }
                setOnLongClickListener {
                    Haptics.start(this@TrashActivity)
                    val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText(
                        getString(R.string.app_name), "${tr.first}\n${tr.second}"))
                    Toast.makeText(
                        this@TrashActivity, getString(R.string.copied), Toast.LENGTH_SHORT
                    ).show()
                    // Returning true consumes the long press, so the click listener does not also
                    // start playback.
                    true
                }
            }
            list.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        }
    }

    private fun askEmpty() {
        // An empty bin gets no dialog at all.
        if (TrHistory.trash(this).isEmpty()) return
        val d = AlertDialog.Builder(this)
            .setTitle(R.string.trash_empty_ask)
            .setPositiveButton(R.string.yes) { _, _ ->
                stopPlayer()
                TrHistory.emptyTrash(this)
                render()
            }
            .setNegativeButton(R.string.no, null)
            .show()
        Taps.dialog(this, d, "trash.empty_ask")
    }

    /**
     * A new formatter is built for each call, using the first locale of the activity's current
     * configuration.
     */
    private fun stamp(t: Long) =
        SimpleDateFormat("d MMM, HH:mm", resources.configuration.locales[0]).format(Date(t))

    private fun play(f: File) {
        // Any earlier clip is released first, so at most one plays at a time.
        stopPlayer()
        val p = MediaPlayer()
        try {
            p.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            p.setDataSource(f.absolutePath)
            p.setOnCompletionListener { stopPlayer() }
            // prepare is synchronous, so a slow or broken file fails here and is caught below.
            p.prepare()
            p.start()
            // The field is set only after start succeeds, so on failure it stays null and the
            // partly built player is released in the catch.
            player = p
        } catch (e: Exception) {
            p.release()
            Toast.makeText(this, R.string.play_failed, Toast.LENGTH_SHORT).show()
        }
    }

    private fun stopPlayer() {
        // stop can throw in some player states; runCatching lets release still run.
        player?.also { runCatching { it.stop() }; it.release() }
        player = null
    }

    private fun rounded(color: String, radiusDp: Int) =
        GradientDrawable().apply {
            setColor(Color.parseColor(color))
            cornerRadius = dp(radiusDp).toFloat()
        }

    /**
     * Truncates toward zero, for example at density 2.75, dp(16) is 44 and dp(6) is 16.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
