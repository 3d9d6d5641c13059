package ai.zendanex.app

import android.view.View
import android.view.ViewTreeObserver
import android.widget.ScrollView

/** Один раз перед отрисовкой вызывает place(row, sv, v) и снимает себя с наблюдателя */
class PlaceInViewPreDrawListener(
    private val v: View,
    private val row: View,
    private val sv: ScrollView,
    private val place: (View, ScrollView, View) -> Unit,
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // Removing first stops place running on every later frame; returning true lets this frame
        // draw.
        v.viewTreeObserver.removeOnPreDrawListener(this)
        place(row, sv, v); return true
    }
}
