package ai.zendanex.app

import android.content.Context
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.widget.TextView

/** Icons drawn inside text, so they scale and wrap with it. */
object Icons {
    /** Puts [icon] above [label] as [b]'s text (before it when [beside]), built through Fit.text so
     *  it follows the fitted size; [af] is a small badge icon after the main one, 0 for none. */
    fun set(b: TextView, icon: Int, label: String, beside: Boolean = false, af: Int = 0) {
        Fit.text(b) { size ->
            val px = (size * 1.35f).toInt(); val c = b.currentTextColor
            val s = SpannableStringBuilder(img(b.context, icon, c, px))
            if (af != 0) s.append(img(b.context, af, c, px * 3 / 5))
            s.append(if (beside) " " else "\n").append(label)
        }
    }

    /** [icon] of [px] in [color] on its own line above [label]. */
    fun stacked(ctx: Context, icon: Int, label: String, color: Int, px: Int): CharSequence =
        SpannableStringBuilder(img(ctx, icon, color, px)).append("\n").append(label)

    /** [icon] of [px] in [color] before [text]; an empty text gives the icon alone. */
    fun label(ctx: Context, icon: Int, text: String, color: Int, px: Int): CharSequence =
        SpannableStringBuilder(img(ctx, icon, color, px)).append(if (text.isEmpty()) "" else " $text")

    // One object-replacement character carrying the tinted drawable.
    private fun img(ctx: Context, icon: Int, color: Int, px: Int): CharSequence {
        val d = ctx.getDrawable(icon)!!.mutate().apply { setTint(color); setBounds(0, 0, px, px) }
        return SpannableString("\uFFFC").apply { setSpan(ImageSpan(d), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
    }
}
