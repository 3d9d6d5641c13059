/*
 * Exercises QsTile, ReturnService and VoiceIme as the system calls them, treating the
 * default_input_method secure setting as the record of which keyboard is current. Three shadows
 * fill in device behaviour: switching keyboards writes that setting, the API 33 getRoot overload
 * returns the root set on a window, and collapsing the panel sends the tile's PendingIntent.
 * tile(), connect() and ime() push their teardown onto ends, which tearDown runs newest first; a
 * test can end the newest one early with ends.removeLast()(). windows() gives the service a window
 * list and one windows-changed event.
 */
package ai.zendanex.app

import android.accessibilityservice.AccessibilityService.SoftKeyboardController
import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import android.provider.Settings
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.view.inputmethod.InputMethodSubtype.InputMethodSubtypeBuilder
import android.view.View
import android.widget.EditText
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAccessibilityWindowInfo
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSoftKeyboardController
import org.robolectric.shadows.ShadowTileService
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/** Device stand-in: the system switches the keyboard an accessibility service asks for. */
@Implements(SoftKeyboardController::class)
class ShadowKbSwitch : ShadowSoftKeyboardController() {
    /**
     * current() reads this same setting back, so assertions see the switch at once.
     */
    @Implementation(minSdk = 30) protected fun switchToInputMethod(id: String) =
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, "default_input_method", id)
}

/** Device stand-in: a window's root as the system gives it since API 33. */
@Implements(AccessibilityWindowInfo::class)
class ShadowWin : ShadowAccessibilityWindowInfo() {
    /**
     * Delegates to the no-argument getRoot, so roots given through setRoot are returned.
     */
    @Implementation(minSdk = 33) protected fun getRoot(prefetch: Int): AccessibilityNodeInfo? = getRoot()
}

/** Device stand-in: the quick settings panel starts what a tile asks for. */
@Implements(TileService::class)
class ShadowQs : ShadowTileService() {
    /**
     * Sending the intent at once lets started() pick up what the tile asked for.
     */
    @Implementation(minSdk = 34) protected fun startActivityAndCollapse(pi: PendingIntent) = pi.send()
}

