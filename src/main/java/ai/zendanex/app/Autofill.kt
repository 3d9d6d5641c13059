/*
 * Builds an inline-suggestions request for the keyboard, but only when the host's UI extras list
 * the v1 inline style version. The request carries one presentation spec: a chip 48 dp high,
 * between a square and nearly the full screen width, plus a style bundle that sets the chip
 * background, padding and text colours. When the response arrives, inflate orders pinned
 * suggestions first and inflates each one on the main executor. It collects the views by position
 * and hands them to the callback once every suggestion has either finished or failed.
 */
package ai.zendanex.app

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Icon
import android.os.Bundle
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InlineSuggestionsRequest
import android.view.inputmethod.InlineSuggestionsResponse
import android.widget.inline.InlinePresentationSpec

/**
 * Inline autofill suggestions for the keyboard: builds the request with the inline UI
 * style and inflates the returned suggestions into chip views.
 */
object Autofill {
    /**
     * Upper bound passed to the request as the maximum suggestion count.
     */
    private const val MAX = 8
    /**
     * Chip height in dp, used for both spec heights and for the inflated chip height.
     */
    const val CHIP_DP = 48
    private const val VERSIONS = "androidx.autofill.inline.ui.version:key"
    private const val V1 = "androidx.autofill.inline.ui.version:v1"

    /**
     * A missing version list counts as unsupported, the same as a list without V1.
     */
    private fun supported(uiExtras: Bundle): Boolean =
        uiExtras.getStringArrayList(VERSIONS)?.contains(V1) == true

    /** Null when the inline UI style version v1 isn't supported. */
    fun request(ctx: Context, uiExtras: Bundle): InlineSuggestionsRequest? {
        if (!supported(uiExtras)) return null
        val w = ctx.resources.displayMetrics.widthPixels
        val h = px(ctx, CHIP_DP)
        // Minimum is a 48×48 dp square and maximum is screen width minus 16 dp at the same height;
        // at density 2 on a 1080 px screen that gives 96×96 up to 1048×96 px.
        val spec = InlinePresentationSpec.Builder(
            Size(px(ctx, CHIP_DP), h), Size(w - px(ctx, 16), h)
        ).setStyle(style(ctx)).build()
        // A single spec, so every suggestion gets the same size range and style.
        return InlineSuggestionsRequest.Builder(listOf(spec))
            .setMaxSuggestionCount(MAX)
            .build()
    }

    /**
     * The v1 style is nested under its own version key, and the version list beside it declares
     * which styles the bundle contains.
     */
    private fun style(ctx: Context): Bundle {
        val v1 = Bundle().apply {
            putBoolean("style_v1", true)
            // Chip background uses the app's own button drawable.
            putBundle("chip_style", Bundle().apply {
                putBoolean("view_style", true)
                putParcelable("background", Icon.createWithResource(ctx, R.drawable.btn_bg))
                // Only the first and third entries are nonzero, 14 dp each.
                putIntArray("padding", intArrayOf(px(ctx, 14), 0, px(ctx, 14), 0))
                putIntArray("layout_margin", intArrayOf(0, 0, 0, 0))
            })
            putBundle("title_style", text(Color.WHITE, 16f))
            putBundle("subtitle_style", text(Color.parseColor("#FFB0B6C3"), 14f))
        }
        return Bundle().apply {
            putBundle(V1, v1)
            putStringArrayList(VERSIONS, arrayListOf(V1))
        }
    }

    /**
     * The size is stored exactly as passed, with no unit conversion.
     */
    private fun text(color: Int, sp: Float) = Bundle().apply {
        putBoolean("text_view_style", true)
        putInt("text_color", color)
        putFloat("text_size", sp)
    }

    /** Pinned suggestions first; [done] gets the inflated views once all have finished. */
    fun inflate(ctx: Context, response: InlineSuggestionsResponse, done: (List<View>) -> Unit) {
        // sortedBy is stable, so pinned suggestions keep their response order, and so do the rest
        // after them.
        val items = response.inlineSuggestions.sortedBy { if (it.info.isPinned) 0 else 1 }
        // An empty response still calls done, immediately and with an empty list.
        if (items.isEmpty()) return done(emptyList())
        // Slots are indexed by sorted position, so the views keep that order whatever order the
        // callbacks arrive in; slots left empty by failures are dropped by filterNotNull.
        val views = arrayOfNulls<View>(items.size)
        var left = items.size
        items.forEachIndexed { i, item ->
            // a suggestion that fails to inflate still counts down
            if (runCatching {
                    // Width wraps the content, and height is fixed to the chip height.
                    item.inflate(ctx, Size(ViewGroup.LayoutParams.WRAP_CONTENT, px(ctx, CHIP_DP)),
                        ctx.mainExecutor) {
                        views[i] = it
                        // Whichever completion brings the count to zero delivers the list, so done
                        // runs once.
                        if (--left == 0) done(views.filterNotNull())
                    }
                }.isFailure) if (--left == 0) done(views.filterNotNull())
        }
    }

    /**
     * Truncates: 14 dp at density 2.625 is 36.75, which becomes 36 px.
     */
    private fun px(ctx: Context, dp: Int) =
        (dp * ctx.resources.displayMetrics.density).toInt()
}
