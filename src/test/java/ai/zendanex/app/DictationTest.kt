package ai.zendanex.app

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.media.MediaRecorder
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Keyboard dictation through VoiceIme against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMic::class])
class DictationTest {
    private lateinit var server: StubServer
    private lateinit var view: View
    private lateinit var field: EditText
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = Prefs(app)

    @Before fun setUp() {
        server = startServer()
        // no request to the real update site (Update.check runs at the start of input)
        app.getSharedPreferences("voicekw", 0).edit().putLong("upd_checked", System.currentTimeMillis()).commit()
        Link.check(prefs, true)
        until { Link.state == Link.State.UP }
    }

    @After fun tearDown() { runCatching { server.stop() } }

    private fun open(text: String = "") {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        field = EditText(a).apply { inputType = InputType.TYPE_CLASS_TEXT; setText(text); setSelection(text.length) }
        a.setContentView(field)
        val ime = Robolectric.buildService(VoiceIme::class.java).create().get()
        view = ime.onCreateInputView()
        ime.setInputView(view)
        val ei = EditorInfo()
        val ic = field.onCreateInputConnection(ei)
        ReflectionHelpers.callInstanceMethod<Any>(ime, "doStartInput", ClassParameter.from(InputConnection::class.java, ic),
            ClassParameter.from(EditorInfo::class.java, ei), ClassParameter.from(Boolean::class.javaPrimitiveType, false))
        ime.onStartInputView(ei, false)
    }

