/*
 * Audits a window's layout in debug builds, reading the view tree without changing it. Layout and
 * scroll events are debounced until the screen has been still for 700 ms. The visible tree is then
 * walked, recording buttons and tagged areas as boxes and collecting issues: unnamed, small,
 * clipped or overlapping buttons, and ellipsized, split, cut or icon-like text. The result is a
 * JSON object with window, screen, density and font-scale data. If it matches the last result for
 * that root, it is dropped. Otherwise it goes to a numbered file and the issue count is logged.
 */
package ai.zendanex.app

import android.graphics.Rect
import android.text.Spanned
import android.text.style.ImageSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.WeakHashMap

/**
 * Аудит вёрстки: каждый новый снимок экрана - JSON в filesDir/audit/, итог в logcat.
 * Только чтение, экран не меняется.
 */
object Audit {
    private val GLYPHS = Regex("[✕✖×⌨⌫⏎↵🌐🎤](?!\u00A0)")  // символ-значок в тексте; с NBSP следом - допустим
    /**
     * Minimum touch-target side in dp, compared against pixel sizes through the density with 1 px
     * of slack.
     */
    private const val MIN_DP = 48
    private var seq = 0

    /**
     * Only boxes flagged as buttons take part in the overlap check; area boxes are recorded for
     * the JSON only.
     */
    private class Box(val v: View, val r: Rect, val name: String, val button: Boolean)

    // Последний снимок каждого корня: одинаковый второй раз не пишем.
    private val last = WeakHashMap<View, String>()

    // Дебаунс: изменения прилетают пачкой - снимаем, когда экран успокоится.
    fun watch(screen: String, window: Window?) {
        if (!BuildConfig.DEBUG) return
        val root = window?.decorView ?: return
        /**
         * An exception from scanning or writing is swallowed by runCatching instead of escaping
         * into the UI thread's message loop.
         */
        val tick = Runnable { runCatching { report(screen, root) } }
        /**
         * Each event cancels the pending tick and re-posts it. For example, events at 0, 300 and
         * 500 ms produce a single report at 1200 ms.
         */
        val upd = {
            root.removeCallbacks(tick)
            root.postDelayed(tick, 700)
        }
        root.viewTreeObserver.addOnGlobalLayoutListener { upd() }
        root.viewTreeObserver.addOnScrollChangedListener { upd() }
    }

    private fun report(screen: String, root: View) {
        // A detached or unmeasured root is skipped, since its sizes and visible rects would be
        // meaningless.
        if (!root.isAttachedToWindow || root.width == 0) return
        val o = scan(screen, root)
        val json = o.toString()
        // The comparison string is taken before "ts" is added, so the timestamp never defeats
        // deduplication.
        if (last[root] == json) return  // то же самое - холостой прогон не пишем
        last[root] = json
        // внутреннее хранилище приложения
        val dir = File(root.context.filesDir, "audit").apply { mkdirs() }
        // нумерация продолжается с наибольшего номера среди уже лежащих файлов
        if (seq == 0) seq = dir.list()?.mapNotNull { it.substringBefore('-').toIntOrNull() }?.maxOrNull() ?: 0
        // Pre-increment gives the next number. If the largest existing file is 00012-main.json,
        // seq is 12 and this writes 00013-<screen>.json; zero padding keeps name order equal to
        // number order.
        val file = File(dir, "%05d-%s.json".format(++seq, screen))
        file.writeText(o.put("ts", System.currentTimeMillis()).toString())
        Log.i("ZendanexAudit", "$screen: ${o.getJSONArray("issues").length()} замечаний")
    }

