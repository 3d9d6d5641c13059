/*
 * Watches window changes and, after the user has moved to another input method, switches the
 * default keyboard back to the app's own IME. There are three ways back: the lock-screen path
 * (lockReturn, once prefs.lockLeft is set and the keyguard is unlocked), the offline path
 * (offlineTick, polling Link until it reports UP), and the normal path, where onAccessibilityEvent
 * records the app the other keyboard is used in and schedules check. These paths share state
 * through the Prefs fields otherImeApp, leftAt, lockLeft and offlineLeft. onAccessibilityEvent
 * tests them in that order, so the lock and offline paths take precedence. All runnables run on
 * the main looper, and the companion fields let other code ask whether the service is running and
 * request a switch through it.
 */
package ai.zendanex.app

import android.accessibilityservice.AccessibilityService
import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityWindowInfo
import org.json.JSONArray
import org.json.JSONObject

// Accessibility service that switches back to our own IME once the user has left the app or closed
// the keyboard they switched away to, after unlocking, or once the link comes back up after going offline.
class ReturnService : AccessibilityService() {

    private val prefs by lazy { Prefs(this) }
    private val keyguard: KeyguardManager by lazy { getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager }
    private val power: PowerManager by lazy { getSystemService(Context.POWER_SERVICE) as PowerManager }
    private val main = Handler(Looper.getMainLooper())

    private val ours: ComponentName by lazy { ComponentName(this, VoiceIme::class.java) }

    private val voiceInput: ComponentName by lazy { ComponentName(this, VoiceInputIme::class.java) }

    // In "app" mode we wait for the remembered app to be left; otherwise for the keyboard to close.
    private val byApp: Boolean get() = prefs.returnMode == "app"

    /**
     * Runs after a delay set in onAccessibilityEvent; a null otherImeApp means nothing is being
     * tracked. Example: in app mode with other = "a.b", if the active window now belongs to the
     * launcher, isApp is true and the switch happens; if it belongs to a non-launchable system
     * overlay, the return is held instead.
     */
    private val check = Runnable {
        val other = prefs.otherImeApp ?: return@Runnable

        // Our keyboard is already back.
        if (isOurs(currentIme())) {
            prefs.otherImeApp = null
            return@Runnable
        }
        // While the voice input IME is current, nothing changes and otherImeApp is kept, so a
        // later check can still return.
        if (currentIme() == voiceInput) return@Runnable

        // An empty name means the app wasn't known: then only a closed keyboard counts.
        val nowApp = if (other.isEmpty() || !byApp) null else activeApp()
        val back = if (other.isEmpty() || !byApp) {
            !imeVisible()
        } else {
            nowApp != null && nowApp != other && isApp(nowApp)
        }
        if (back) {
            prefs.otherImeApp = null
            val ok = switchBack()
            note("return_done", JSONObject()
                .put("ok", ok).put("mode", prefs.returnMode)
                .put("by", if (nowApp != null) "app" else "closed")
                .put("app_known", other.isNotEmpty()))
        } else if (!holdNoted && other.isNotEmpty() && byApp && (nowApp == null || (nowApp != other && !isApp(nowApp)))) {
            holdNoted = true
            note("return_hold", JSONObject()
                .put("now_known", nowApp != null).put("visible", imeVisible()))
        }
    }

    private var holdNoted = false

    // Once the screen is unlocked after leaving on the lock screen, go back to our keyboard.
    private val lockReturn = Runnable {
        // If the keyguard state can't be read, it is treated as locked, so nothing is switched.
        if (prefs.lockLeft && !(runCatching { keyguard.isKeyguardLocked }.getOrDefault(true))) {
            prefs.lockLeft = false; prefs.otherImeApp = null; prefs.leftAt = 0L
            // Still offline: leave the return to the offline ticker.
            if (prefs.offlineLeft != 0L && Link.state != Link.State.UP) {
                main.postDelayed(offlineTick, CLOSE_WAIT_MS)
                return@Runnable
            }
            // Passing true lets the lock return happen even when returnMode is "off".
            if (!isOurs(currentIme())) switchBack(true)
        }
    }

