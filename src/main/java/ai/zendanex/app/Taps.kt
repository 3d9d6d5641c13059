/*
 * Records a per-screen trace of touches, Back presses and named dialog or popup marks, but only
 * while dev mode is active and consent is given, and sends it as a "ui" event when the screen
 * pauses. Screens is the lifecycle callback: it wraps each activity window's callback in Watch at
 * creation, opens a Session on resume and ends it on pause. Watch forwards every touch and Back
 * release to whichever session is current at that moment. A Session classifies each gesture on UP
 * by hit-testing the view tree at the down point. dialog and popup hook windows that the
 * activity's own callback never sees.
 */
package ai.zendanex.app

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.Window
import android.widget.AbsListView
import android.widget.PopupWindow
import java.util.WeakHashMap
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Name tags for views. `tap` marks buttons that get pressed,
 * `area` marks text and space that is only read.
 */

fun <T : View> T.tap(name: String): T = apply { setTag(R.id.tap_name, name) }
/**
 * Both return the same view, so tags chain inside builder calls.
 */
fun <T : View> T.area(name: String): T = apply { setTag(R.id.tap_area, name) }

/** [tap] for a call that names the view as an argument, e.g. inside `apply`; returns [view]. */
@JvmName("tapView") fun <T : View> tap(view: T, name: String): T = view.tap(name)
/** [area] for a call that names the view as an argument; returns [view]. */
@JvmName("areaView") fun <T : View> area(view: T, name: String): T = view.area(name)

/** UI-телеметрия для dev-режима: журнал нажатий по экранам, отправляется событием "ui". */
object Taps {

    /**
     * Caps the entries kept per session; once reached, add only increments dropped, so the sent
     * trace still tells how many were lost.
     */
    private const val MAX = 400
    /**
     * Radius within which a miss is credited to a nearby button; nearest converts it to pixels
     * with the display density.
     */
    private const val NEAR_DP = 32

    private val SCREENS = mapOf(
        "MenuActivity" to "menu",
        "TranslatorActivity" to "dialog",
        "ShareActivity" to "text",
        "SettingsActivity" to "settings",
        "WordsActivity" to "words",
        "HelpActivity" to "help",
        "NewsActivity" to "news",
        "TrashActivity" to "trash",
        "UpdateActivity" to "update",
        "SituationActivity" to "situation",
        "RecognizeActivity" to "recognize",
        "LiveActivity" to "live",
        "SummaryActivity" to "summary",
    )

    /**
     * Activities not in SCREENS fall back to the lowercased class name, so FooActivity becomes
     * "fooactivity".
     */
    fun screenOf(a: Activity) = SCREENS[a.javaClass.simpleName]
        ?: a.javaClass.simpleName.lowercase()

    /** Кнопка — вид с tap_name или кликабельный вид вне зоны tap_area. */
    fun isButton(v: View) =
        v.getTag(R.id.tap_name) != null ||
                ((v.isClickable || v.isLongClickable) && v.getTag(R.id.tap_area) == null)

    fun nameOf(v: View): String = (v.getTag(R.id.tap_name) as? String)
        ?: ("?" + v.javaClass.simpleName
                + (if (v.id != View.NO_ID) runCatching { "@" + v.resources.getResourceEntryName(v.id) }.getOrDefault("") else ""))

    /** Стартует сессию, только если dev-режим активен и дано согласие. */
    fun start(ctx: Context, screen: String): Session? {
        val p = Prefs(ctx)
        if (!DevMode.active(p) || !p.tapsConsent) return null
        // The current devGen is captured here so that end can drop the trace if the dev-mode
        // generation changes meanwhile.
        return Session(ctx.applicationContext, screen, p.devGen)
    }

