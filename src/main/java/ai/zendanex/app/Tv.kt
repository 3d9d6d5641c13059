package ai.zendanex.app

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Bundle
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.ScrollView

// Обвязка для запуска на Android TV: опознание экрана, видимое фокус-кольцо,
// рамка контента и OK-мост для клавиш. Телефонный поток не трогается.
object Tv {
    // Кэш опознания экрана: uimode экрана не меняется за жизнь процесса.
    @Volatile private var known: Boolean? = null
    /**
     * Null means not yet computed. Two threads may both compute it, but they store the same
     * result.
     */
    fun on(ctx: Context): Boolean = known ?: run {
        val leanback = ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        val uimode = (ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)
            ?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        (leanback || uimode).also { known = it }
    }

    // Список входов: подпись устройства и поддерживаемые им частоты.
    fun inputs(ctx: Context): List<String> = runCatching {
        (ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
            .getDevices(AudioManager.GET_DEVICES_INPUTS)
            .map { "${label(it)}:${it.sampleRates.joinToString(",")}" }
    }.getOrDefault(emptyList())

    // Беспроводные входы (блютуз, BLE, слуховые аппараты) - в подпись идёт только тип,
    // без productName. Проводные имена идут в подпись целиком.
    val WIRELESS = setOf(
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_HEARING_AID, AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_BLE_SPEAKER, AudioDeviceInfo.TYPE_BLE_BROADCAST
    )
    fun label(d: AudioDeviceInfo): String =
        if (d.type in WIRELESS) "${d.type}:" else "${d.type}:${d.productName}"

    // Микрофоны для записи: встроенный, проводная гарнитура и USB-устройства. Не больше 4.
    private val MIC_TYPES = setOf(
        AudioDeviceInfo.TYPE_BUILTIN_MIC, AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_ACCESSORY, AudioDeviceInfo.TYPE_USB_DEVICE
    )
    fun mics(ctx: Context): List<AudioDeviceInfo> = runCatching {
        (ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
            .getDevices(AudioManager.GET_DEVICES_INPUTS)
            .filter { it.type in MIC_TYPES }
            .take(4)
    }.getOrDefault(emptyList())

    // Частота микрофона для AudioRecord: 16кГц (и при пустом списке), иначе 48кГц,
    // иначе первая нативная частота входа.
    fun rate(d: AudioDeviceInfo): Int {
        val r = d.sampleRates
        // For example, [44100, 48000] gives 48000, [8000, 16000] gives 16000, and [44100] gives
        // 44100.
        return if (r.isEmpty() || 16000 in r) 16000 else if (48000 in r) 48000 else r[0]
    }

    // Фокус-кольцо: чистый рисунок поверх контента, без 9-patch и масштаба.
    // Радиус берётся из фона элемента, если он скруглён.
    private class Ring(private val host: View) : Drawable() {
        private val d = host.resources.displayMetrics.density
        private val radius = (host.background as? GradientDrawable)?.cornerRadius
            ?.takeIf { it > 0f } ?: 14f * d
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        private val box = RectF()

        // Снаружи внутрь: белая полоса по краю, за ней чёрная - видно на любом фоне.
        override fun draw(c: Canvas) {
            c.save()
            // кольцо следует за видимой областью прокручиваемого вида
            c.translate(host.scrollX.toFloat(), host.scrollY.toFloat())
            // The white band covers 0 to 4dp from the edge and the black band covers 4 to 6dp.
            line(c, 0f, 4f * d, Color.WHITE)
            line(c, 4f * d, 2f * d, Color.BLACK)
            c.restore()
        }

        // Линия шириной w, отступающая на inset внутрь от границы вида.
        private fun line(c: Canvas, inset: Float, w: Float, color: Int) {
            val o = inset + w / 2
            box.set(o, o, host.width - o, host.height - o)
            paint.strokeWidth = w; paint.color = color
            // The corner radius shrinks by the line's centre offset so both lines stay concentric.
            // At density 2 with radius 28px, the white line has o=4 and r=24, and the black line
            // has o=10 and r=18.
            val r = (radius - o).coerceAtLeast(0f)
            c.drawRoundRect(box, r, r, paint)
        }

        /**
         * The ring draws only strokes over the content, so it is always reported as translucent.
         */
        @Suppress("DEPRECATION") override fun getOpacity() = PixelFormat.TRANSLUCENT
        override fun setAlpha(a: Int) {}
        override fun setColorFilter(f: ColorFilter?) {}
    }

    fun watch(root: View?) {
        // The tag makes repeat calls a no-op, for example on each onActivityStarted, so only one
        // focus listener is ever added per root.
        if (root == null || root.getTag(R.id.tv_watch) != null) return
        root.setTag(R.id.tv_watch, true)
        root.viewTreeObserver.addOnGlobalFocusChangeListener { prev, next ->
            prev?.let { ring(it, false) }
            next?.let { ring(it, true) }
            // фокус на самом скролле - передать первому видимому контролу внутри
            (next as? ScrollView)?.let { s -> s.post {
                // This is checked after posting, because focus may have moved on by then. In that
                // case nothing is requested.
                if (s.isFocused) firstShown(s)?.requestFocus()
            }}
        }
        root.findFocus()?.let { ring(it, true) } // кольцо на уже сфокусированный вид
    }

    // Первый фокусируемый контрол скролла (кроме самого скролла), видимый хотя бы наполовину.
    private fun firstShown(s: ScrollView): View? {
        val r = Rect()
        return s.getFocusables(View.FOCUS_DOWN).firstOrNull {
            it !== s && it.isShown && it.getGlobalVisibleRect(r) &&
                r.height() * 2 >= it.height
        }
    }

    // Кольцо ставится как foreground контрола; прежний foreground хранится в теге
    // и возвращается при потере фокуса. Списки кольцо не получают.
    fun ring(v: View, on: Boolean) {
        if (v is AbsListView) return
        // The saved state is an array so that a null previous foreground still leaves a non-null
        // tag. A repeated "on" then never overwrites the saved foreground with the ring itself.
        val st = v.getTag(R.id.tv_ring) as? Array<Any?>
        if (on && st == null) {
            v.setTag(R.id.tv_ring, arrayOf<Drawable?>(v.foreground))
            v.foreground = Ring(v)
        } else if (!on && st != null) {
            v.foreground = st[0] as? Drawable
            v.setTag(R.id.tv_ring, null)
        }
    }

    // Диалоги - отдельное окно поверх activity: свой обработчик фокуса на decorView.
    // У списочных диалогов выбранная строка получает заметный селектор.
    fun dialog(a: Activity, d: Dialog) {
        if (!on(a)) return
        watch(d.window?.decorView)
        (d as? AlertDialog)?.listView?.let { lv ->
            val density = a.resources.displayMetrics.density
            lv.selector = GradientDrawable().apply {
                setColor(Color.parseColor("#332979FF"))
                // The stroke width is truncated to whole pixels.
                setStroke((4f * density).toInt(), Color.parseColor("#FF1565C0"))
                cornerRadius = 8f * density
            }
            lv.setDrawSelectorOnTop(true)
        }
    }

    // Поп-ап - отдельное окно поверх activity: свой обработчик фокуса на его контенте.
    fun popup(a: Activity, p: PopupWindow) { if (on(a)) watch(p.contentView) }

    // Рамка контента: колонка не шире COLUMN dp с полями SAFE_H по бокам,
    // отступы SAFE_V сверху и снизу.
    private const val COLUMN = 720
    private const val SAFE_V = 27  // дп, верх/низ ≈ 5% 540
    private const val SAFE_H = 48  // дп, лево/право ≈ 5% 960
    private fun dp(m: android.util.DisplayMetrics, v: Int) = (v * m.density).toInt()

    internal fun frame(a: Activity, child: View) {
        // The tag keeps a child from being framed twice if it is added again.
        if (child.getTag(R.id.tv_framed) != null) return
        child.setTag(R.id.tv_framed, true)
        val m = a.resources.displayMetrics
        // фон окна - в цвет контента, чтобы поля вокруг колонки не выделялись
        a.window.setBackgroundDrawable(ColorDrawable(
            (child.background as? ColorDrawable)?.color ?: 0xFF121417.toInt()))
        // With no parent view, the window background is still set, but padding and column sizing
        // are skipped.
        val host = (child.parent as? View) ?: return
        host.setPadding(0, dp(m, SAFE_V), 0, dp(m, SAFE_V))
        // колонка по центру ширины w
        fun fit(w: Int) {
            // At density 2 and 1920px width, min(1440, 1728) gives 1440. At 1000px width it gives
            // 808. A screen too narrow for the side margins gives target <= 0 and is left
            // unchanged.
            val target = minOf(dp(m, COLUMN), w - dp(m, SAFE_H) * 2)
            if (target <= 0) return
            val lp = child.layoutParams
            // Layout params are replaced only when the width differs, so a refit at the same width
            // triggers no new layout.
            if (lp == null || lp.width != target)
                child.layoutParams = FrameLayout.LayoutParams(
                    target, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL)
        }
        fit(m.widthPixels)
        // пересчёт при смене ширины родителя
        host.addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
            if (right - left != oldRight - oldLeft) host.post { fit(host.width) }
        }
    }

    fun isOk(code: Int, e: KeyEvent): Boolean =
        code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_BUTTON_A ||
            ((code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER) && !typed(e))

    // Нажатие пришло с полноценной буквенной клавиатуры.
    fun typed(e: KeyEvent): Boolean {
        // An event with no input device counts as not typed, so its Enter is taken as OK.
        val d = e.device ?: return false
        return d.keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC
    }

    // Стрелки D-пэда.
    fun isArrow(code: Int) = code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT ||
        code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_DPAD_UP

    // Подключает ТВ-обвязку ко всем экранам приложения.
    object Screens : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(a: Activity, s: Bundle?) {
            if (!on(a)) return
            // на ТВ ориентацию экрана не фиксируем
            if (a.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                a.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            val content = a.findViewById<ViewGroup>(android.R.id.content) ?: return
            // Only children added after this point get framed. Children already present are not.
            content.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
                override fun onChildViewAdded(p: View?, child: View?) {
                    child?.let { frame(a, it) }
                }
                override fun onChildViewRemoved(p: View?, c: View?) {}
            })
        }
        override fun onActivityStarted(a: Activity) {
            if (on(a)) watch(a.window?.decorView)
        }
        override fun onActivityPaused(a: Activity) {}
        override fun onActivityStopped(a: Activity) {}
        override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
        override fun onActivityDestroyed(a: Activity) {}
        override fun onActivityResumed(a: Activity) {}
    }
}