    private fun scan(screen: String, root: View): JSONObject {
        val ctx = root.context
        // Pixels per dp. Every dp value below is pixels divided by this, truncated to an int.
        val dp = ctx.resources.displayMetrics.density
        val boxes = ArrayList<Box>()
        val issues = JSONArray()

        // координаты экрана, не окна
        val org = IntArray(2); root.getLocationOnScreen(org)
        // Depth-first walk that fills boxes and issues in one pass, visiting parents before
        // children.
        scanWalk(boxes, dp, issues, root)

        // пересечения кнопок, если одна не вложена в другую
        val btns = boxes.filter { it.button }
        // Each unordered pair of buttons is checked once.
        for (i in btns.indices) for (j in i + 1 until btns.size) {
            val a = btns[i]
            val b = btns[j]
            // A button nested inside another always overlaps its container, so such pairs are
            // ignored.
            if (inside(a.v, b.v) || inside(b.v, a.v)) continue
            val overlap = Rect()
            // The overlap must exceed 2 dp in both directions. At density 3, a 6 px shared strip
            // is ignored and a 7x7 px one is reported.
            if (overlap.setIntersect(a.r, b.r) && overlap.width() > 2 * dp && overlap.height() > 2 * dp)
                scanIssue(issues, dp, "overlap", "${a.name} + ${b.name}", overlap)
        }

        val cfg = ctx.resources.configuration
        return JSONObject()
            .put("screen", screen)
            .put("win_dp", "${(root.width / dp).toInt()}x${(root.height / dp).toInt()}")
            .put("origin_dp", JSONArray().put((org[0] / dp).toInt()).put((org[1] / dp).toInt()))
            .put("screen_dp", "${cfg.screenWidthDp}x${cfg.screenHeightDp}")
            .put("density", dp)
            .put("font_scale", cfg.fontScale)
            .put("ui", Lang.current(Lang.wrap(ctx)))
            .put("boxes", JSONArray(boxes.map {
                // Each box becomes [name, [left, top, width, height] in dp, isButton, enabled].
                JSONArray().put(it.name).put(scanDp(dp, it.r)).put(it.button).put(it.v.isEnabled)
            }))
            .put("issues", issues)
    }

    /**
     * Truncates toward zero. At density 2.625, a left edge of 100 px becomes 38 dp.
     */
    private fun scanDp(dp: Float, r: Rect): JSONArray =
        JSONArray().put((r.left / dp).toInt()).put((r.top / dp).toInt())
            .put((r.width() / dp).toInt()).put((r.height() / dp).toInt())

    private fun scanIssue(issues: JSONArray, dp: Float, type: String, name: String, r: Rect, detail: Any? = null) {
        issues.put(JSONObject().put("type", type).put("name", name).put("box", scanDp(dp, r)).apply { if (detail != null) put("detail", detail) })
    }

    private fun scanScrolled(v: View): Boolean {
        var p = v.parent
        while (p is View) { if (p is ScrollView || p is HorizontalScrollView) return true; p = p.parent }
        return false
    }

    private fun scanWalk(boxes: MutableList<Box>, dp: Float, issues: JSONArray, v: View) {
        // A view that is not shown, or has no visible rect, is skipped together with its whole
        // subtree.
        if (!v.isShown) return
        val r = Rect()
        if (!v.getGlobalVisibleRect(r)) return
        val isBtn = Taps.isButton(v)
        val area = v.getTag(R.id.tap_area) as? String
        if (isBtn) {
            val name = Taps.nameOf(v)
            boxes += Box(v, r, name, true)
            // A name starting with '?' counts as unnamed. The detail carries the content
            // description, or else up to 30 characters of text, to help locate the view.
            if (name.startsWith("?"))  // безымянная кнопка
                scanIssue(issues, dp, "unnamed", name, r,
                    v.contentDescription?.toString() ?: (v as? TextView)?.text?.take(30)?.toString())
            // меньше 48dp - трудно попасть
            if (v.width < MIN_DP * dp - 1 || v.height < MIN_DP * dp - 1)
                // At density 2.625, 48 dp is 126 px and the threshold is 125 px, so a 125 px side
                // passes and 124 px is reported.
                scanIssue(issues, dp, "small", name, r,
                    "${(v.width / dp).toInt()}x${(v.height / dp).toInt()}")
            // видна не целиком; внутри скролла это нормально
            if (!scanScrolled(v) && r.width() * r.height() < v.width * 0.9 * v.height) {
                // Flags a view when its visible area is under 90% of its full area. A 200x100 px
                // button showing 200x85 gives 17000 < 18000, so it is reported.
                scanIssue(issues, dp, "clipped", name, r,
                    "${(r.width() / dp).toInt()}x${(r.height() / dp).toInt()} из " +
                    "${(v.width / dp).toInt()}x${(v.height / dp).toInt()}")
            }
        } else if (area != null) boxes += Box(v, r, area, false)

        // текстовые дефекты
        if (v is TextView) {
            // Text is named after its own button, then its area tag, then the nearest named
            // ancestor.
            val name = when {
                isBtn -> Taps.nameOf(v)
                area != null -> area
                else -> owner(v)
            }
            text(v, name, isBtn, r) { type, n, box, detail -> scanIssue(issues, dp, type, n, box, detail) }
        }

        // Children are scanned even when this view is a button, so nested buttons get their own
        // boxes.
        if (v is ViewGroup) for (i in 0 until v.childCount) scanWalk(boxes, dp, issues, v.getChildAt(i))
    }