    /** Диалог открыт: отмечаем его, именуем кнопки и вешаем Watch на окно диалога,
     *  иначе касания внутри диалога не попадают в сессию. */
    fun dialog(a: Activity, d: Dialog, name: String) = runCatching<Unit> {
        Tv.dialog(a, d)
        // Kind "o" marks the open; if recording is off for the activity, there is no session and
        // this is a no-op.
        Screens.session(a)?.mark(name, "o")
        if (d is AlertDialog) {
            listOf(
                d.getButton(AlertDialog.BUTTON_POSITIVE) to "yes",
                d.getButton(AlertDialog.BUTTON_NEGATIVE) to "no",
                d.getButton(AlertDialog.BUTTON_NEUTRAL) to "other",
            ).forEach { (b, k) -> b?.let { tap(it, "$name.$k") } }
            d.listView?.let { tap(it, "$name.list") }
        }
        d.window?.let {
            // The Watch check prevents double wrapping when the same dialog is passed again, which
            // would record each touch twice; the session lambda is evaluated per event, so touches
            // after a pause go nowhere.
            if (it.callback !is Watch) it.callback = Watch(it.callback,
                { it.peekDecorView() }, { Screens.session(a) })
            // Диалог живёт собственным окном, поэтому Audit следит за ним отдельно.
            Audit.watch("${screenOf(a)}:$name", it)
        }
    }

    /** Перехватчик попапа только читает касания и всегда возвращает false. */
    fun popup(a: Activity, p: PopupWindow, name: String) {
        Tv.popup(a, p)
        Screens.session(a)?.mark(name, "o")
        // Touches are reported against the popup's root view, so hit-testing covers the popup
        // content rather than the activity.
        p.setTouchInterceptor { v, e ->
            runCatching { Screens.session(a)?.touch(v.rootView, e) }
            false
        }
    }

    /** Сессия на каждую Activity: создаётся в onResume, завершается в onPause. */
    object Screens : Application.ActivityLifecycleCallbacks {
        /**
         * Weak keys let a finished activity be collected; a null value means the activity is
         * resumed but not recording.
         */
        private val sessions = WeakHashMap<Activity, Session?>()
        fun session(a: Activity): Session? = sessions[a]

        override fun onActivityCreated(a: Activity, s: Bundle?) {
            val w = a.window ?: return
            // The lambda reads sessions at dispatch time, so one wrapper keeps working across
            // every resume and pause.
            if (w.callback !is Watch) w.callback = Watch(w.callback,
                { w.peekDecorView() }, { sessions[a] })
        }
        override fun onActivityResumed(a: Activity) {
            // Each resume replaces the session, so consent or dev-mode changes take effect at the
            // next resume.
            sessions[a] = start(a, screenOf(a))      // null, если dev-режим выключен или нет согласия
            Audit.watch(screenOf(a), a.window)
        }
        /**
         * Because the session ends at pause, a screen that pauses and resumes sends separate
         * events.
         */
        override fun onActivityPaused(a: Activity) { sessions.remove(a)?.end() }
        override fun onActivityStarted(a: Activity) {}
        override fun onActivityStopped(a: Activity) {}
        override fun onActivityDestroyed(a: Activity) {}
        override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
    }

    class Session(private val ctx: Context, val screen: String, private val gen: Int) {
        private val t0 = SystemClock.uptimeMillis()
        private val taps = JSONArray()
        private var downAt = 0L
        private var downX = 0f
        private var downY = 0f
        private var downTarget: View? = null
        private var moved = false
        private var multi = false              // второй палец: жест уже не тап
        private var dropped = 0
        private var winW = 0
        private var winH = 0
        /**
         * Slop in pixels; moving farther than this from the down point turns the gesture into a
         * swipe.
         */
        private val slop = ViewConfiguration.get(ctx).scaledTouchSlop
        private val density = ctx.resources.displayMetrics.density
        private val rect = Rect()

