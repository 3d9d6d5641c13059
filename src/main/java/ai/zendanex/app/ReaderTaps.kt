/*
 * Turns a single tap on the reader into an edit: the tap is mapped to a character offset in the
 * original or the translation and handed to editOriginal or editResult.
 */
package ai.zendanex.app

import android.os.SystemClock
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.jvm.internal.Ref

/** Single taps in the reader: edit the original or the translation with
 *  the cursor where the user tapped. */
internal class ReaderTaps(
    private val activity: ShareActivity, private val pinched: Ref.BooleanRef,
    private val stopping: Ref.BooleanRef,
) : GestureDetector.SimpleOnGestureListener() {
    override fun onSingleTapUp(e: MotionEvent): Boolean {
        // Taps are ignored during a pinch, while busy or stopping, and within 500 ms of readAt.
        if (pinched.element || activity.busy || stopping.element || SystemClock.uptimeMillis() - activity.readAt < 500)
            return false
        // Adding scrollY and subtracting content.top gives y inside the scrolled content.
        val y = e.y + activity.reader.scrollY - activity.content.top
        if (activity.original.visibility == View.VISIBLE && y >= activity.original.top) {
            // The offset drops the length of originalPrefix() and is clamped at 0, so a tap on the
            // prefix edits at the start.
            activity.editOriginal((activity.original.getOffsetForPosition(
                e.x - activity.content.left - activity.original.left,
                y - activity.original.top,
            ) - activity.originalPrefix().length).coerceAtLeast(0))
            return true
        }
        val ty = y - activity.translation.top
        // A tap above or below the translation puts the cursor at the end of the result.
        val at = if (ty < 0f || ty > activity.translation.height) activity.result.length
            else activity.translation.getOffsetForPosition(
                e.x - activity.content.left - activity.translation.left,
                ty)
        activity.editResult(at)
        return true
    }
}