/** Issue 12: the quick settings tile and the return service, driven as the system drives them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowKbSwitch::class, ShadowWin::class, ShadowQs::class, ShadowMic::class])
class TileReturnTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    private val ours = "ai.zendanex.app/.VoiceIme"
    private val other = "com.other/.Kb"
    private val ends = ArrayList<() -> Unit>()
    private lateinit var server: StubServer
    private lateinit var svc: ReturnService

    @Before fun setUp() {
        server = startServer()
        // Waits out the check itself too: with the state already UP from an earlier test, a check
        // still in flight would swallow the next one that a test asks for.
        Link.check(prefs, true); until(5) { Link.state == Link.State.UP && !ReflectionHelpers.getStaticField<AtomicBoolean>(Link::class.java, "checking").get() }
        // Two keyboards are enabled, the voice keyboard and another one, and the voice keyboard
        // starts as current.
        imes(kb(app.packageName, VoiceIme::class.java.name), kb("com.other", "com.other.Kb"))
        use(ours)
        // Both packages resolve to a launcher activity, so either can appear as the app window in
        // windows().
        for (p in listOf("com.home", "com.notes")) shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(p),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = p; name = "$p.A" } })
    }

    @After fun tearDown() { while (ends.isNotEmpty()) ends.removeLast()(); server.stop() }

    @Test fun tileTapSwitchesToVoiceKeyboardAndBack() {
        connect(); use(other)
        val t = tile()
        assertEquals(Tile.STATE_INACTIVE, t.qsTile.state)
        t.onClick()
        // A tap while another keyboard is current switches to the voice keyboard and remembers the
        // other one for the way back.
        assertEquals(ours, current()); assertEquals(Tile.STATE_ACTIVE, t.qsTile.state); assertEquals(other, prefs.otherImeId)
        t.onClick()
        assertEquals(other, current()); assertEquals(Tile.STATE_INACTIVE, t.qsTile.state)
    }

    @Test fun leavingTheAppSwitchesBack() {
        prefs.returnMode = "app"; connect(); leave()
        // In app mode, moving from the app where the keyboard was left to another app without the
        // keyboard brings back the voice keyboard.
        windows("com.notes", true)
        windows("com.home", false)
        assertEquals(ours, current())
    }

    @Test fun tileFollowsTheKeyboardAndFallsBack() {
        val t = tile()
        use(other); idle()
        assertEquals(Tile.STATE_INACTIVE, t.qsTile.state)
        use(ours); idle()
        assertEquals(Tile.STATE_ACTIVE, t.qsTile.state)
        t.onTileRemoved(); assertFalse(prefs.qsTile)
        t.onStartListening(); assertTrue(prefs.qsTile)
        // No service: the picker, which finishes once it closed; a voice-only keyboard is not remembered.
        imes(kb(app.packageName, VoiceIme::class.java.name), kb("com.v", "com.v.V", "voice"))
        // A keyboard whose only subtype has mode voice is not stored as the one to return to.
        use("com.v/.V"); t.onClick()
        assertEquals(ImePickActivity::class.java.name, started())
        assertEquals("", prefs.otherImeId)
        val pick = Robolectric.buildActivity(ImePickActivity::class.java).setup()
        pick.windowFocusChanged(true); idle()
        // Focus is gained, lost and regained, and the picker finishes when focus returns.
        pick.windowFocusChanged(false); pick.windowFocusChanged(true)
        assertTrue(pick.get().isFinishing)
        imes(kb("com.other", "com.other.Kb"))
        // Once the voice keyboard is no longer enabled, the tap leads to settings instead.
        t.onClick()
        assertEquals(SettingsActivity::class.java.name, started())
    }

    @Test fun tileRefusesWhileRecordingAndUnlocksFirst() {
        connect()
        val t = tile()
        key(ime(), R.id.btn_voice).performClick()
        assertTrue(VoiceIme.working())
        t.onClick()
        assertEquals(ours, current())
        // While the keyboard is recording, the tile leaves the keyboard as it is and shows the
        // qs_busy dialog.
        assertEquals(app.getString(R.string.qs_busy), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // Destroys the keyboard built last, after which the tile's tap below is no longer refused.
        ends.removeLast()()
        use(other); prefs.otherImeId = "com.first/.Kb"
        shadowOf(t).setLocked(true)
        t.onClick()
        // On a locked device the tap unlocks first and switches, and it leaves the remembered
        // keyboard at com.first rather than the one in use.
        assertFalse(t.isLocked); assertEquals(ours, current()); assertEquals("com.first/.Kb", prefs.otherImeId)
    }

    @Test fun returnModes() {
        // Help is on, so the service's events reach the server, where the end of the test looks
        // for them.
        prefs.helpDev = true
        prefs.returnMode = "close"; connect(); leave()
        windows("com.notes", true)
        windows("com.home", true)
        // In close mode, a different app with the keyboard up keeps the other keyboard. The voice
        // keyboard returns only when the keyboard window disappears.
        assertEquals(other, current())
        windows("com.notes", false)
        assertEquals(ours, current())
        prefs.returnMode = "app"; leave()
        windows("com.notes", true)
        windows("com.android.systemui", false)
        windows("com.notes", false)
        // In app mode a system UI window does not count as leaving, and the same app losing its
        // keyboard does not switch back either.
        assertEquals(other, current())
        prefs.returnMode = "off"
        windows("com.home", false)
        // In off mode, the home app coming up does not switch back.
        assertEquals(other, current())
        until(5) { server.events.map { it.getString("event") }.containsAll(listOf("return_service", "return_seen", "return_done", "return_hold")) }
    }

    @Test fun returnsAfterUnlockingEvenWhenOff() {
        prefs.returnMode = "off"; prefs.otherImeId = other; connect()
        val kg = shadowOf(app.getSystemService(KeyguardManager::class.java))
        kg.setKeyguardLocked(true)
        ime(); use(other)
        // Switching away while locked is recorded in lockLeft, and the window change during the
        // lock switches nothing.
        assertTrue(prefs.lockLeft)
        windows(null, true)
        assertEquals(other, current())
        kg.setKeyguardLocked(false)
        idle(1000)
        // A second after unlocking, the voice keyboard returns even though return mode is off, and
        // the flag is cleared.
        assertEquals(ours, current()); assertFalse(prefs.lockLeft)
    }

    @Test fun returnsOnceTheLinkIsBack() {
        server.fail("/health", 503); server.fail("/health", 503)
        Link.check(prefs, true); until(5) { Link.down }
        connect(); leave()
        // Two refused health checks bring Link down, and leaving while it is down records a
        // nonzero offlineLeft.
        assertTrue(prefs.offlineLeft != 0L)
        windows("com.notes", false)
        idle(5000)
        until(5) { server.requests.count { it.code == 503 } == 2 }
        assertEquals(other, current())
        // While checks are refused the other keyboard stays. Idling in one-second steps lets a
        // check succeed, after which the voice keyboard returns and offlineLeft is reset.
        until(5) { idle(1000); current() == ours }
        assertEquals(0L, prefs.offlineLeft)
    }

    @Test fun hintAfterGraceOncePerConnectionAtMostDaily() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "ai.zendanex.app/.ReturnService")
        val ime = ime()
        val nm = app.getSystemService(NotificationManager::class.java)
        // Each probe clears notifications and finishes the input view, then looks for notification
        // 5, the return hint.
        fun hint(): Boolean { nm.cancelAll(); ime.onFinishInputView(false); return shadowOf(nm).getNotification(5) != null }
        assertFalse(hint())
        // The hint appears only after ten seconds have passed since the keyboard started.
        idle(10_000)
        assertTrue(hint())
        val tap = shadowOf(shadowOf(nm).getNotification(5).contentIntent).savedIntent
        assertEquals(SettingsActivity::class.java.name, tap.component!!.className)
        assertTrue(tap.getBooleanExtra(ReturnHint.EXTRA_FIX, false))
        connect()
        // Connecting the service withdraws the hint, and after it disconnects the hint is not
        // shown again for that connection.
        assertEquals(null, shadowOf(nm).getNotification(5))
        ends.removeLast()()
        assertFalse(hint())
        // Moving the last notice 25 hours back puts it beyond a day, so one more hint shows and
        // the probe right after it shows none.
        prefs.retHintNotifiedAt -= 25 * 3600_000L
        assertTrue(hint())
        assertFalse(hint())
    }

    /**
     * Runs the main-looper tasks due within ms, and the default of 0 runs only those already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))


    private fun started() = shadowOf(app).nextStartedActivity.component!!.className

    /**
     * Each info has one subtype with the given mode, and voice marks a keyboard that is
     * voice-only.
     */
    private fun kb(pkg: String, cls: String, mode: String = "keyboard") = InputMethodInfo(ResolveInfo().apply {
        serviceInfo = ServiceInfo().apply { packageName = pkg; name = cls; applicationInfo = ApplicationInfo() }
    }, false, null, listOf(InputMethodSubtypeBuilder().setSubtypeMode(mode).build()), 0, false)

    private fun imes(vararg l: InputMethodInfo) =
        shadowOf(app.getSystemService(InputMethodManager::class.java)).setEnabledInputMethodInfoList(l.toList())

    private fun use(id: String) = Settings.Secure.putString(app.contentResolver, "default_input_method", id)
    private fun current() = Settings.Secure.getString(app.contentResolver, "default_input_method")

    private fun tile(): QsTile {
        val t = Robolectric.buildService(QsTile::class.java).create().get()
        ends += { t.onStopListening() }
        // The tile is added and starts listening as the system brings it up, and onStopListening
        // is deferred to teardown.
        return t.apply { onTileAdded(); onStartListening() }
    }

    private fun connect() {
        val c = Robolectric.buildService(ReturnService::class.java).create()
        svc = c.get()
        // onServiceConnected is protected, so it is called by reflection.
        ReflectionHelpers.callInstanceMethod<Any>(svc, "onServiceConnected")
        ends += { c.destroy() }
    }

    private fun ime(): VoiceIme {
        val c = Robolectric.buildService(VoiceIme::class.java).create()
        ends += { c.destroy() }
        val ime = c.get()
        ime.setInputView(ime.onCreateInputView())
        val ei = EditorInfo()
        val ic = EditText(Robolectric.buildActivity(Activity::class.java).setup().get()).onCreateInputConnection(ei)
        ReflectionHelpers.callInstanceMethod<Any>(ime, "doStartInput", from(InputConnection::class.java, ic),
            from(EditorInfo::class.java, ei), from(Boolean::class.javaPrimitiveType, false))
        ime.onStartInputView(ei, false)
        return ime
    }

    private fun key(ime: VoiceIme, id: Int) = ime.window.window!!.decorView.findViewById<View>(id)

    /** The user leaves the voice keyboard by a long press on its keyboard key; the system switches to the other one. */
    private fun leave() {
        // Sets the keyboard to return to before the long press on the keyboard key.
        prefs.otherImeId = other
        key(ime(), R.id.btn_kbd).performLongClick()
        use(other)
    }

    /** The windows on screen change: an app's (active) and the keyboard's. */
    private fun windows(pkg: String?, imeUp: Boolean) {
        val w = ArrayList<AccessibilityWindowInfo>()
        // An active application window whose root carries the package name tells the service which
        // app is in front.
        if (pkg != null) w += AccessibilityWindowInfo.obtain().also { shadowOf(it).run {
            setType(AccessibilityWindowInfo.TYPE_APPLICATION); setActive(true)
            setRoot(AccessibilityNodeInfo.obtain().apply { packageName = pkg })
        } }
        // The keyboard window has no root, and its presence alone marks the keyboard as up.
        if (imeUp) w += AccessibilityWindowInfo.obtain().also { shadowOf(it).setType(AccessibilityWindowInfo.TYPE_INPUT_METHOD) }
        shadowOf(svc).setWindows(w)
        svc.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOWS_CHANGED))
        // Waiting 800 ms lets work the event posts within that time run before the caller asserts.
        idle(800)
    }
}