    // Polls the link while we were left for being offline, faster during the first minutes,
    // and switches back once it is up and the user isn't typing.
    private val offlineTick = object : Runnable {
        override fun run() {
            // Drops any pending post first, so a direct call from linkChanged or an event never
            // leaves two ticks queued.
            main.removeCallbacks(this)
            if (prefs.offlineLeft == 0L || isOurs(currentIme())) return
            // While a keyboard is showing, the tick stops without reposting. Setting typing makes
            // the next tick, restarted by a window change event, ask the link right away. The same
            // restart applies when the screen is off.
            if (imeVisible()) { typing = true; return }
            if (!power.isInteractive) return
            if (Link.state == Link.State.UP) {
                switchBack(true)
                offlineDone()
                return
            }
            val now = SystemClock.elapsedRealtime()
            // Example: left 60 s ago, so 60000 < 120000 and the link is asked every 5 s; left 3
            // min ago, every 30 s.
            val every = if (System.currentTimeMillis() - prefs.offlineLeft < OFFLINE_FAST_MS) OFFLINE_POLL_MS
                        else OFFLINE_SLOW_MS
            // Ask right away after the keyboard was seen, otherwise no more often than every interval.
            if (typing || now - askedAt >= every) {
                typing = false
                askedAt = now
                Link.check(prefs, true)
            }
            // Example: asked 4.5 s ago with every = 5000, the delay is 500, raised to the 1000 ms
            // floor; asked just now, the delay is the full 5000.
            main.postDelayed(this, maxOf(1000L, askedAt + every - now))
        }
    }
    private var askedAt = 0L
    private var typing = false

    /**
     * Registered with Link in onServiceConnected and removed in onUnbind and onDestroy.
     */
    private val linkChanged: () -> Unit = {
        if (prefs.offlineLeft != 0L && Link.state == Link.State.UP) offlineTick.run()
    }