    /**
     * On each ancestor, tap_name wins over tap_area, giving "name/text". With no tagged ancestor,
     * the fallback "?ClassName" marks the text as unnamed.
     */
    private fun owner(v: View): String {
        var p = v.parent
        while (p is View) {
            (p.getTag(R.id.tap_name) as? String ?: p.getTag(R.id.tap_area) as? String)?.let { return "$it/text" }
            p = p.parent
        }
        return "?${v.javaClass.simpleName}"
    }

    /**
     * Strict ancestry only: a view is not inside itself.
     */
    private fun inside(v: View, parent: View): Boolean {
        var p = v.parent
        while (p is View) { if (p === parent) return true; p = p.parent }
        return false
    }

    // Дефекты текста: многоточие, разрыв слова, обрезка по высоте, символы-значки.
    private fun text(v: TextView, name: String, isBtn: Boolean, r: Rect, issue: (String, String, Rect, Any?) -> Unit) {
        // Before the first layout pass there is no Layout, and all text checks are skipped.
        val layout = v.layout ?: return
        val text = v.text ?: return

        // Only the first ellipsized line is reported.
        for (i in 0 until layout.lineCount) if (layout.getEllipsisCount(i) > 0) {
            issue("ellipsized", name, r, "строка ${i + 1}"); break
        }

        // The last line is excluded because no break follows it.
        for (i in 0 until layout.lineCount - 1) {
            val end = layout.getLineEnd(i)
            // автоперенос - не наш случай: сам рубит дефисом
            val hyph = v.hyphenationFrequency != android.text.Layout.HYPHENATION_FREQUENCY_NONE &&
                layout.getLineWidth(i) - v.paint.measureText(text, layout.getLineStart(i), end) > v.paint.measureText("-") * 0.5f
            // A break counts as a split only with letters on both sides and no inserted hyphen.
            // hyph is true when the drawn line is wider than its characters by over half a
            // hyphen's width.
            if (!hyph && end in 1 until text.length && text[end - 1].isLetter() && text[end].isLetter()) {
                // Worked example: "Hello wonderful" broken at 10 gives a = 6 and b = 15, so the
                // detail shows "wond / erful". a stays inside the line and b is at most 20
                // characters past the break.
                val a = text.lastIndexOf(' ', end - 1).coerceAtLeast(layout.getLineStart(i) - 1) + 1
                val b = text.indexOf(' ', end).let { if (it < 0) text.length else it }.coerceAtMost(end + 20)
                issue("word_split", name, r, "строка ${i + 1}: «${text.subSequence(a, end)} / ${text.subSequence(end, b)}»")
                break
            }
        }

        // текст выше, чем место под него
        val avail = v.height - v.compoundPaddingTop - v.compoundPaddingBottom
        // Allows 2 px of slack; EditText is never checked for cut-off height.
        if (layout.height > avail + 2 && v !is EditText)
            issue("text_cut", name, r, "${layout.height}px в $avail px")

        // символ или картинка вместо значка в обычном тексте
        if (!isBtn && v !is EditText) {
            // A matching glyph is reported as found; otherwise any ImageSpan in the text is
            // reported under the fixed label.
            var glyph = GLYPHS.find(text)?.value
            if (glyph == null && text is Spanned &&
                text.getSpans(0, text.length, ImageSpan::class.java).isNotEmpty()) glyph = "значок"
            if (glyph != null) issue("glyph", name, r, glyph)
        }
    }
}
