/*
 * Row or column of two round image buttons for rating thumbs up or down. rating holds "", "up" or
 * "down", and show() repaints both buttons for it. Tapping a button that is not already chosen
 * calls show() and then onRate, while tapping the chosen one changes nothing, so a rating cannot
 * be cleared by tapping. Callers can call show() directly to set a rating without triggering
 * onRate.
 */
package ai.zendanex.app

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * Пара кнопок оценки: палец вверх и палец вниз.
 */
class RateBar(
    ctx: Context,
    private val sizePx: Int,
    vertical: Boolean,
    private val onRate: (String) -> Unit,
) : LinearLayout(ctx) {

    /**
     * Empty means no rating yet. It is changed only through show().
     */
    var rating = ""
        private set

    private val up = button(R.drawable.ic_thumb_up, UP, R.string.rate_good, "up")
    private val down = button(R.drawable.ic_thumb_down, DOWN, R.string.rate_bad, "down")

    init {
        orientation = if (vertical) VERTICAL else HORIZONTAL
        isClickable = true
        area("rate.bar")
        // The bar itself is hidden from accessibility, and paint() exposes each button instead.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // For example, sizePx 48 gives a gap of 8 before the second button.
        val gap = sizePx / 6
        addView(up, LayoutParams(sizePx, sizePx))
        addView(down, LayoutParams(sizePx, sizePx).apply {
            if (vertical) topMargin = gap else marginStart = gap
        })
        show("")
    }

    /**
     * Repaints only and does not call onRate.
     */
    fun show(r: String) {
        rating = r
        paint(up, r == "up", r.isNotEmpty(), UP)
        paint(down, r == "down", r.isNotEmpty(), DOWN)
    }

    private fun button(icon: Int, color: Int, label: Int, value: String) = ImageView(context).apply {
        setImageResource(icon)
        setColorFilter(color)
        // For example, sizePx 48 gives padding 9 on every side.
        val pad = sizePx / 5
        setPadding(pad, pad, pad, pad)
        isClickable = true
        isFocusable = true
        // The tag holds the label that paint() reads back as the button name.
        tag = context.getString(label)
        tap("rate.$value")
        setOnClickListener {
            Haptics.tap(context)
            // Haptic feedback fires even when the tap repeats the current rating.
            if (rating != value) {
                show(value)
                onRate(value)
            }
        }
    }

    private fun paint(v: ImageView, chosen: Boolean, any: Boolean, color: Int) {
        v.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(if (chosen) CHOSEN_BG else IDLE_BG)
            // For example, sizePx 48 gives a chosen stroke of 3 in the button's color and an idle
            // stroke of 1 in EDGE.
            setStroke(if (chosen) sizePx / 14 else sizePx / 40, if (chosen) color else EDGE)
        }
        // При выставленной оценке невыбранная кнопка приглушена.
        v.alpha = if (any && !chosen) 0.35f else 1f
        v.isSelected = chosen
        // Имя кнопки хранится в tag.
        val name = v.tag as String
        val state = context.getString(if (chosen) R.string.rate_on else R.string.rate_off)
        // On API 30 and above the state goes in stateDescription, and on earlier versions it is
        // appended to the description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { v.contentDescription = name; v.stateDescription = state }
        else v.contentDescription = "$name, $state"
        v.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    companion object {
        /**
         * Public so they can also tint the icons and the chosen outline.
         */
        val UP = Color.parseColor("#FF66BB6A")
        val DOWN = Color.parseColor("#FFFF7043")
        private val IDLE_BG = Color.parseColor("#8C1A1D23")
        private val CHOSEN_BG = Color.parseColor("#E61A1D23") // плотнее
        private val EDGE = Color.parseColor("#66FFFFFF")
    }
}