    /**
     * Clears all return state so no other path acts on it. maxOf keeps the logged wait at zero or
     * more if the wall clock moved back.
     */
    private fun offlineDone() {
        main.removeCallbacks(offlineTick)
        val since = prefs.offlineLeft
        prefs.offlineLeft = 0L; prefs.otherImeApp = null; prefs.leftAt = 0L
        DevMode.event(this, null, "offline_return", JSONObject()
            .put("wait_s", maxOf(0L, System.currentTimeMillis() - since) / 1000))
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        running = true
        self = this
        note("return_service", JSONObject().put("state", "on"))
        ReturnHint.connected(this)
        Link.listen(linkChanged)
        // Handles an unlock that happened while the service wasn't connected.
        lockReturn.run()
        if (prefs.offlineLeft != 0L) main.postDelayed(offlineTick, CLOSE_WAIT_MS)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (event.eventType != AccessibilityEvent.TYPE_WINDOWS_CHANGED) return
        if (prefs.lockLeft) {
            lockReturn.run()
            main.removeCallbacks(lockReturn)
            // lockReturn doesn't repost itself, so each window change while still locked gives one
            // retry a second later.
            if (prefs.lockLeft) main.postDelayed(lockReturn, 1000L)
            return
        }
        if (prefs.offlineLeft != 0L) {
            main.removeCallbacks(offlineTick)
            main.postDelayed(offlineTick, CLOSE_WAIT_MS)
            return
        }
        // Switching only happens on Android R and later, and not in "off" mode, so tracking state
        // is cleared instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || prefs.returnMode == "off") {
            if (prefs.otherImeApp != null) prefs.otherImeApp = null
            if (prefs.leftAt != 0L) prefs.leftAt = 0L
            return
        }
        val imeUp = imeVisible()
        // return_wait is logged at most once per leftAt value, and only when the user left 2 to 60
        // seconds ago.
        if (prefs.otherImeApp == null && prefs.leftAt != 0L && waitNoted != prefs.leftAt) {
            val dt = System.currentTimeMillis() - prefs.leftAt
            if (dt in 2000..60_000) {
                waitNoted = prefs.leftAt
                note("return_wait", JSONObject()
                    .put("left_ms", System.currentTimeMillis() - prefs.leftAt)
                    .put("visible", imeUp).put("ours", isOurs(currentIme()))
                    .put("types", runCatching { windows.map { it.type }.distinct() }.getOrDefault(emptyList<Int>())
                        .let { JSONArray(it) }))
            }
        }
        // Our keyboard is showing again, so any pending check is cancelled and tracking ends.
        if (imeUp && isOurs(currentIme())) {
            skipNoted = false
            main.removeCallbacks(check)
            if (prefs.otherImeApp != null) prefs.otherImeApp = null
            return
        }
        val other = prefs.otherImeApp
        // Another keyboard is showing: only track it if we left recently.
        if (other == null && imeUp) {
            val age = System.currentTimeMillis() - prefs.leftAt
            // A leftAt of 0 gives a huge age and is reported as "not_ours"; a negative age, from a
            // wall clock set back, also counts as out of range.
            if (age !in 0..LEFT_MS) {
                if (!skipNoted) {
                    skipNoted = true
                    note("return_skip", JSONObject()
                        .put("why", if (prefs.leftAt == 0L) "not_ours" else "old")
                        .put("mode", prefs.returnMode))
                }
                return
            }
            val after = System.currentTimeMillis() - prefs.leftAt
            // leftAt is consumed here so the same departure can't start tracking twice.
            prefs.leftAt = 0L
            holdNoted = false
            note("return_seen", JSONObject()
                .put("mode", prefs.returnMode).put("left_ms", after))
        }
        // Remember the app the other keyboard is used in; an empty name means "unknown".
        if (other == null || (other.isEmpty() && imeUp)) {
            if (imeUp) {
                val whom = if (byApp) activeApp() else ""
                if (whom != null || other == null) {
                    prefs.otherImeApp = whom ?: ""
                }
            }
            // On the first sighting no check is scheduled; the next window change schedules it.
            if (other == null) return
        }
        main.removeCallbacks(check)
        // A known app name allows a short 500 ms delay; otherwise the longer wait lets the
        // keyboard finish closing.
        val quick = byApp && !prefs.otherImeApp.isNullOrEmpty()
        main.postDelayed(check, if (quick) 500L else CLOSE_WAIT_MS)
    }

    /**
     * Cancels every pending runnable and clears the static handle, so switchTo returns false from
     * now on.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        running = false
        self = null
        note("return_service", JSONObject().put("state", "unbind"))
        main.removeCallbacks(check)
        main.removeCallbacks(lockReturn)
        main.removeCallbacks(offlineTick)
        Link.unlisten(linkChanged)
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        // Logs destroy only when unbind didn't already mark the service as stopped.
        if (running) note("return_service", JSONObject().put("state", "destroy"))
        running = false
        self = null
        main.removeCallbacks(offlineTick)
        Link.unlisten(linkChanged)
        super.onDestroy()
    }

    private var skipNoted = false
    private var waitNoted = 0L

    // Whether any input method window is on screen right now.
    private fun imeVisible(): Boolean =
        runCatching { windows.any { w -> w.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD } }
            .getOrDefault(false)

    // Package of the active (or else focused) application window.
    private fun activeApp(): String? = runCatching {
        // The active application window is preferred; the focused one is the fallback.
        val apps = windows.filter { it.type == AccessibilityWindowInfo.TYPE_APPLICATION }
        val top = apps.firstOrNull { it.isActive } ?: apps.firstOrNull { it.isFocused }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            top?.getRoot(0)?.packageName?.toString() else top?.root?.packageName?.toString()
    }.getOrNull()

    // A launchable app or the home screen, as opposed to system overlays.
    private fun isApp(pkg: String): Boolean = runCatching {
        // If the package manager lookup fails, the package counts as an app, so check treats
        // leaving to it as a return.
        packageManager.getLaunchIntentForPackage(pkg) != null ||
            packageManager.resolveActivity(Intent("android.intent.action.MAIN")
                .addCategory("android.intent.category.HOME"), 0)?.activityInfo?.packageName == pkg
    }.getOrDefault(true)

    /**
     * Null when the setting is absent or can't be parsed, which isOurs treats as not ours.
     */
    private fun currentIme(): ComponentName? =
        Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
            ?.let(ComponentName::unflattenFromString)

    private fun isOurs(c: ComponentName?): Boolean = c == ours

    /**
     * softKeyboardController switching needs Android R. Without always, "off" mode blocks the
     * switch; a failing call reports false.
     */
    private fun switchBack(always: Boolean = false): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || (prefs.returnMode == "off" && !always)) return false
        return runCatching { softKeyboardController.switchToInputMethod(ours.flattenToShortString()) }.getOrDefault(false)
    }

    /**
     * Logging errors are swallowed so they can't break event handling.
     */
    private fun note(kind: String, data: JSONObject) = runCatching { DevMode.event(this, null, kind, data) }

    override fun onInterrupt() {}

    companion object {
        /**
         * Delay before a close check or offline tick, giving window changes time to settle.
         */
        private const val CLOSE_WAIT_MS = 700L
        /**
         * How long after leaving our keyboard another keyboard's appearance is still tracked.
         */
        private const val LEFT_MS = 60_000L
        /**
         * For the first two minutes offline the link is polled every 5 s, then every 30 s.
         */
        private const val OFFLINE_FAST_MS = 120_000L
        private const val OFFLINE_POLL_MS = 5_000L
        private const val OFFLINE_SLOW_MS = 30_000L

        @Volatile private var running = false

        @Volatile private var self: ReturnService? = null

        /**
         * True only between connection and unbind or destroy, on Android R and later.
         */
        fun canReturn(): Boolean = running && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

        /**
         * Goes through the connected instance; returns false before Android R, when no instance is
         * connected, or if the switch call fails.
         */
        fun switchTo(id: String): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
            val s = self ?: return false
            return runCatching { s.softKeyboardController.switchToInputMethod(id) }.getOrDefault(false)
        }
    }
}
