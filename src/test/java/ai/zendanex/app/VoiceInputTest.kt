/*
 * Tests speech input for other apps under Robolectric, through VoiceInputIme, RecognizeActivity
 * and RecognizeService. ShadowMic supplies the words and the input level, and a StubServer answers
 * /transcribe. ime rebuilds how the system binds an input method to an EditText, with a proxy for
 * privileged operations that counts switch-back calls in switched. listen wraps a proxy listener
 * in a RecognitionService.Callback and records each callback in calls. Tests tap views, advance
 * the main looper clock with idle(ms) so timed logic fires, then poll with until for the result.
 */
package ai.zendanex.app

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.AttributionSource
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.LocaleList
import android.os.Looper
import android.provider.Settings
import android.speech.IRecognitionListener
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.text.InputType
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.TextView
import com.android.internal.infra.AndroidFuture
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations
import com.android.internal.inputmethod.InputMethodPrivilegedOperations
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/** Issue 5: speech for other apps through VoiceInputIme + VoiceCard, RecognizeActivity and RecognizeService. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMic::class])
class VoiceInputTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    private lateinit var server: StubServer
    /**
     * Counts calls to switchToPreviousInputMethod across every ime() made in one test.
     */
    private var switched = 0

    /**
     * The words end with a period, yet the tests expect "hello world", so the text written is
     * tidied first.
     */
    @Before fun up() { server = startServer(); ShadowMic.words = "hello world." }
    /**
     * Tv.known is put back to null because some tests set it to true, and the field is static.
     */
    @After fun down() { server.stop(); ReflectionHelpers.setStaticField(Tv::class.java, "known", null) }

    /**
     * With ms = 0, only tasks already due are run.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Reads the lang query of the latest /transcribe call; last throws if none was made.
     */
    private fun lang() = server.requests.last { it.path == "/transcribe" }.query["lang"]

    /** A field of [type] holding [text], given to a fresh VoiceInputIme as the system does; the panel is shown. */
    private fun ime(type: Int = InputType.TYPE_CLASS_TEXT, text: String = "", hint: String? = null): Pair<VoiceInputIme, EditText> {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val et = EditText(a).apply { inputType = type; setText(text); setSelection(text.length) }
        a.setContentView(et)
        val ime = Robolectric.buildService(VoiceInputIme::class.java).create().get()
        // The proxy answers every method with null. For switchToPreviousInputMethod it also
        // completes the AndroidFuture passed as the first argument with true, so the caller gets
        // an answer.
        val ops = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInputMethodPrivilegedOperations::class.java)) { _, m, args ->
            if (m.name == "switchToPreviousInputMethod") { switched++; (args[0] as AndroidFuture<Any>).complete(true) }; null }
        // The proxy is placed inside the existing mPrivOps wrapper, so the service's switch-back
        // requests reach it.
        ReflectionHelpers.getField<InputMethodPrivilegedOperations>(ime, "mPrivOps").set(ops as IInputMethodPrivilegedOperations)
        // The window gets a binder token, as the system would give, before showWindow is called.
        ReflectionHelpers.callInstanceMethod<Any>(ime.window, "setToken", from(IBinder::class.java, Binder()))
        ime.setInputView(ime.onCreateInputView())
        val ei = EditorInfo()
        val ic = et.onCreateInputConnection(ei)
        // The hint locales are set before doStartInput, so they are part of the EditorInfo the IME
        // receives.
        if (hint != null) ei.hintLocales = LocaleList.forLanguageTags(hint)
        ReflectionHelpers.callInstanceMethod<Any>(ime, "doStartInput", from(InputConnection::class.java, ic),
            from(EditorInfo::class.java, ei), from(Boolean::class.javaPrimitiveType, false))
        ime.showWindow(true)
        return ime to et
    }
    /**
     * Returns null when no view has that name; tests use that to check a view is absent.
     */
    private fun VoiceInputIme.key(name: String) = find(window.window!!.decorView, name)
    private fun VoiceInputIme.status() = (key("vin.status") as TextView).text.toString()

    @Test fun keyboardWritesFittedWordsAndSwitchesBack() {
        val (ime, et) = ime(text = "Say:", hint = "de")
        assertEquals(app.getString(R.string.rec_speak), ime.status())
        ime.key("vin.go")!!.performClick()
        idle(400)
        until { switched > 0 }
        // The words are added after the existing "Say:" with a space between, and without the
        // trailing period.
        assertEquals("Say: hello world", et.text.toString())
        // With no language chosen, the field's hint locale "de" is sent as the language.
        assertEquals("de", lang())
    }

    @Test fun keyboardLeavesWithNothingWritten() {
        val leave = listOf<(VoiceInputIme) -> Unit>({ it.key("vin.cancel")!!.performClick() }, { it.hideWindow() })
        for (l in leave) { val (ime, et) = ime(); l(ime); idle(500); assertEquals("", et.text.toString()) }
        val types = listOf(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, InputType.TYPE_NULL)
        // Password and TYPE_NULL fields get no voice card.
        for (t in types) { val (ime, _) = ime(t); assertEquals(null, ime.key("vin.card")) }
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        assertEquals(null, ime().first.key("vin.card"))
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(false)
        ReflectionHelpers.setStaticField(Tv::class.java, "known", true)
        assertEquals(null, ime().first.key("vin.card"))
        // Each of the six cases above, two ways out, two field types, the locked screen and
        // Tv.known, ends with one switch back.
        assertEquals(6, switched)
        assertTrue(server.requests.none { it.path == "/transcribe" })
    }

    @Test fun keyboardLanguageRowRemembersChoice() {
        prefs.kbLangs = listOf("en", "ru"); prefs.language = "ru"
        val (ime, _) = ime()
        ime.key("vin.lang")!!.performClick()
        assertTrue(ime.key("vin.langs.en")!!.isShown)
        val st = KeyEvent.DispatcherState()
        // A back press, down then up, closes the language row and brings back the speak button.
        for (a in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) KeyEvent(a, KeyEvent.KEYCODE_BACK).dispatch(ime, st, ime)
        assertTrue(!ime.key("vin.langs.en")!!.isShown && ime.key("vin.go")!!.isShown)
        assertEquals(app.getString(R.string.rec_speak), ime.status())
        ime.key("vin.lang")!!.performClick(); ime.key("vin.langs.en")!!.performClick()
        // The language picked in the row is stored as voiceLang.
        assertEquals("en", prefs.voiceLang)
        ime.key("vin.go")!!.performClick(); idle(400); until { switched > 0 }
        assertEquals("en", lang())
        val next = ime().first
        // A new keyboard also sends "en", so the choice lasts past one panel; switched reaches 2
        // because the count adds up over the test.
        next.key("vin.go")!!.performClick(); idle(400); until { switched > 1 }
        assertEquals("en", lang())
    }

    @Test fun cardStates() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val (ime, et) = ime()
        assertEquals(app.getString(R.string.rec_need_mic), ime.status())
        // Without the mic permission, the card shows rec_need_mic and SettingsActivity is started.
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val go = { ms: Long -> ime.key("vin.go")!!.performClick(); idle(ms) }
        // After the permission is granted, a tap brings the card back to rec_speak.
        go(0)
        assertEquals(app.getString(R.string.rec_speak), ime.status())
        server.fail("/transcribe", 500)
        go(0)
        // Right after the tap the card says it is listening, before any answer comes.
        assertEquals(app.getString(R.string.sit_hearing), ime.status())
        idle(400)
        // The HTTP 500 reason is put into the retry prompt.
        until { ime.status() == app.getString(R.string.kb_retry_ask, "HTTP 500") }
        // Tapping on the retry prompt sends the take again; that send succeeds, writes the words
        // and switches back.
        go(0); until { switched > 0 }
        assertEquals("hello world", et.text.toString())
        ShadowMic.words = ""
        val again = ime().first
        val tap = { ms: Long -> again.key("vin.go")!!.performClick(); idle(ms) }
        tap(400); until { again.status() == app.getString(R.string.tr_not_heard) }
        // A take of 2000 ms followed by another tap is expected to end with the mic-busy message.
        tap(2000); tap(400); until { again.status() == app.getString(R.string.mic_busy) }
        server.hang("/transcribe")
        // With /transcribe never answering, the card shows kb_no_answer once 46 s have passed.
        tap(0); tap(400); idle(46_000)
        assertEquals(app.getString(R.string.kb_no_answer), again.status())
    }

    /**
     * Launched with ACTION_RECOGNIZE_SPEECH, as another app's recognizer intent would be.
     */
    private fun rec() = Robolectric.buildActivity(RecognizeActivity::class.java, Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)).setup()

    @Test fun recognizerIntentReturnsTidiedWords() {
        val a = rec().get()
        find(a.window.decorView, "rec.go")!!.performClick(); idle(400)
        until { a.isFinishing }
        val r = shadowOf(a)
        assertEquals(Activity.RESULT_OK, r.resultCode)
        assertEquals(listOf("hello world"), r.resultIntent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS))
        // One result is returned, with a confidence score of 1.
        assertEquals(1f, r.resultIntent.getFloatArrayExtra(RecognizerIntent.EXTRA_CONFIDENCE_SCORES)!![0])
    }

    @Test fun recognizerIntentCancelsAndAsksForMic() {
        // Leaving by a tap outside the card, by back, or by the activity pausing must each finish
        // with RESULT_CANCELED.
        for (leave in listOf<(ActivityController<RecognizeActivity>) -> Unit>({ find(it.get().window.decorView, "rec.outside")!!.performClick() },
            { it.get().onBackPressed() }, { it.pause() })) {
            val a = rec().also(leave).get()
            assertTrue(a.isFinishing); assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
        }
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val a = rec().get()
        // Without the mic permission, the activity asks for it as soon as it starts.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
        find(a.window.decorView, "rec.go")!!.performClick()
        // Tapping go while still denied opens the app's details in system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).nextStartedActivity.action)
        ReflectionHelpers.setStaticField(Tv::class.java, "known", true)
        assertTrue(rec().get().isFinishing)
        assertTrue(server.requests.none { it.path == "/transcribe" })
    }

    private val calls = mutableListOf<String>()
    /**
     * lazy, so every listen and svcCall in one test reaches the same service object.
     */
    private val svc by lazy { Robolectric.buildService(RecognizeService::class.java).create().get() }
    /** A SpeechRecognizer caller's listening request, as the system hands it to the service. */
    private fun listen(intent: Intent = Intent()): RecognitionService.Callback {
        // asBinder must return a real Binder. The other calls record the method name, with the
        // error code for onError and the result list for onResults, and return null.
        val l = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IRecognitionListener::class.java)) { _, m, a ->
            if (m.name == "asBinder") return@newProxyInstance Binder()
            calls += when (m.name) { "onError" -> "onError ${a[0]}"
                "onResults" -> "onResults ${(a[0] as Bundle).getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)}"; else -> m.name }
            null
        }
        // The Callback constructor is not public, so it is called by reflection with the service,
        // the listener and the app's attribution source.
        val cb = ReflectionHelpers.callConstructor(RecognitionService.Callback::class.java, from(RecognitionService::class.java, svc),
            from(IRecognitionListener::class.java, l), from(AttributionSource::class.java, app.attributionSource))
        svcCall("onStartListening", cb, intent)
        return cb
    }
    private fun svcCall(name: String, cb: RecognitionService.Callback, intent: Intent? = null) {
        // onStartListening takes the intent and then the callback; onStopListening and onCancel
        // take only the callback, so intent is null for them.
        val args = listOfNotNull(intent?.let { from(Intent::class.java, it) }, from(RecognitionService.Callback::class.java, cb))
        ReflectionHelpers.callInstanceMethod<Any>(svc, name, *args.toTypedArray())
    }
    /**
     * Waits until the newest call is a result or an error, since either one ends a listening
     * session.
     */
    private fun last(): String { until { calls.lastOrNull()?.run { startsWith("onResults") || startsWith("onError") } == true }; return calls.last() }
    /** Speaks after a quiet start: two loud ticks, then silence for [quiet] ms. */
    private fun speak(quiet: Long) { ShadowMic.level = 100; idle(600); ShadowMic.level = 5000; idle(200); ShadowMic.level = 0; idle(quiet) }

    @Test fun recognitionServiceHearsSpeechAndGivesText() {
        listen()
        speak(1900)
        // 1900 ms of silence is not yet enough to end the speech.
        assertTrue("onEndOfSpeech" !in calls)
        idle(300)
        assertEquals("onResults [hello world]", last())
        // distinct keeps the first time each callback appeared, so this checks their order while
        // allowing repeated onRmsChanged calls.
        assertEquals(listOf("onReadyForSpeech", "onRmsChanged", "onBeginningOfSpeech", "onEndOfSpeech", "onResults [hello world]"), calls.distinct())
    }

    @Test fun recognitionServiceRulesAndErrors() {
        // With a 1000 ms silence length asked for, 1200 ms of silence is enough to end.
        listen(Intent().putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1000L))
        speak(1200)
        assertEquals("onResults [hello world]", last())
        // Each run starts with empty calls and a new listen, waits ms, stops the listening by hand
        // and returns the final callback.
        val stop = { ms: Long -> calls.clear(); val cb = listen(); idle(ms); svcCall("onStopListening", cb); last() }
        assertEquals("onResults [hello world]", stop(600))
        // Stopping after only 200 ms gives no match.
        assertEquals("onError ${SpeechRecognizer.ERROR_NO_MATCH}", stop(200))
        server.fail("/transcribe", 500); assertEquals("onError ${SpeechRecognizer.ERROR_SERVER}", stop(600))
        // HTTP 429 is reported as ERROR_RECOGNIZER_BUSY, while the 500 before it is reported as
        // ERROR_SERVER.
        server.fail("/transcribe", 429); assertEquals("onError ${SpeechRecognizer.ERROR_RECOGNIZER_BUSY}", stop(600))
        ShadowMic.words = ""; assertEquals("onError ${SpeechRecognizer.ERROR_NO_MATCH}", stop(600))
        calls.clear(); listen(); idle(6100)
        // With no speech, the session ends after 6100 ms with a speech timeout.
        assertEquals("onError ${SpeechRecognizer.ERROR_SPEECH_TIMEOUT}", last())
        val first = listen(); listen()
        // A second request while the first is still listening is turned away as busy.
        assertEquals("onError ${SpeechRecognizer.ERROR_RECOGNIZER_BUSY}", last())
        svcCall("onCancel", first); calls.clear(); idle(7000)
        // After the first session is cancelled, no callback arrives in 7000 ms, which is longer
        // than the 6100 ms timeout above.
        assertEquals(listOf<String>(), calls)
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO); listen()
        // Without the mic permission, listening fails at once with ERROR_AUDIO.
        assertEquals("onError ${SpeechRecognizer.ERROR_AUDIO}", last())
    }
}