    private fun key(name: String, v: View = view): View? = if (v.getTag(R.id.tap_name) == name) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { key(name, g.getChildAt(it)) } }

    private fun tap(name: String) { key(name)!!.performClick(); idle() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun status() = view.findViewById<TextView>(R.id.status).text.toString()
    private fun s(id: Int, vararg a: Any) = app.getString(id, *a)


    private fun touch(action: Int) { key("kb.voice")!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0)); idle() }
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun take(words: String, done: () -> Boolean) { ShadowMic.words = words; tap("kb.voice"); tap("kb.voice"); until(ok = done) }

    @Test fun wordsSaidLandInTheField() {
        open(text = "Hi")
        ShadowMic.words = "hello world"
        tap("kb.voice")
        later(2000)
        assertEquals(s(R.string.kb_recording, 0, 0), status())
        until { server.requests.any { it.path.endsWith("/chunk") && it.code == 200 } }
        ShadowMic.say(" again")
        tap("kb.voice")
        until { field.text.toString() != "Hi" }
        assertEquals("Hi hello world again", field.text.toString())
        assertTrue(server.requests.last().path.endsWith("/finish"))
    }

    @Test fun notificationStopSendsLikeTheMicKey() {
        open()
        ShadowMic.words = "from the shade"
        tap("kb.voice")
        val intent = shadowOf(app).nextStartedService
        val svc = Robolectric.buildService(RecordingService::class.java, intent).create().startCommand(0, 1).get()
        val stop = shadowOf(svc).lastForegroundNotification.actions.single()
        assertEquals(s(R.string.rec_stop), stop.title)
        Robolectric.buildService(RecordingService::class.java, shadowOf(stop.actionIntent).savedIntent).startCommand(0, 2)
        until { field.text.toString() == "from the shade" }
        assertEquals(RecordingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun holdingTalksAndFlipsTheFormat() {
        open()
        later(1000)
        ShadowMic.words = "held"
        touch(MotionEvent.ACTION_DOWN); later(1000); touch(MotionEvent.ACTION_UP)
        assertEquals(s(R.string.kb_recognizing), status())
        assertTrue(server.requests.none { it.path.endsWith("/finish") })
        later(400)
        until { field.text.toString() == "held" }
        ShadowMic.words = "flipped"
        touch(MotionEvent.ACTION_DOWN); touch(MotionEvent.ACTION_UP)
        touch(MotionEvent.ACTION_DOWN); later(1000); touch(MotionEvent.ACTION_UP)
        until { field.text.toString() == "held Flipped" }
    }

    @Test fun formatRestylesWithUndoAndTellsOfLongTakes() {
        prefs.formatText = true
        open()
        take("hello world") { field.text.isNotEmpty() }
        assertEquals("Hello world" to s(R.string.kb_restyled), field.text.toString() to status())
        tap("kb.undo")
        assertEquals("hello world", field.text.toString())
        field.setText("")
        take("word ".repeat(250)) { field.text.isNotEmpty() }
        assertEquals(s(R.string.kb_restyle_long), status())
    }

    @Test fun situationAndCursorGoWithTheTake() {
        prefs.setSituation("at work", "work", "")
        open(text = "Hi")
        take("there") { field.text.toString() == "Hi there" }
        val j = server.bodies("/dictation").last()
        assertEquals("work" to "middle", j.getString("situation") to j.getString("pos"))
    }

    @Test fun keptWordsShapeTheTake() {
        val w = Robolectric.buildActivity(WordsActivity::class.java).setup().get()
        (find(w.window.decorView, "words.field") as EditText).setText("Zendanex\nPhu Quoc")
        find(w.window.decorView, "words.save")!!.performClick()
        open()
        take("we flew to phu quoc with zendanex") { field.text.isNotEmpty() }
        assertEquals("we flew to Phu Quoc with Zendanex", field.text.toString())
    }

    @Test @Config(shadows = [DeadMic::class]) fun noMicOrNoRecording() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        open()
        tap("kb.voice")
        assertEquals(s(R.string.kb_need_mic), status())
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        tap("kb.voice"); tap("kb.voice")
        assertEquals(s(R.string.kb_too_short), status())
    }

    @Test fun emptyAnswersSayNothingOrBusyMic() {
        open()
        take(" ") { status() == s(R.string.kb_nothing) }
        tap("kb.voice"); Thread.sleep(1600); tap("kb.voice")
        until { status() == s(R.string.mic_busy) }
    }

    @Test fun failedOrLateTakesAreKeptForRetry() {
        open()
        server.fail("/dictation/", 503); server.fail("/transcribe", 503)
        take("once more") { status() == s(R.string.kb_retry_ask, "HTTP 503") }
        tap("kb.voice")
        until { field.text.toString() == "once more" }
        assertEquals(listOf("once more", "once more"), server.requests.filter { it.path == "/transcribe" }.map { it.text })
        server.hang("/dictation/")
        tap("kb.voice"); tap("kb.voice")
        later(46_000)
        assertEquals(s(R.string.kb_no_answer), status())
        tap("kb.voice")
        until { field.text.toString() == "once more once more" }
    }

    @Test fun cancelDropsTheTakeOrTheWait() {
        open()
        ShadowMic.words = "never"
        tap("kb.voice")
        until { server.requests.any { it.path == "/dictation" && it.code == 200 } }
        tap("kb.cancel")
        assertEquals(s(R.string.kb_cancelled), status())
        until { server.requests.any { it.path.endsWith("/cancel") } }
        server.hang("/dictation/")
        tap("kb.voice"); tap("kb.voice"); tap("kb.cancel")
        assertEquals(s(R.string.kb_cancelled), status())
        later(46_000)
        assertEquals("" to s(R.string.kb_cancelled), field.text.toString() to status())
    }

    @Test fun offlineOrLockedKeyTypesWithTheOtherKeyboard() {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        open()
        assertEquals(s(R.string.kb_locked, s(R.string.k_abc)), status())
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(false)
        server.stop()
        Link.check(prefs, true)
        until { Link.down }
        open()
        assertEquals(s(R.string.kb_offline, s(R.string.k_abc)), status())
        tap("kb.voice_offline")
        assertTrue(prefs.leftAt > 0)
        assertNull(shadowOf(app).nextStartedService)
    }
}

/** Device stand-in: a microphone whose take holds nothing, so stop() fails as a device's does. */
@Implements(MediaRecorder::class)
class DeadMic : ShadowMediaRecorder() {
    @Implementation override fun stop(): Unit = throw RuntimeException("stop failed")
}
