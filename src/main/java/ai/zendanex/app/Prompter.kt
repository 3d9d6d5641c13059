/*
 * Builds a two-speaker history view in which two scrolling halves sit in a vertical column around
 * a divider, with a history bar overlaid on that divider. place() orders the column, and facing
 * swaps the halves and turns the partner's half upside down. Scrolling is driven by aim(), which
 * sets a per-half goal and starts the shared move runnable; move eases every half toward its goal
 * on each animation frame until no goal is left. follow() turns playback progress of an audio file
 * into a target line, but it skips any half the user has dragged since the last start().
 */
package ai.zendanex.app

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Two scrolling halves of conversation history, one per speaker, split by a
 * line that turns into the history bar when that is shown.
 */
class Prompter(ctx: Context) {

    val mine = Half(ctx)
    val partner = Half(ctx)
    val halves = listOf(mine, partner)
    private val density = ctx.resources.displayMetrics.density
    private val line = View(ctx).apply { setBackgroundColor(Color.parseColor("#FF5A6072")) }
    private val column = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Clickable so that onTouchEvent receives presses and the drag handling in Bar can run.
     */
    val history = Bar(ctx).apply { isClickable = true }
    val historyLabel = TextView(ctx).apply {
        gravity = Gravity.CENTER
        isAllCaps = false
        textSize = 17f
        setTextColor(Color.WHITE)
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), pill("#FF4E5566"))
            addState(intArrayOf(), pill("#FF3A3F4B"))
        }
        // The label mirrors the bar's pressed state, so the pressed pill appears while the bar
        // itself is being pressed.
        isDuplicateParentStateEnabled = true
    }
    /**
     * The bar is BAR_DP + 2 * EDGE_DP tall, for example 48 + 24 = 72dp, so it reaches 12dp above
     * and below the label; those edges are the points that passes() can let through.
     */
    val view = FrameLayout(ctx).apply {
        // Touches on a button under the bar, other than the line itself,
        // go through to that button.
        history.passThrough = { x, y ->
            val button = buttonUnder(column, x, y)
            button != null && Taps.nameOf(button) != "dlg.line"
        }
        history.addView(
            historyLabel,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, dp(BAR_DP),
                Gravity.CENTER_VERTICAL
            )
        )
        addView(column, FrameLayout.LayoutParams(-1, -1))
        addView(
            history,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, dp(EDGE_DP * 2 + BAR_DP),
                Gravity.CENTER_VERTICAL
            )
        )
    }

    class Bar(ctx: Context) : FrameLayout(ctx) {
        var passThrough: (Int, Int) -> Boolean = { _, _ -> false }
        private val slop = ViewConfiguration.get(ctx).scaledTouchSlop
        private var downX = 0f
        private var downY = 0f
        private var moved = false
        private var passing = false

        /** A point outside the label that [passThrough] accepts. */
        fun passes(x: Int, y: Int): Boolean =
            getChildAt(0)?.let { toggle ->
                val loc = IntArray(2).also(::getLocationInWindow)
                // Only the vertical span is compared, since the label fills the full width of the
                // bar.
                val ty = y - loc[1]
                (ty < toggle.top || ty >= toggle.bottom) && passThrough(x, y)
            } ?: false

        override fun dispatchTouchEvent(e: MotionEvent): Boolean {
            // Decided once per gesture, on the down event.
            if (e.actionMasked == MotionEvent.ACTION_DOWN) {
                val loc = IntArray(2).also(::getLocationInWindow)
                // e.x and e.y are relative to the bar, so the bar's window location is added to
                // get the window point that passes() and buttonUnder work in.
                passing = passes(loc[0] + e.x.toInt(), loc[1] + e.y.toInt())
            }
            // Not consuming the down lets the parent FrameLayout offer it to the column
            // underneath, and the rest of the gesture follows that choice.
            if (passing) return false
            return super.dispatchTouchEvent(e)
        }

        override fun onTouchEvent(e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Raw screen coordinates are used so the slop check does not depend on this
                    // view's position.
                    downX = e.rawX; downY = e.rawY; moved = false
                }
                MotionEvent.ACTION_MOVE -> if (
                    !moved && (abs(e.rawX - downX) > slop || abs(e.rawY - downY) > slop)
                ) {
                    // Past the slop the press is cancelled and the drag is consumed.
                    moved = true
                    // A cancel copy is fed to the base handler so the pressed state clears and the
                    // lift cannot count as a click; the copy leaves e untouched and is recycled
                    // afterwards.
                    MotionEvent.obtain(e).apply {
                        action = MotionEvent.ACTION_CANCEL
                        super.onTouchEvent(this)
                        recycle()
                    }
                }
            }
            // Once moved, every later event of the gesture is consumed here without reaching the
            // base click handling.
            return moved || super.onTouchEvent(e)
        }
    }

    class Half(ctx: Context) : ScrollView(ctx) {
        val list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        /**
         * -1 means there is no auto-scroll target; any other value is the scrollY to ease toward.
         */
        var goal = -1
        private var downY = 0f
        private val slop = ViewConfiguration.get(ctx).scaledTouchSlop
        /** Set once a finger has dragged this half past the touch slop. */
        var held = false
        init {
            addView(list)
            isFillViewport = true
            isVerticalScrollBarEnabled = true
        }
        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downY = ev.rawY
                    // A touch cancels any pending auto-scroll.
                    goal = -1
                }
                // held is never cleared here; only start() resets it, so a dragged half stays out
                // of follow() until then.
                MotionEvent.ACTION_MOVE -> if (abs(ev.rawY - downY) > slop) held = true
            }
            return super.dispatchTouchEvent(ev)
        }

        fun rowFor(file: File): View? {
            for (i in 0 until list.childCount) {
                val row = list.getChildAt(i)
                // Rows are matched by the audio file in their tag, and the first match is
                // returned.
                if ((row.tag as? TrHistory.Line)?.audio == file) return row
            }
            return null
        }

        /**
         * For example, a 1500px list in a 600px half gives 900, and a list shorter than the half
         * gives 0.
         */
        val maxScroll: Int get() = maxOf(0, list.height - height)
    }

    private val move = object : Runnable {
        // Ease each half toward its goal; drop the goal once reached or stuck.
        override fun run() {
            var any = false
            for (h in halves) {
                val to = h.goal
                if (to < 0) continue
                val diff = to - h.scrollY
                if (diff == 0) { h.goal = -1; continue }
                // With diff 100 the step is 15; with diff 3 the step is 0.45, which rounds to 0,
                // so a single pixel in diff's direction is used instead.
                val step = (diff * EASE).roundToInt()
                val before = h.scrollY
                h.scrollTo(0, before + if (step != 0) step else diff.coerceIn(-1, 1))
                // scrollTo clamps to the content, so if scrollY does not change, the goal is
                // dropped rather than retried forever.
                if (h.scrollY == to || h.scrollY == before) h.goal = -1 else any = true
            }
            // The runnable reposts itself only while some half still has a goal; aim() restarts
            // it.
            moving = any
            if (moving) view.postOnAnimation(this)
        }
    }
    private var moving = false
    init {
        // The divider has no layout params yet, so place() falls back to 2dp with 4dp margins, and
        // showHistory then resets them.
        place(facing = false)
        showHistory(false)
    }

    /** Deepest button or rate bar under the window point, if any. */
    private fun buttonUnder(v: View, x: Int, y: Int): View? {
        val rect = Rect()
        if (!v.isShown || !v.getGlobalVisibleRect(rect) || !rect.contains(x, y)) return null
        if (v is ViewGroup) {
            // Children are searched last to first, so the child drawn on top wins.
            for (i in v.childCount - 1 downTo 0) {
                buttonUnder(v.getChildAt(i), x, y)?.let { return it }
            }
        }
        return if (Taps.isButton(v) || v is RateBar) v else null
    }

    fun showHistory(on: Boolean) {
        history.visibility = if (on) View.VISIBLE else View.GONE
        // When the bar is shown, the divider turns transparent and grows to the bar's height,
        // leaving room under the overlaid bar.
        line.setBackgroundColor(if (on) Color.TRANSPARENT else Color.parseColor("#FF5A6072"))
        val gap = if (on) 0 else dp(4)
        line.layoutParams = LinearLayout.LayoutParams(-1, dp(if (on) BAR_DP else 2)).apply {
            topMargin = gap
            bottomMargin = gap
        }
    }

    /**
     * True when the half's own top edge borders the divider: the partner's half either sits below
     * it or is rotated above it, and mine borders it this way only when facing puts it below.
     */
    fun edgeAtTop(h: Half) = h === partner || facing

    /** Facing: the partner's half turns upside down and moves to the top. */
    var facing = false
        set(value) {
            // Skipping an unchanged value avoids rebuilding the column.
            if (field == value) return
            field = value
            partner.rotation = if (value) 180f else 0f
            place(value)
        }

    private fun place(facing: Boolean) {
        // Reusing the current params keeps the divider sizing set by showHistory when the halves
        // are reordered.
        val lp = line.layoutParams ?: LinearLayout.LayoutParams(
            -1, dp(2)
        ).apply { topMargin = dp(4); bottomMargin = dp(4) }
        // Zero height with weight 1 splits the space left after the divider equally between the
        // halves.
        fun half(h: Half) = column.addView(h, LinearLayout.LayoutParams(-1, 0, 1f))
        column.removeAllViews()
        half(if (facing) partner else mine)
        column.addView(line, lp)
        half(if (facing) mine else partner)
    }

    fun clear() {
        for (h in halves) {
            h.list.removeAllViews()
            h.goal = -1
        }
    }

    fun showLatest() {
        // Posting waits for layout, so the last row's top is valid; the scroll leaves an 8dp
        // margin above that row.
        for (h in halves) h.post {
            val last = h.list.getChildAt(h.list.childCount - 1) ?: return@post
            aim(h, last.top - margin())
        }
    }

    /** Scrolls every half to its end. */
    fun showEnd() {
        halves.forEach { h -> h.post { aim(h, h.maxScroll) } }
    }

    fun start() {
        halves.forEach { it.held = false }
    }

    fun follow(file: File, progress: Float) {
        for (h in halves) {
            // A height of 0 means the half is not laid out yet.
            if (h.held || h.height == 0) continue
            val row = h.rowFor(file) as? ViewGroup ?: continue
            // The row's last child holds the text view.
            val bubble = (row.getChildAt(row.childCount - 1) as? ViewGroup) ?: continue
            val tv = bubble.getChildAt(0) as? TextView ?: continue
            val lay = tv.layout ?: continue
            val n = tv.text.length.takeIf { it != 0 } ?: continue
            // For example, progress 0.5 over 40 characters gives pos 20; progress 1 gives an
            // offset of 40, which is capped at 39.
            val pos = progress.coerceIn(0f, 1f) * n
            val off = pos.toInt().coerceAtMost(n - 1)
            // Position inside the spoken line, kept fractional.
            val line = lay.getLineForOffset(off)
            val s = lay.getLineStart(line)
            val e = lay.getLineEnd(line)
            // For a visual line spanning characters 10 to 30, pos 20 gives within 0.5, which puts
            // y halfway down that line.
            val within = if (e > s) ((pos - s) / (e - s)).coerceIn(0f, 1f) else 0f
            val y = row.top + bubble.top + tv.top + lay.getLineTop(line) +
                within * (lay.getLineBottom(line) - lay.getLineTop(line))
            // The spoken point is placed at 33% of the half's height, but the scroll never stays
            // above the row's top minus the margin; for example, height 600, y 1000 and row top
            // 900 give max(892, 802) = 892.
            aim(h, maxOf(row.top - margin(), (y - h.height * READ_AT).roundToInt()))
        }
    }

    /** Sets the half's scroll goal and starts easing if idle. */
    private fun aim(h: Half, y: Int) {
        // Clamping keeps the goal reachable, so easing cannot stall short of it.
        h.goal = y.coerceIn(0, h.maxScroll)
        // The flag keeps a single move chain running however many halves are aimed.
        if (!moving) {
            moving = true
            view.postOnAnimation(move)
        }
    }
    private fun margin() = (8 * density).roundToInt()

    private fun dp(v: Int) = (v * density).roundToInt()
    private fun pill(color: String) = GradientDrawable().apply {
        setColor(Color.parseColor(color))
        cornerRadius = 14 * density
    }

    companion object {
        // Speaking rate in characters per second, by language.
        private val CPS = mapOf(
            "ru" to 16f, "en" to 15.7f, "es" to 15.9f, "tr" to 14.8f, "cs" to 12f,
            "de" to 14f, "vi" to 13f
        )
        /**
         * For example, 157 characters in "en" give 157000 / 15.7 = 10000 ms; a language not in the
         * map is read at 15 characters per second.
         */
        fun estimateMs(text: String, lang: String) =
            (text.length * 1000f / (CPS[lang] ?: 15f)).toLong()
        const val BAR_DP = 48
        const val EDGE_DP = 12
        const val FOLLOW_MS = 40L
        private const val EASE = 0.15f
        private const val READ_AT = 0.33f    // where the line sits when following
    }
}