        fun touch(root: View, e: MotionEvent) {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.x; downY = e.y; downAt = e.eventTime; moved = false; multi = false
                    // The target is fixed at DOWN, and up classifies it even if the finger is
                    // lifted elsewhere.
                    downTarget = interactive(root, e.x.toInt(), e.y.toInt())
                    // Запоминаем наибольший размер окна за сессию.
                    (root.width * root.height > winW * winH).let { if (it) { winW = root.width; winH = root.height } }
                }
                // Once set, moved stays true until the next DOWN; with a slop of 24 px, a move of
                // (20, 20) gives 28.3 and counts as movement.
                MotionEvent.ACTION_MOVE -> if (!moved && Math.hypot((e.x - downX).toDouble(), (e.y - downY).toDouble()) > slop) moved = true
                // Second pointer down: the gesture is marked once, and the following UP is not
                // recorded, so a pinch does not turn into a fake tap.
                MotionEvent.ACTION_POINTER_DOWN -> if (!multi) { multi = true; add(JSONArray().put(now()).put(downTarget?.let { nameOf(it) } ?: "-").put("p")) }
                // multi is cleared only by the next DOWN, so no UP of a multi-finger gesture is
                // recorded.
                MotionEvent.ACTION_UP -> if (!multi) up(root, e)
            }
        }

        private fun up(root: View, e: MotionEvent) {
            val tgt = downTarget
            val dt = e.eventTime - downAt
            if (tgt != null) {
                // x — выключен, s — свайп, l — долгое нажатие, t — тап.
                val res = when { !tgt.isEnabled -> "x"; moved -> "s"; dt >= ViewConfiguration.getLongPressTimeout() -> "l"; else -> "t" }
                var nm = nameOf(tgt)
                if (tgt is AbsListView) {
                    val loc = IntArray(2); tgt.getLocationInWindow(loc)
                    // pointToPosition wants list-relative coordinates. A down at (100, 500) on a
                    // list placed at (0, 300) probes (100, 200); row 3 yields "name#3", and a
                    // negative result adds nothing.
                    val pos = tgt.pointToPosition(downX.toInt() - loc[0], downY.toInt() - loc[1])
                    if (pos >= 0) nm += "#$pos"
                }
                add(JSONArray().put(now()).put(nm).put(res))
            } else if (!moved) {
                val x = downX.toInt(); val y = downY.toInt()
                val near = nearest(root, x, y)
                // A miss entry is [ms, place, "d", nearest name or null, distance in dp or null, x
                // dp, y dp].
                add(JSONArray().put(now()).put(placeOf(root, x, y)).put("d")
                    .put(near?.first?.let { nameOf(it) } ?: JSONObject.NULL)
                    .put(near?.second ?: JSONObject.NULL)
                    .put((x / density).toInt()).put((y / density).toInt()))
            }
        }

        fun back() { add(JSONArray().put(now()).put("back").put("b")) }

        /** Именованное событие в трассе, тот же формат, что у тапа. */
        fun mark(name: String, kind: String) { add(JSONArray().put(now()).put(name).put(kind)) }

        private fun now() = SystemClock.uptimeMillis() - t0

        /**
         * Entries past MAX are counted, not stored.
         */
        private fun add(a: JSONArray) { if (taps.length() < MAX) taps.put(a) else dropped++ }

        /** Отправляет трассу событием "ui", если поколение dev-режима то же и согласие не отозвано. */
        fun end(extra: JSONObject = JSONObject()) {
            val ms = now()
            // A 1.5 s visit with no entries sends nothing; a 3 s one is still sent, with an empty
            // trace.
            if (taps.length() == 0 && ms < 2_000) return          // пустая быстрая — не событие
            // Prefs is read afresh, so consent withdrawn or a new dev-mode generation since start
            // discards the trace.
            if (Prefs(ctx).devGen != gen || !Prefs(ctx).tapsConsent) return
            // The extra object passed in is filled in and sent. win_dp is the largest window seen:
            // 1080x2340 px at density 2.75 gives "392x850".
            extra.put("screen", screen).put("ms", ms).put("taps", taps).put("dropped", dropped)
                .put("win_dp", "${(winW / density).toInt()}x${(winH / density).toInt()}")
                .put("orient", if (ctx.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "land" else "port")
                .put("font_scale", ctx.resources.configuration.fontScale)
            // Sending runs off the calling thread, and any failure is swallowed.
            thread(name = "taps") { runCatching { DevMode.event(ctx, null, "ui", extra) } }
        }

        // ---- hit-чтения ----

        /** Самый верхний кликабельный вид под точкой. */
        private fun interactive(v: View, x: Int, y: Int): View? {
            // A view that is hidden, clipped out or not under the point rejects its whole subtree;
            // rect is shared scratch space.
            if (!v.isShown || !v.getGlobalVisibleRect(rect) || !rect.contains(x, y)) return null
            if (v is Prompter.Bar && v.passes(x, y)) return null   // бар пропускает тап сквозь себя
            if (v is ViewGroup) {
                // Children are tried last to first, so the topmost drawn child wins, and a
                // clickable child beats its clickable parent.
                for (i in v.childCount - 1 downTo 0) interactive(v.getChildAt(i), x, y)?.let { return it }
            }
            if (isButton(v)) return v
            return null
        }

        private fun placeOf(root: View, x: Int, y: Int): String {
            // A point outside the root yields "outside"; otherwise the nearest tap_area tag up the
            // parent chain names the place, else "?" plus the deepest view's class.
            val v = deepest(root, x, y) ?: return "outside"
            val name = v.javaClass.simpleName
            var cur: View? = v
            while (cur != null) {
                (cur.getTag(R.id.tap_area) as? String)?.let { return it }   // именованная зона
                cur = cur.parent as? View
            }
            return "?$name"
        }

        private fun deepest(v: View, x: Int, y: Int): View? {
            if (!v.isShown || !v.getGlobalVisibleRect(rect) || !rect.contains(x, y)) return null
            // Same top-down traversal as interactive, but any visible view qualifies.
            if (v is ViewGroup) for (i in v.childCount - 1 downTo 0) deepest(v.getChildAt(i), x, y)?.let { return it }
            return v
        }

        private fun nearest(root: View, x: Int, y: Int): Pair<View, Int>? {
            var best: View? = null
            var bestD = NEAR_DP * density   // дальше — промах, а не ближайшая кнопка
            fun walk(v: View) {
                if (!v.isShown) return
                if (isButton(v) && v.getGlobalVisibleRect(rect)) {
                    // Distance from the point to the rectangle, which is zero inside. For rect x
                    // 100..200, y 50..80 and point (220, 60): dx = 20 and dy = 0, giving 20 px.
                    val d = Math.hypot(
                        (maxOf(rect.left - x, 0, x - rect.right)).toDouble(),
                        (maxOf(rect.top - y, 0, y - rect.bottom)).toDouble()).toFloat()
                    // Using <= lets a later view in pre-order win a tie, unlike the topmost-first
                    // hit-tests.
                    if (d <= bestD) { bestD = d; best = v }
                }
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            walk(root)
            // The distance is returned in dp, truncated.
            return best?.let { it to (bestD / density).toInt() }
        }
    }

    /** Обёртка над Window.Callback: передаёт касания и Back в сессию под try/catch,
     *  исходный коллбэк вызывается всегда. */
    class Watch(private val base: Window.Callback,
                private val root: () -> View?,
                private val session: () -> Session?) : Window.Callback by base {
        override fun dispatchTouchEvent(e: MotionEvent): Boolean {
            // The session sees the event before the views handle it, and its exceptions are
            // swallowed, so dispatch always reaches base.
            runCatching { session()?.let { s -> root()?.let { r -> s.touch(r, e) } } }
            return base.dispatchTouchEvent(e)
        }
        override fun dispatchKeyEvent(e: KeyEvent): Boolean {
            // Only an uncanceled release counts, giving one entry per Back press.
            if (e.keyCode == android.view.KeyEvent.KEYCODE_BACK
                && e.action == KeyEvent.ACTION_UP && !e.isCanceled)
                runCatching { session()?.back() }
            return base.dispatchKeyEvent(e)
        }
    }
}
