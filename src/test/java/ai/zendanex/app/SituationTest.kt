/*
 * Drives SituationActivity under Robolectric, with ShadowMic supplying the words heard and a
 * StubServer answering transcription and parsing. setUp stores the current time as upd_checked,
 * runs a forced link check and waits until Link is UP before building the screen. keyboard()
 * starts VoiceIme on a field the way the system does, so a test can read what the keyboard's
 * status line announces. Situation state is read through Prefs, and time is moved by rewriting the
 * stamps in the voicekw preferences.
 */
package ai.zendanex.app

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.View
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The situation screen: said or typed, parsed by the stand-in server, set, announced by the keyboard, expired. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMic::class])
class SituationTest {
    private lateinit var server: StubServer
    private lateinit var sit: ActivityController<SituationActivity>
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = Prefs(app)
    private val sp get() = app.getSharedPreferences("voicekw", 0)

    @Before fun setUp() {
        server = startServer()
        sp.edit().putLong("upd_checked", System.currentTimeMillis()).commit()
        Link.check(prefs, true)
        until { Link.state == Link.State.UP }
        sit = Robolectric.buildActivity(SituationActivity::class.java).setup()
    }

    @After fun tearDown() { runCatching { server.stop() } }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun s(id: Int, vararg a: Any) = app.getString(id, *a)
    private fun view(name: String) = find(sit.get().window.decorView, name)!!
    private fun text(name: String) = (view(name) as TextView).text.toString()
    private fun tap(name: String) { view(name).performClick(); idle() }
    /**
     * The first tap starts recording and the second stops it, so the words set on ShadowMic are
     * sent for transcription.
     */
    private fun say(words: String) { ShadowMic.words = words; tap("sit.dictate"); tap("sit.dictate") }

    /** The keyboard started on [field] as the system starts it; returns its view. */
    private fun keyboard(field: EditText): View {
        val ime = Robolectric.buildService(VoiceIme::class.java).create().get()
        val v = ime.onCreateInputView().also(ime::setInputView)
        val ei = EditorInfo()
        val ic = field.onCreateInputConnection(ei)
        // doStartInput is not public, so it is called by reflection. It gets the connection and
        // the EditorInfo that onCreateInputConnection filled for the field, and onStartInputView
        // and an idle follow as on a device.
        ReflectionHelpers.callInstanceMethod<Any>(ime, "doStartInput", ClassParameter.from(InputConnection::class.java, ic),
            ClassParameter.from(EditorInfo::class.java, ei), ClassParameter.from(Boolean::class.javaPrimitiveType, false))
        ime.onStartInputView(ei, false); idle()
        return v
    }
    private fun status(kb: View) = kb.findViewById<TextView>(R.id.status).text.toString()

