package ai.zendanex.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.View

/** "Busy": the app's mark turning while shown, with an optional progress ring around it. */
class LogoLoader(ctx: Context) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }
    private val box = RectF()
    private var from = 0L
    private var total = 0L

    /** Draws how much of [totalMs] has passed since [startElapsed] (SystemClock.elapsedRealtime)
     *  as an arc around the mark; ring(0, 0) hides it. */
    fun ring(startElapsed: Long, totalMs: Long) { from = startElapsed; total = totalMs; invalidate() }

    override fun onDraw(c: Canvas) {
        val r = minOf(width, height) / 2f
        if (r <= 0) return
        val cx = width / 2f; val cy = height / 2f; val w = r / 8
        // The mark: two arcs facing each other around a dot, one turn every 1.2 s.
        val turn = SystemClock.uptimeMillis() % 1200 * 0.3f
        paint.strokeWidth = w; paint.style = Paint.Style.STROKE; paint.color = Color.WHITE
        box.set(cx - r * 0.55f, cy - r * 0.55f, cx + r * 0.55f, cy + r * 0.55f)
        c.drawArc(box, turn, 120f, false, paint); c.drawArc(box, turn + 180, 120f, false, paint)
        if (total > 0) {
            val done = ((SystemClock.elapsedRealtime() - from).toFloat() / total).coerceIn(0f, 1f)
            paint.color = Color.parseColor("#FF81C784")
            box.set(cx - r + w, cy - r + w, cx + r - w, cy + r - w)
            c.drawArc(box, -90f, 360f * done, false, paint)
        }
        paint.style = Paint.Style.FILL; paint.color = Color.WHITE
        c.drawCircle(cx, cy, w, paint)
        // Keeps turning only while on screen.
        if (isShown) postInvalidateOnAnimation()
    }
}
