package ai.zendanex.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.math.min

/**
 * The keyboard's key panel: an edit page and a digits/symbols page. This class
 * only knows how to *show* keys and report touches; everything the keys do goes
 * through [Host].
 */
internal class KeyPanel(
    private val ctx: Context,
    private val host: Host,
    screenDp: Int,
    tv: Boolean = false,
) {

    interface Host {
        /** Long press on select-all began; [touch] says the finger is still down. */
        fun taskStart(touch: Boolean): Boolean
        /** The finger lifted after a started long press; [canceled] if the gesture was cancelled. */
        fun taskUp(canceled: Boolean)

        fun type(text: String)    // insert at the cursor
        fun copy()                // the copy key
        fun paste()               // the paste key
        fun selectAll()           // the select-all key
        fun backspace()           // one backspace (held → repeat)
        fun enter()               // the Enter / action key
        fun close()               // the close key
        fun translate()           // the translate key

        fun letters()             // the ABC key
        fun hint(text: String)    // say what a page is for
    }

    private val main = Handler(Looper.getMainLooper())

    /** The whole panel. */
    val view = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    private val edit = page()       // ABC: edit keys
    private val digits = page()     // 123: numbers + symbols

    /** The digit/symbol page is showing. */
    val digitsShown: Boolean get() = digits.visibility == View.VISIBLE

    /**
     * A zero or negative size counts as unbounded, so rows take the full ROW or ROW_TV height.
     * Otherwise, for 500 dp: (500 - 124) / 4 = 94, capped to 80. For 300 dp: 44. For 200 dp: 19,
     * floored to 40.
     */
    private val screen = if (screenDp > 0) screenDp else Int.MAX_VALUE / 2

    // Rows are a fixed height so a panel's size never depends on which page shows:
    // a quarter of the screen left after the reserved height, capped and floored.
    private val rowDp = min(if (tv) ROW_TV else ROW,
        (screen - (RESERVED + 24)) / 4).coerceAtLeast(MIN_ROW)

    /**
     * Counts auto-repeats since the last ACTION_DOWN, which resets it, so every hold starts at the
     * slow pace.
     */
    private var repeats = 0
    /** Backspace auto-repeat: 400 ms to start, then a rapid pace. */
    private val repeat = object : Runnable {
        // The first run comes 400 ms after the press, then one every 70 ms. Once the count passes
        // 15 (at 1450 ms), the gap drops to 30 ms.
        override fun run() {
            host.backspace()
            repeats++
            main.postDelayed(this, if (repeats > 15) 30L else 70L)
        }
    }

    // The action key relabels itself to match the field: ↵ Enter, → Go, 🔍 Search,
    // ✈ Send, etc. enterAction() sets both at once so the two pages never drift.
    private val enterEdit = enter()
    /**
     * Each page needs its own view, because a view can have only one parent.
     */
    private val enterDigits = enter()

    // Select-all turns red while recording; recording() flips it.
    private val select = icon(R.drawable.ic_select_all, R.string.k_select) { host.selectAll() }
        .also { task(it) }

    /**
     * Properties and init run in textual order, so rowDp, repeat, select and both Enter keys must
     * be declared above this block.
     */
    init {
        row(edit, rowDp,
            letters().tap("kp.abc"),
            icon(R.drawable.ic_content_paste, R.string.k_paste) { host.paste() }.tap("kp.paste"),
            icon(R.drawable.ic_content_copy, R.string.k_copy) { host.copy() }.tap("kp.copy"),
            select.tap("kp.select"),
            backspace().tap("kp.backspace"),
        )
        // The 123 key passes a corner hint with no alt, so it draws "?!«»" but has no long press
        // and keeps its own description.
        row(edit, rowDp,
            icon(R.drawable.ic_close, R.string.k_close, color = Color.parseColor("#FFFF8A80")) { host.close() }.tap("kp.close"),
            icon(R.drawable.ic_translate, R.string.k_translate) { host.translate() }.tap("kp.translate"),
            icon(R.drawable.ic_space_bar, R.string.k_space) { host.type(" ") }.tap("kp.space"),
            key("123", null, 24f, ctx.getString(R.string.k_digits), corner = "?!«»") { showDigits() }.tap("kp.digits"),
            enterEdit.tap("kp.enter"),
        )

        // Every row holds five equal-weight keys, so columns line up across rows and pages.
        row(digits, rowDp,
            sym("-", "—"),
            sym("7", "«"),
            sym("8", "»"),
            sym("9", "/"),
            sym(")", "("),
        )
        row(digits, rowDp,
            sym("!", "¡"),
            sym("4", "\""),
            sym("5", "'"),
            sym("6"),
            sym("?", "¿"),
        )
        row(digits, rowDp,
            letters().tap("kp.d.abc"),
            sym("1"),
            sym("2"),
            sym("3"),
            backspace().tap("kp.d.backspace"),
        )
        row(digits, rowDp,
            sym(",", ";"),
            sym("0", "+"),
            sym(".", ":"),
            icon(R.drawable.ic_keyboard, R.string.k_edit_page) { showEdit() }.tap("kp.d.edit"),
            enterDigits.tap("kp.d.enter"),
        )

        // Digits are tucked away by default; 123 summons them.
        digits.visibility = View.GONE

        view.addView(edit)
        view.addView(digits)
    }

    /** Back to the edit page and say what it is for. */
    fun showEdit() {
        // The page holding a pressed backspace may go GONE before it sees ACTION_UP, so the repeat
        // is cancelled here.
        stop()
        digits.visibility = View.GONE
        edit.visibility = View.VISIBLE
        host.hint(ctx.getString(R.string.kb_edit_hint))
    }

    fun showDigits() {
        stop()
        edit.visibility = View.GONE
        digits.visibility = View.VISIBLE
        host.hint(ctx.getString(R.string.k_digits_hint))
    }

    /** Stop the backspace repeat — a held backspace must not outlive its gesture. */
    fun stop() = main.removeCallbacks(repeat)

    /** Select-all turns red while recording and gets its normal background back after. */
    fun recording(on: Boolean) {
        // A plain colour replaces the drawable; the else branch restores btn_bg.
        if (on) select.setBackgroundColor(Color.parseColor("#FFC62828"))
        else select.setBackgroundResource(R.drawable.btn_bg)
    }

    /** Relabel the action key for the field's EditorInfo action; both pages'
     *  Enter keys change together. */
    fun enterAction(action: Int) {
        // Unknown actions get the plain Enter face.
        val (res, desc) = enterLook(action)
        for (k in listOf(enterEdit, enterDigits)) {
            k.setImageResource(res)
            k.contentDescription = ctx.getString(desc)
        }
    }

    private fun page() = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    /**
     * Zero width with weight 1 splits the row evenly; 4 dp on each side gives 8 dp between
     * neighbouring keys.
     */
    private fun row(page: LinearLayout, heightDp: Int, vararg keys: View) {
        page.addView(
            LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                keys.forEach { k ->
                    addView(k, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
                        marginStart = dp(4); marginEnd = dp(4)
                    })
                }
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(heightDp)).apply {
                // childCount is read before this row is added, so GAP goes only between rows,
                // never above the first.
                if (page.childCount > 0) topMargin = dp(GAP)
            },
        )
    }

    private fun icon(res: Int, desc: Int, color: Int = Color.WHITE, onClick: () -> Unit) =
        ImageButton(ctx).apply {
            setImageResource(res)
            imageTintList = ColorStateList.valueOf(color)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setBackgroundResource(R.drawable.btn_bg)
            val pad = dp(17)
            setPadding(pad, pad, pad, pad)
            contentDescription = ctx.getString(desc)
            // The haptic fires before the action, even if the action throws.
            setOnClickListener { Haptics.tap(ctx); onClick() }
        }

    /** The ABC key. */
    private fun letters(): Key =
        key(ctx.getString(R.string.k_abc), null, 24f, ctx.getString(R.string.k_switch)) { host.letters() }

    /** The Enter / action key. */
    private fun enter(): ImageButton = icon(R.drawable.ic_keyboard_return, R.string.k_enter) { host.enter() }

    /** Backspace key: one delete on press, repeating while held. */
    private fun backspace(): ImageButton = icon(R.drawable.ic_backspace, R.string.k_backspace) {}.apply {
        setTag(R.id.tv_repeat, true)
        // A click that follows a touch already deleted on ACTION_DOWN; any other
        // click (e.g. from accessibility) deletes once.
        var touch = false
        setOnClickListener { if (touch) touch = false else host.backspace() }
        setOnTouchListener { v, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // This delete happens on touch, so a quick tap deletes without waiting for the
                    // click.
                    v.isPressed = true; Haptics.tap(ctx); host.backspace(); repeats = 0
                    main.postDelayed(repeat, 400L)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    v.isPressed = false; main.removeCallbacks(repeat)
                    // Only UP counts as a click; a cancelled gesture just stops the repeat.
                    if (ev.actionMasked == MotionEvent.ACTION_UP) { touch = true; v.performClick() }
                }
            }
            // Consuming every event keeps the view's own click and long-press handling from
            // running, so performClick above is the only click from a touch.
            true
        }
    }

    /** A long press on [b] asks the host to start a task while the finger is down;
     *  lifting it (or a cancel) then reports [Host.taskUp]. The panel only forwards
     *  the touches. */
    private fun task(b: View) {
        var down = false
        var tracking = false
        b.setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                // A new press clears any task flag left from an earlier gesture.
                MotionEvent.ACTION_DOWN -> { down = true; tracking = false }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    down = false
                    // taskUp is only reported for a task the host accepted while the finger was
                    // down.
                    if (tracking) { tracking = false; host.taskUp(ev.actionMasked == MotionEvent.ACTION_CANCEL) }
                }
            }
            // Returning false leaves normal click and long-click handling in place.
            false
        }
        b.setOnLongClickListener {
            // A long click not driven by touch passes false; the host's answer cannot start
            // tracking then.
            tracking = host.taskStart(down) && down
            // A handled long click means no selectAll click fires on lift.
            true
        }
    }

    /** One symbol key: type it, long-press its counterpart shown in the corner. */
    private fun sym(s: String, alt: String? = null): Key =
        key(s, alt, 30f, null) { host.type(s) }
            .tap(if (s[0].isDigit()) "kp.d.digit" else "kp.d.sym")

    /** A symbol key's spoken name. */
    private fun name(s: String): String = NAMES[s]?.let(ctx::getString) ?: s

    /**
     * corner defaults to alt but can show a hint without any long press.
     */
    private fun key(
        s: String, alt: String?, size: Float,
        desc: String?, corner: String? = alt, onClick: () -> Unit,
    ) = Key(ctx, corner).apply {
        text = s; textSize = size; isAllCaps = false
        setTextColor(Color.WHITE)
        setBackgroundResource(R.drawable.btn_bg); setPadding(0, 0, 0, 0)
        // Button's default minimum sizes would override short rows and the weighted width.
        minHeight = 0; minimumHeight = 0; minWidth = 0; minimumWidth = 0
        stateListAnimator = null
        // A key reads by what it does, or by its character and its long-press one.
        contentDescription = desc
            ?: if (alt != null) ctx.getString(R.string.k_alt, name(s), name(alt)) else null
        Fit.words(this, 12f)
        setOnClickListener { Haptics.tap(ctx); onClick() }
        // Returning true stops the tap action from also firing after the long press.
        if (alt != null) setOnLongClickListener { Haptics.start(ctx); host.type(alt); true }
    }

    /**
     * Truncates: at density 2.75, dp(4) is 11 px.
     */
    private fun dp(v: Int) = (v * ctx.resources.displayMetrics.density).toInt()

    /** A text key with its long-press character drawn small in the top-right corner. */
    private class Key(ctx: Context, private val alt: String?) : Button(ctx) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FFB0B6C3")
            // With right alignment, the x passed to drawText is the hint's right edge.
            textAlign = Paint.Align.RIGHT
            textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 17f, ctx.resources.displayMetrics,
            )
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // Keys without a corner hint draw as plain buttons.
            val hint = alt ?: return
            val pad = paint.textSize * 0.45f
            // At density 2, size is 34 px and pad is 15.3, so the baseline sits at 42.5 px, 15.3
            // px in from the right edge.
            canvas.drawText(hint, width - pad, pad + paint.textSize * 0.8f, paint)
        }
    }

    companion object {
        private const val MIN_ROW = 40
        private const val RESERVED = 100
        private const val ROW = 80
        private const val ROW_TV = 60
        private const val GAP = 8
        /**
         * Symbols missing here, such as digits, are spoken as the character itself.
         */
        private val NAMES = mapOf(
            "-" to R.string.k_sym_hyphen, "—" to R.string.k_sym_dash, "/" to R.string.k_sym_slash,
            "(" to R.string.k_sym_lparen, ")" to R.string.k_sym_rparen, "\"" to R.string.k_sym_quot,
            "'" to R.string.k_sym_apos, "!" to R.string.k_sym_excl, "?" to R.string.k_sym_quest,
            "¡" to R.string.k_sym_iexcl, "¿" to R.string.k_sym_iquest, "«" to R.string.k_sym_laquo,
            "»" to R.string.k_sym_raquo, "," to R.string.k_sym_comma, "." to R.string.k_sym_dot,
            ";" to R.string.k_sym_semicolon, ":" to R.string.k_sym_colon, "+" to R.string.k_sym_plus,
        )

        /** The action key's face — one icon and one description for an EditorInfo
         *  action; anything else is the plain Enter. */
        fun enterLook(action: Int): Pair<Int, Int> = when (action) {
            EditorInfo.IME_ACTION_GO -> R.drawable.ic_arrow_forward to R.string.k_act_go
            EditorInfo.IME_ACTION_SEARCH -> R.drawable.ic_search to R.string.k_act_search
            EditorInfo.IME_ACTION_SEND -> R.drawable.ic_send to R.string.k_act_send
            EditorInfo.IME_ACTION_NEXT -> R.drawable.ic_keyboard_tab to R.string.k_act_next
            EditorInfo.IME_ACTION_DONE -> R.drawable.ic_check to R.string.k_act_done
            EditorInfo.IME_ACTION_PREVIOUS -> R.drawable.ic_keyboard_tab_rtl to R.string.k_act_prev
            else -> R.drawable.ic_keyboard_return to R.string.k_enter
        }
    }
}
