/*
 * Shrinks a TextView's text so no line break falls inside a word, and sets up hyphenation. words
 * registers the view and stores its original size; layout-size and text changes then post fit. fit
 * steps the size down from that base, measuring each candidate with fits, a StaticLayout that
 * copies the view's own break settings. State lives in view tags: fit_base holds the starting
 * size, fit_text an optional builder set by text, fit_px the size the text was built for, and
 * fit_busy marks fit's own writes. hyphens changes the hyphenation and locale that fits then
 * measures with.
 */
package ai.zendanex.app

import android.text.Editable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import java.util.Locale

import kotlin.math.abs
import kotlin.math.max

/** Shrinks TextView text until it fits, never breaking a word across lines. */
object Fit {
    /** Auto-fit: steps the text size down from the view's original size until the text
     *  fits without a line break inside a word. Below [minDp] no further shrink happens;
     *  [height]=false ignores the view's height. Autosize is turned off for the view. */
    fun words(v: TextView, minDp: Float = 11f, height: Boolean = true) {
        // Re-registration is a no-op.
        if (v.getTag(R.id.fit_base) != null) return
        // The original size is the base every fit starts from.
        v.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE)
        // Stored in px, because textSize is in px.
        v.setTag(R.id.fit_base, v.textSize)
        // only real size changes refit: our own setTextSize triggers layout too
        v.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, orr, ob ->
            if (r - l != orr - ol || b - t != ob - ot)
                // Posted so fit reads the view's dimensions after this layout pass ends.
                v.post { fit(v, minDp, height) }
        }
        v.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // fit_busy is set while fit writes the text, which skips that write; any other
                // text change refits.
                if (v.getTag(R.id.fit_busy) == null) v.post { fit(v, minDp, height) }
            }
        })
        v.post { fit(v, minDp, height) }
    }

    /** Sets text rendered by [build] for the current size; [fit] rebuilds it for each
     *  candidate size. */
    fun text(v: TextView, build: (Float) -> CharSequence) {
        // The builder is kept for fit to call at each candidate size.
        v.setTag(R.id.fit_text, build)
        v.setTag(R.id.fit_px, v.textSize)
        // The first build uses the current size, and fit_px records that size.
        v.text = build(v.textSize)
    }

    /** Full hyphenation and a text locale for the break dictionary; [lang] overrides
     *  the default [Lang.current]. */
    fun hyphens(v: TextView, lang: String? = null) {
        v.hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_FULL
        // An empty lang falls back to Lang.current, the same as null.
        v.textLocale = Locale(
            lang?.takeIf { it.isNotEmpty() } ?: Lang.current(v.context)
        )
    }

    /** Hyphens on for every TextView in the tree except Buttons and EditTexts. */
    fun hyphensAll(v: View) {
        // Recurses through the whole tree.
        if (v is TextView && v !is Button && v !is EditText) hyphens(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) hyphensAll(v.getChildAt(i))
    }

    private fun fit(v: TextView, minDp: Float, height: Boolean) {
        // Views never passed to words have no base and are skipped.
        val base = v.getTag(R.id.fit_base) as? Float ?: return
        val w = v.width - v.compoundPaddingLeft - v.compoundPaddingRight
        val h = v.height - v.compoundPaddingTop - v.compoundPaddingBottom
        // Not laid out yet; a later layout change posts fit again.
        if (w <= 0 || h <= 0) return
        val build = v.getTag(R.id.fit_text) as? ((Float) -> CharSequence)
        // minDp in px; for example, 11 dp at density 3 is 33 px.
        val min = minDp * v.resources.displayMetrics.density
        var lo = base
        var text = build?.invoke(lo) ?: v.text
        // Step down by 8% until the text fits or the floor is reached.
        while (lo > min) {
            if (fits(v, text, lo, w, if (height) h else Int.MAX_VALUE)) break
            // With base 48 and min 33 px, the steps are 48, 44.16, 40.63, 37.38, 34.39, then 33.
            // Reaching the floor ends the loop without another check, so the text stays at min.
            lo = max(min, lo * 0.92f)
            text = build?.invoke(lo) ?: v.text
        }
        // Nothing to do when the size (and the built text) already match.
        if (abs(lo - v.textSize) < 0.5f && (build == null || v.getTag(R.id.fit_px) == lo)) return
        // fit_busy keeps the text watcher from refitting on our own write.
        v.setTag(R.id.fit_busy, true)
        try {
            // Pixel units, because lo is in px.
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, lo)
            // fit_px records the size the text was built for.
            if (build != null) v.text = text
            v.setTag(R.id.fit_px, lo)
        } finally { v.setTag(R.id.fit_busy, null) }
    }

    private fun fits(v: TextView, text: CharSequence, size: Float, w: Int, h: Int): Boolean {
        // Measure with a scratch paint so the view's own paint is never mutated
        val tmp = TextPaint(v.paint).apply { textSize = size }
        // Mirror the view's layout settings so the measured layout matches the drawn one.
        val lay = StaticLayout.Builder.obtain(text, 0, text.length, tmp, w)
            .setLineSpacing(v.lineSpacingExtra, v.lineSpacingMultiplier)
            .setIncludePad(v.includeFontPadding)
            .setBreakStrategy(v.breakStrategy)
            .setHyphenationFrequency(v.hyphenationFrequency)
            .setUseLineSpacingFromFallbacks(v.isFallbackLineSpacing)
            .build()
        // Reject a line break that splits a word: letter or digit on both sides of it.
        for (line in 0 until lay.lineCount - 1) {
            // The line's end offset is the index just past its last character, so end - 1 and end
            // are the characters on either side of the break.
            val end = lay.getLineEnd(line)
            // A hyphenated break also fails this check: the hyphen is drawn but is not in the
            // text, so letters sit on both sides.
            if (end in 1 until text.length &&
                text[end - 1].isLetterOrDigit() && text[end].isLetterOrDigit()) return false
        }
        // Height counts only when given: within h and within maxLines.
        return h == Int.MAX_VALUE || lay.height <= h && lay.lineCount <= v.maxLines
    }
}
