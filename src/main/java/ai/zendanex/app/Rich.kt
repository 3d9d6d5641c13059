package ai.zendanex.app

import android.content.ClipData
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AlignmentSpan
import android.text.style.BulletSpan
import android.text.style.LeadingMarginSpan
import android.text.style.ParagraphStyle
import android.text.style.QuoteSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.SubscriptSpan
import android.text.style.SuperscriptSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.view.inputmethod.BaseInputConnection

/**
 * Rich text: keeps only our own span kinds, converts to and from HTML
 * and imports clipboard content.
 */
object Rich {

    /**
     * Pixel sizes come from the system display metrics, so they don't depend on any activity or
     * configuration context.
     */
    private val density = Resources.getSystem().displayMetrics.density
    private val BULLET_R = (3.5f * density).toInt()
    private val BULLET_GAP = (12 * density).toInt()
    private val BULLET_COLOR = Color.parseColor("#FFB0B6C3")

    /** Span kinds that survive [clean]. */
    private val KEEP = listOf(
        StyleSpan::class.java, UnderlineSpan::class.java,
        StrikethroughSpan::class.java, URLSpan::class.java,
        BulletSpan::class.java, QuoteSpan::class.java,
        LeadingMarginSpan::class.java, AlignmentSpan::class.java,
        RelativeSizeSpan::class.java,
        SubscriptSpan::class.java, SuperscriptSpan::class.java,
    )

    /**
     * Works on a copy; the passed text is left unchanged.
     */
    fun clean(text: CharSequence): CharSequence = SpannableStringBuilder(text).apply {
        for (sp in getSpans(0, length, Any::class.java)) {
            if (KEEP.none { it.isInstance(sp) }) { removeSpan(sp); continue }
            // Extreme size changes are dropped: 2.0f or 0.5f is removed, 1.5f is kept.
            if (sp is RelativeSizeSpan &&
                sp.sizeChange !in 0.75f..1.6f) { removeSpan(sp); continue }
            // Small bullets are replaced with the app's own bullet, keeping the same range and
            // flags.
            if (sp is BulletSpan && sp.bulletRadius < BULLET_R) {
                val start = getSpanStart(sp); val end = getSpanEnd(sp); val flags = getSpanFlags(sp)
                removeSpan(sp)
                setSpan(BulletSpan(BULLET_GAP, BULLET_COLOR, BULLET_R), start, end, flags)
            }
        }
        // drop object replacement characters
        var i = indexOf('\uFFFC')
        while (i >= 0) { delete(i, i + 1); i = indexOf('\uFFFC') }
        // collapse runs of blank lines into a single empty line
        val gap = Regex("\n[ \t\u00A0]*\n([ \t\u00A0]*\n)+")
        var m = gap.find(this)
        // The search restarts after each replacement because the text has shifted. Example: "a\n
        // \n\n\nb" becomes "a\n\nb".
        while (m != null) { replace(m.range.first, m.range.last + 1, "\n\n"); m = gap.find(this) }
        // trim whitespace at both ends
        while (isNotEmpty() && get(length - 1).isWhitespace()) delete(length - 1, length)
        while (isNotEmpty() && get(0).isWhitespace()) delete(0, 1)
        // Runs last, so paragraph bounds are taken from the final trimmed text.
        wholeParagraphs(this)
    }

    /** Stretches paragraph spans over whole lines; spans over blank text are dropped. */
    private fun wholeParagraphs(sb: SpannableStringBuilder) {
        for (p in sb.getSpans(0, sb.length, ParagraphStyle::class.java)) {
            val start = sb.getSpanStart(p); var end = sb.getSpanEnd(p)
            val flags = sb.getSpanFlags(p); sb.removeSpan(p)
            // A removed span is not re-added when its range is empty, inverted or only whitespace.
            if (start < 0 || end <= start || sb.subSequence(start, end).isBlank()) continue
            val from = if (start == 0) 0 else sb.lastIndexOf('\n', start - 1) + 1
            // The end is extended past the next newline, or to the text end. Example: in "ab\ncd",
            // a span over 1..2 becomes 0..3.
            end = if (sb[end - 1] == '\n') end else { val n = sb.indexOf('\n', end); if (n < 0) sb.length else n + 1 }
            // If setSpan throws, this span stays removed and the rest are still processed.
            runCatching { sb.setSpan(p, from, end, flags) }
        }
    }

    fun withoutComposing(text: CharSequence): Spanned =
        SpannableStringBuilder(text).also { BaseInputConnection.removeComposingSpans(it) }

    fun hasBold(text: CharSequence): Boolean =
        text is Spanned && text.getSpans(0, text.length, StyleSpan::class.java).any { it.style and Typeface.BOLD != 0 }

    fun styled(text: CharSequence): Boolean =
        text is Spanned && KEEP.any { text.getSpans(0, text.length, it).isNotEmpty() }

    /** HTML with one paragraph per line; numeric entities above ASCII
     *  (except the no-break space) are written as the characters themselves. */
    fun toHtml(text: Spanned): String =
        Html.toHtml(text, Html.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL)
            .replace(Regex("&#(\\d+);")) { m ->
                m.groupValues[1].toIntOrNull()?.let {
                    // ASCII, the no-break space and invalid code points stay as entities. "&#233;"
                    // becomes "é".
                    if (it > 0x7F && it != 0xA0 && Character.isValidCodePoint(it)) String(Character.toChars(it)) else null
                } ?: m.value
            }

    fun fromHtml(html: String): CharSequence =
        clean(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT or Html.FROM_HTML_MODE_LEGACY))

    /** HTML from other apps: paragraphs keep their blank-line separation. */
    fun fromForeignHtml(html: String): CharSequence =
        clean(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT and Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH.inv()))

    private const val HTML_MAX = 300_000
    /**
     * Marks HTML written by Html.toHtml with one paragraph per line, which is parsed with fromHtml
     * instead of the foreign-HTML path.
     */
    private val ANDROID_LINES = Regex("<p[^>]*style=\"margin-top:0; margin-bottom:0;\"")

    /** Clipboard item as text: styled text as is, else its HTML (written by
     *  Android or by another app), else plain text. */
    fun fromClip(ctx: Context, item: ClipData.Item): CharSequence {
        (item.text as? Spanned)?.takeIf { styled(it) }?.let { return clean(it) }
        // Blank or oversized HTML, a parse failure or a blank result all fall through to plain
        // text.
        item.htmlText?.takeIf { it.isNotBlank() && it.length <= HTML_MAX }?.let { h ->
            runCatching { if (ANDROID_LINES in h) fromHtml(h) else fromForeignHtml(h) }
                .getOrNull()?.takeIf { it.isNotBlank() }?.let { return it }
        }
        // A null result becomes an empty string.
        return item.coerceToText(ctx)?.toString()?.trim() ?: ""
    }
}
