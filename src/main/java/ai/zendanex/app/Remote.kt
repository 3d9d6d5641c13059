/*
 * Drives focus and presses over on-screen views from a remote's arrow and OK keys. The candidates
 * are the shown, non-zero-width views tagged with tap_name, and cur is the one marked by Tv.ring.
 * Arrow downs move cur to the nearest candidate in that direction. An OK down either lets
 * Host.pressed claim the view, or sets its pressed state and schedules a long-press, with the
 * click coming on the matching up. Views tagged tv_repeat click on the down and on every repeat
 * instead. The state held, own, longPressed and taken links each down to its repeats and up, and
 * reset clears it.
 */
package ai.zendanex.app

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup

class Remote(private val root: () -> View?, private val host: Host) {

    /**
     * When pressed returns true the host owns the press, and only released follows, with no
     * pressed state, long-press or click.
     */
    interface Host {
        fun pressed(v: View): Boolean
        fun released(v: View, canceled: Boolean)
        fun moved(v: View) {}
        fun noted(v: View, kind: String) {}
    }

    var cur: View? = null
        private set

    private val main = Handler(Looper.getMainLooper())
    private var held: View? = null
    /**
     * True while the held press belongs to the host; it makes longPress and up skip the view's own
     * handling.
     */
    private var own = false
    private var longPressed = false
    /**
     * Key codes whose first down was accepted; repeats and ups for any other code return false so
     * others can handle them.
     */
    private val taken = HashSet<Int>()
    /**
     * Global rect of the last focused view, kept so keep can pick the nearest replacement when cur
     * disappears.
     */
    private val last = Rect()
    private val rect = Rect()

    /**
     * Runs after the long-press timeout or early on a repeat flagged as long press; a consumed
     * long click sets longPressed, so up will not also click.
     */
    private val longPress = Runnable {
        val v = held ?: return@Runnable
        if (own || !v.isEnabled) return@Runnable
        if (v.getTag(R.id.tv_repeat) != null) return@Runnable
        longPressed = v.performLongClick()
        if (longPressed) host.noted(v, "l")
    }

    fun place(v: View?) {
        if (v == cur) return
        cur?.let { Tv.ring(it, false) }
        cur = v
        v?.let { Tv.ring(it, true); it.getGlobalVisibleRect(last) }
    }

    /**
     * If cur is gone, prefer wins only if it is still a candidate, else the one nearest to last;
     * with no candidates cur becomes null.
     */
    fun keep(prefer: View? = null) {
        val c = cur
        if (c != null && c.isShown) { c.getGlobalVisibleRect(last); return }
        val vs = buttons()
        val best = prefer?.takeIf { it in vs }
            ?: vs.minByOrNull { dist(it) }
        place(best)
    }

    /**
     * Squared centre distance in Long, so large offsets cannot overflow Int.
     */
    private fun dist(v: View): Long {
        v.getGlobalVisibleRect(rect)
        val dx = (rect.centerX() - last.centerX()).toLong()
        val dy = (rect.centerY() - last.centerY()).toLong()
        return dx * dx + dy * dy
    }

    private fun buttons(): List<View> {
        val out = ArrayList<View>()
        root()?.let { walk(out, it) }
        return out
    }

    private fun walk(out: ArrayList<View>, v: View) {
        // A hidden view hides its whole subtree, so it is never descended.
        if (!v.isShown) return
        if (v.getTag(R.id.tap_name) != null && v.width > 0) out.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(out, v.getChildAt(i))
    }