    @Test fun saidSituationIsSetAndTheKeyboardAnnouncesItOnce() {
        val other = Robolectric.buildActivity(Activity::class.java).setup().get()
        val kb = keyboard(EditText(other).also(other::setContentView))
        // A long press on the language key reveals the situation shortcut, and clicking it starts
        // SituationActivity.
        find(kb, "kb.lang")!!.performLongClick(); find(kb, "kb.open_situation")!!.performClick()
        assertEquals(SituationActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        ShadowMic.words = "at the pharmacy with an older woman"
        tap("sit.dictate")
        assertEquals(s(R.string.sit_recording), text("sit.status"))
        tap("sit.dictate")
        until { prefs.situationNote.isNotEmpty() }
        assertEquals("at the pharmacy with an older woman", prefs.situationNote)
        assertEquals(s(R.string.sit_understood), text("sit.status"))
        // A new situation shows 60 minutes left, and the expiry test moves its set time 61 minutes
        // back to end it.
        assertEquals(s(R.string.sit_on) + "\nat the pharmacy with an older woman\n" + s(R.string.sit_left, 60), text("sit.now"))
        // The parsed result shows one line per item: heading, gender, then the people count.
        assertEquals(listOf(s(R.string.sit_understood_head), s(R.string.sit_g_female), s(R.string.sit_u_people) + ": 1"),
            text("sit.understood").lines())
        val announced = s(R.string.sit_status_tr, "at the pharmacy with an older woman")
        // Only the first keyboard start after setting carries the announcement, and the next start
        // shows something else.
        assertEquals(announced, status(keyboard(EditText(other).also(other::setContentView))))
        assertTrue(status(keyboard(EditText(other).also(other::setContentView))) != announced)
    }

    @Test fun typedOrHeldTakesAreParsedAndTheScreenFieldHidesTheShortcut() {
        (view("sit.field") as EditText).setText("meeting my boss, two of us")
        tap("sit.set")
        until { prefs.situationNote.isNotEmpty() }
        // Typed text is parsed the same way, giving no gender, formal and two people.
        assertEquals(listOf(s(R.string.sit_understood_head), s(R.string.sit_g_unknown), s(R.string.sit_u_how) + ": " +
            s(R.string.sit_u_formal), s(R.string.sit_u_people) + ": 2"), text("sit.understood").lines())
        ShadowMic.words = "dinner with friends"
        fun touch(a: Int) { view("sit.dictate").dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 0f, 0f, 0)); idle() }
        touch(MotionEvent.ACTION_DOWN)
        // Holding the button for a second switches to hold recording, and lifting the finger stops
        // and sends it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(s(R.string.sit_recording_hold), text("sit.status"))
        touch(MotionEvent.ACTION_UP)
        until { prefs.situationNote == "dinner with friends" }
        assertTrue(text("sit.understood").contains(s(R.string.sit_g_group)))
        val kb = keyboard(view("sit.field") as EditText)
        find(kb, "kb.lang")!!.performLongClick()
        // On the screen's own field the shortcut is not offered.
        assertNull(find(kb, "kb.open_situation"))
    }

    @Test fun situationExpiresAsPrefsSaysOrIsEnded() {
        prefs.setSituation("on the bus", "bus", "{}")
        sit.pause().resume()
        assertEquals(View.VISIBLE, view("sit.end").visibility)
        // Moving sit_at 61 minutes back puts the situation past its 60 minutes. Within the next 60
        // seconds the screen notices, shows the hint, hides End and clears the note.
        sp.edit().putLong("sit_at", System.currentTimeMillis() - 61 * 60_000).commit()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals(s(R.string.sit_hint) to View.GONE, text("sit.now") to view("sit.end").visibility)
        assertEquals("", prefs.situationNote)
        prefs.setSituation("on the bus", "bus", "{}"); prefs.touchSituation()
        // With last use set 19 minutes 30 seconds back, the screen reports one minute left instead
        // of 60, so idle time also shortens what remains.
        sp.edit().putLong("sit_last", System.currentTimeMillis() - 19 * 60_000 - 30_000).commit()
        sit.pause().resume()
        assertTrue(text("sit.now").endsWith(s(R.string.sit_left, 1)))
        // Ending by hand clears the situation at once and restores the hint.
        tap("sit.end")
        assertEquals("" to s(R.string.sit_hint), prefs.situationNow() to text("sit.now"))
    }

    @Test fun emptyUnheardOrFailedSetsNothing() {
        tap("sit.set")
        assertEquals(s(R.string.sit_empty), text("sit.status"))
        // Silence gives sit_nothing, and a failed transcription or a failed parse gives
        // sit_failed.
        say("")
        until { text("sit.status") == s(R.string.sit_nothing) }
        server.fail("/transcribe", 500)
        say("at home")
        until { text("sit.status") == s(R.string.sit_failed) }
        server.fail("/situation", 500)
        (view("sit.field") as EditText).setText("at home")
        tap("sit.set")
        until { text("sit.status") == s(R.string.sit_failed) }
        // None of these paths stores a note or leaves a just-set value to take.
        assertEquals("" to null, prefs.situationNote to SituationActivity.takeJustSet())
        assertTrue(server.requests.none { it.path == "/situation" && it.code == 200 })
    }
}