    fun down(code: Int, e: KeyEvent, shown: Boolean): Boolean {
        // The first down is refused while not shown, so its repeats and up are refused as well.
        if (!Tv.isArrow(code) && !Tv.isOk(code, e)) return false
        if (e.repeatCount == 0) {
            if (!shown) return false
            taken.add(code)
        } else if (code !in taken) return false
        // Arrows, including their repeats, move focus only while no OK press is held.
        if (Tv.isArrow(code)) { if (held == null) move(code); return true }
        keep()
        val v = cur ?: return true
        // Repeats click again on a repeat-tagged held view, or fire the pending long-press at once
        // when the event is a long press.
        if (e.repeatCount > 0) {
            when {
                v === held && v.isEnabled && v.getTag(R.id.tv_repeat) != null -> { v.performClick(); return true }
                v === held && !longPressed && e.isLongPress -> { main.removeCallbacks(longPress); longPress.run(); return true }
            }
            return true
        }
        held = v
        longPressed = false
        // Disabled views are never offered to the host.
        own = v.isEnabled && host.pressed(v)
        if (!own) {
            v.isPressed = true
            if (v.isEnabled && v.getTag(R.id.tv_repeat) != null) { v.performClick(); host.noted(v, "t") }
            else main.postDelayed(longPress, ViewConfiguration.getLongPressTimeout().toLong())
        }
        return true
    }

    fun up(code: Int, e: KeyEvent): Boolean {
        // Only an up whose down was taken is consumed.
        if (!taken.remove(code)) return false
        if (Tv.isArrow(code)) return true
        main.removeCallbacks(longPress)
        val v = held ?: return true
        held = null
        if (own) { host.released(v, e.isCanceled); return true }
        v.isPressed = false
        // Repeat-tagged views already clicked on down, and a fired long-press or canceled event
        // suppresses the click; a disabled view is only noted as x.
        if (v.isShown && v.isEnabled && !longPressed && !e.isCanceled && v.getTag(R.id.tv_repeat) == null) {
            host.noted(v, "t")
            v.performClick()
        } else if (!v.isEnabled) {
            host.noted(v, "x")
        }
        return true
    }

    fun reset() {
        main.removeCallbacks(longPress)
        taken.clear()
        // A host-owned press is released as canceled.
        held?.let { if (own) host.released(it, true) else it.isPressed = false }
        held = null
    }

    /** Next button from cur in the arrow direction; for up/down, ties broken by horizontal offset. */
    private fun move(code: Int) {
        keep()
        val from = cur ?: return
        from.getGlobalVisibleRect(last)
        val cx = last.centerX(); val cy = last.centerY()
        val top = last.top; val bot = last.bottom
        var best: View? = null
        var bestD = Long.MAX_VALUE
        for (v in buttons()) {
            if (v === from) continue
            v.getGlobalVisibleRect(rect)
            // Same row means vertical overlap above half the smaller height: from 100..200 and
            // candidate 160..240 overlap by 40, and 80 is not more than 80, so it is not the same
            // row.
            val sameRow = (kotlin.math.min(rect.bottom, bot) - kotlin.math.max(rect.top, top)) * 2 > kotlin.math.min(rect.height(), bot - top)
            val along: Long
            val across: Long
            when (code) {
                KeyEvent.KEYCODE_DPAD_UP -> { if (sameRow || rect.centerY() >= cy) continue; along = (cy - rect.centerY()).toLong(); across = kotlin.math.abs((rect.centerX() - cx).toLong()) }
                // Left and right only look within the same row, while up and down only look
                // outside it.
                KeyEvent.KEYCODE_DPAD_LEFT -> { if (!sameRow || rect.centerX() >= cx) continue; along = (cx - rect.centerX()).toLong(); across = 0 }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { if (!sameRow || rect.centerX() <= cx) continue; along = (rect.centerX() - cx).toLong(); across = 0 }
                else -> { if (sameRow || rect.centerY() <= cy) continue; along = (rect.centerY() - cy).toLong(); across = kotlin.math.abs((rect.centerX() - cx).toLong()) }
            }
            // Distance along dominates: along 50 and across 300 score 500300, beating along 60 and
            // across 0 at 600000.
            val score = along * 10000 + across
            if (score < bestD) { bestD = score; best = v }
        }
        // With no candidate in that direction, focus stays put.
        best?.let { place(it); host.moved(it) }
    }
}
