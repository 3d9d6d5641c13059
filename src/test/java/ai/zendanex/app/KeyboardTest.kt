/*
 * Drives the VoiceIme input method inside Robolectric the way the system would, against the
 * StubServer that startServer launches, and checks what its keys, panels and voice tasks do to an
 * EditText. Each test calls start, which builds a focused activity holding the field, recreates
 * the service, installs its input view, and then calls input to bind the field's InputConnection
 * through doStartInput before onStartInputView. Keys are found by their tap_name tag or shown
 * text, then clicked, long-clicked or sent raw touch events. Server answers arrive on other
 * threads, so the private until loop advances the main looper and resends the selection with sync
 * between checks.
 */
package ai.zendanex.app

import android.app.Activity
import android.app.KeyguardManager
import android.content.*
import android.content.pm.*
import android.os.*
import android.text.InputType
import android.util.Size
import android.view.*
import android.view.inputmethod.*
import android.widget.EditText
import android.widget.TextView
import android.widget.inline.InlineContentView
import android.widget.inline.InlinePresentationSpec
import java.time.Duration
import java.util.concurrent.Executor
import java.util.function.Consumer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.*
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/** Stand-in for the autofill service's rendering (a device part): a suggestion inflates into an empty chip. */
@Implements(InlineSuggestion::class)
class ShadowChip {
    /**
     * Hands the chip to the callback through the given executor rather than directly; each
     * suggestion becomes a blank InlineContentView, which is enough for the autofill row to count
     * its children.
     */
    @Implementation fun inflate(ctx: Context, size: Size, ex: Executor, done: Consumer<InlineContentView>) =
        ex.execute { done.accept(InlineContentView(ctx)) }
}

/** Issue 4: the keyboard's editing jobs, VoiceIme driven as the system drives it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMic::class, ShadowChip::class])
class KeyboardTest {
    /**
     * Both app and prefs are getters, so each use reads the current application and wraps it in a
     * new Prefs; nothing is cached across tests.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = Prefs(app)
    private lateinit var server: StubServer
    /**
     * Recreated by every start call, which destroys the previous one; down destroys the last one
     * without a guard, so every test must call start at least once.
     */
    private lateinit var service: ServiceController<VoiceIme>
    private lateinit var ime: VoiceIme
    private lateinit var edit: EditText
    private lateinit var root: View
    /**
     * Only switchingLeavesForTheOtherKeyboard creates a ReturnService; down destroys it only when
     * it is set.
     */
    private var returns: ServiceController<ReturnService>? = null

    /**
     * Forces a link check and blocks until Link reports UP, so every test begins with the server
     * reachable; tests that need the link down break it later.
     */
    @Before fun up() { server = startServer(); Link.check(prefs, true); until { Link.state == Link.State.UP } }

    @After fun down() {
        service.destroy(); returns?.destroy(); server.stop()
        // Clears Tv's static field known by reflection, so what it held after a test that turned
        // on the leanback feature is not reused by the next test in the same JVM.
        ReflectionHelpers.setStaticField(Tv::class.java, "known", null)
    }

    /**
     * make builds the field from the activity (a subclass when a test overrides behaviour), pkg
     * becomes the editor's packageName, and set runs after the text is placed with the cursor at
     * its end; for example, start("one two") leaves the cursor at 7.
     */
    private fun start(text: String = "", make: (Activity) -> EditText = ::EditText, pkg: String = "other.app", set: EditText.() -> Unit = {}) {
        val act = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
        edit = make(act).apply { setText(text); setSelection(text.length); set() }
        act.setContentView(edit); edit.requestFocus()
        // A second start in one test destroys the earlier service first, so only one VoiceIme is
        // alive and ime and root always belong to the newest.
        if (::service.isInitialized) service.destroy()
        service = Robolectric.buildService(VoiceIme::class.java).create(); ime = service.get()
        // root, the view installed here, is the tree that key lookups and the status getter
        // search.
        root = ime.onCreateInputView(); ime.setInputView(root)
        input(pkg)
    }

    /** The field gets the keyboard, as the system starts it. */
    private fun input(pkg: String = "other.app") {
        // The test that checks the private TRANSLATE_FIELD command passes the app's own package
        // here; all others use other.app.
        val ei = EditorInfo().also { it.packageName = pkg }
        val ic = edit.onCreateInputConnection(ei)
        // restarting is false, so the field is bound as a fresh start. input is also called alone
        // to restart the same field after prefs, the link or the keyguard change.
        ReflectionHelpers.callInstanceMethod<Any>(ime, "doStartInput", from(InputConnection::class.java, ic),
            from(EditorInfo::class.java, ei), from(Boolean::class.javaPrimitiveType, false))
        ime.onStartInputView(ei, false); idle()
    }

    /** The system shows the keyboard's window. */
    private fun show() {
        // The window gets a new Binder as its token before showWindow. The looper is then advanced
        // 500 ms of fake time, so delayed work posted while showing has run.
        ReflectionHelpers.callInstanceMethod<Any>(ime.window, "setToken", from(IBinder::class.java, Binder()))
        ime.showWindow(true); idle(500)
    }
    /**
     * Advances Robolectric's clock by ms and runs everything due by then; with 0 only work that is
     * already due runs.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Reports the field's current selection, with -1 for the old selection and the composing span.
     * Tests call it after changing the field directly, so the keyboard's view of the selection
     * matches the field.
     */
    private fun sync() = ime.onUpdateSelection(-1, -1, edit.selectionStart, edit.selectionEnd, -1, -1)
    /**
     * Shadows the Host.kt until: it waits up to 15 s of real time, advances fake time by 20 ms
     * each round, resyncs the selection once ime exists, and names the status line when it times
     * out.
     */
    private fun until(ok: () -> Boolean) {
        val end = System.nanoTime() + 15_000_000_000
        while (!ok()) { idle(20); if (::ime.isInitialized) sync(); check(System.nanoTime() < end) { "timed out at: $status" }; Thread.sleep(20) }
    }
    /**
     * Unlike the Host.kt find, this also matches a TextView by its shown text, so digit keys such
     * as "7" are found by label; the tap_area tag is not checked.
     */
    private fun find(v: View, name: String): View? =
        if (v.getTag(R.id.tap_name) == name || (v as? TextView)?.text?.toString() == name) v
        else (0 until ((v as? ViewGroup)?.childCount ?: 0)).firstNotNullOfOrNull { find((v as ViewGroup).getChildAt(it), name) }
    /**
     * The !! makes a missing key fail the test at once, with a null pointer error.
     */
    private fun key(name: String) = find(root, name)!!
    /**
     * Both events carry time 0 at point (1,1); a long press is timed by the idle between the down
     * and the up, not by the event times.
     */
    private fun press(v: View, action: Int) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
    private fun select(a: Int, b: Int) { edit.setSelection(a, b); sync() }
    private fun s(id: Int, vararg a: Any) = ime.getString(id, *a)
    private val status get() = root.findViewById<TextView>(R.id.status).text.toString()
    private val clip get() = app.getSystemService(ClipboardManager::class.java)
    private fun started() = shadowOf(app).nextStartedActivity
    /**
     * Names are clicked in order, so later names can be keys that appear only after an earlier tap
     * in the same call, such as the edit panel's keys.
     */
    private fun tap(vararg names: String) = names.forEach { key(it).performClick() }
    private fun hold(name: String) = key(name).performLongClick()
    private fun vis(id: Int) = root.findViewById<View>(id).visibility
    /**
     * Sets what the microphone will say, opens the panel, long-presses select, syncs and taps
     * voice. When no selection was made first, the whole field is rewritten, as the whole-field
     * test shows.
     */
    private fun task(words: String) { ShadowMic.words = words; tap("kb.kbd"); hold("kp.select"); sync(); tap("kb.voice") }

    /**
     * Trace: "one two" is selected and copied. At cursor 7, space and paste give "one two one
     * two". The held backspace, 600 ms of fake time between down and up, must remove exactly "
     * two". Enter then adds "\n", and holding 7 and then tapping it must add «7.
     */
    @Test fun keyPanelEditsTheField() {
        start("one two"); tap("kb.kbd")
        assertEquals(View.VISIBLE, vis(R.id.edit_panel))
        tap("kp.copy"); assertEquals(s(R.string.k_select_first), status)
        tap("kp.select", "kp.copy"); assertEquals("one two", clip.primaryClip!!.getItemAt(0).text.toString())
        edit.setSelection(7); tap("kp.space", "kp.paste")
        val del = key("kp.backspace"); press(del, MotionEvent.ACTION_DOWN); idle(600); press(del, MotionEvent.ACTION_UP)
        tap("kp.enter", "kp.digits"); hold("7"); tap("7")
        assertEquals("one two one\n«7", edit.text.toString())
        tap("kp.d.edit", "kp.close"); assertEquals(View.GONE, vis(R.id.edit_panel))
        // A phone input type alone must open the edit panel with the digits hint, without tapping
        // the keyboard key.
        start { inputType = InputType.TYPE_CLASS_PHONE }
        assertEquals(View.VISIBLE, vis(R.id.edit_panel)); assertEquals(s(R.string.k_digits_hint), status)
    }

    /**
     * Selection 5..9 is "this". With the server slowed by pace 300, the held select must rewrite
     * only those four characters, giving "make THIS loud", and keep the selection at 5..9.
     */
    @Test fun voiceEditRewritesTheSelectionAndUndoes() {
        start("make this loud"); show(); tap("kb.kbd"); select(5, 9)
        ShadowMic.words = "upper"; server.pace = 300
        // The press lasts 600 ms of fake time and a further second of real time before release.
        val sel = key("kp.select"); press(sel, MotionEvent.ACTION_DOWN); idle(600)
        Thread.sleep(1000); press(sel, MotionEvent.ACTION_UP)
        val seen = HashSet<String>(); var ring = false
        // seen collects every status shown while waiting and ring latches if the voice logo was
        // ever visible, so both the doing and the writing lines only need to appear at some point.
        until { seen += status; ring = ring || vis(R.id.voice_logo) == View.VISIBLE; edit.text.toString() == "make THIS loud" }
        assertTrue(ring && s(R.string.kb_task_doing, "upper") in seen && s(R.string.kb_task_writing, 0, 0, 0, 0) in seen)
        assertEquals(listOf(5, 9), listOf(edit.selectionStart, edit.selectionEnd))
        assertEquals(s(R.string.kb_task_done, "upper"), status)
        tap("kb.undo"); assertEquals("make this loud", edit.text.toString()); assertEquals(s(R.string.kb_undo_done), status)
    }

    /**
     * The field's es hint shows ES even though the rail holds en and de. Picking de and restarting
     * input shows DE. Holding en and picking ru replaces it in place, and adding cs appends,
     * giving ru, de, cs. Dictation then sends cs.
     */
    @Test fun languageRailChoosesTheLanguageForTheField() {
        prefs.kbLangs = listOf("en", "de")
        start { imeHintLocales = LocaleList.forLanguageTags("es") }
        val lang = key("kb.lang") as TextView
        assertEquals("ES", lang.text)
        tap("kb.lang", "kb.langs.de"); input(); assertEquals("DE", lang.text)
        tap("kb.lang"); hold("kb.langs.en"); tap("kb.pick.ru", "kb.lang", "kb.langs.add", "kb.pick.cs")
        assertEquals(listOf("ru", "de", "cs"), prefs.kbLangs)
        ShadowMic.words = "hola"; tap("kb.voice", "kb.voice"); until { edit.text.isNotEmpty() }
        assertEquals("cs", server.bodies("/dictation").last().getString("lang"))
    }

    /**
     * With three languages the add entry is absent. After ru and de are deleted, the lone en
     * offers no delete, so the rail never empties.
     */
    @Test fun railLimits() {
        prefs.kbLangs = listOf("en", "de", "ru"); start()
        tap("kb.lang"); assertNull(find(root, "kb.langs.add"))
        for (l in listOf("ru", "de")) { hold("kb.langs.$l"); tap("kb.pick.delete") }
        assertEquals(listOf("en"), prefs.kbLangs)
        hold("kb.langs.en"); assertNull(find(root, "kb.pick.delete"))
    }

    /**
     * Each shortcut is reached by long-pressing the language key. The situation shortcut is hidden
     * when the field's privateImeOptions is ai.zendanex.app.situation.
     */
    @Test fun shortcutsOpenTheTranslatorsAndTheSituation() {
        start()
        for ((k, screen) in listOf("kb.open_dialog" to TranslatorActivity::class, "kb.open_text" to ShareActivity::class,
                "kb.open_situation" to SituationActivity::class)) {
            hold("kb.lang"); tap(k); assertEquals(screen.java.name, started().component!!.className)
        }
        start { privateImeOptions = "ai.zendanex.app.situation" }
        hold("kb.lang"); assertNull(find(root, "kb.open_situation"))
    }

    @Test fun translateKeySendsSelectionOrClipboard() {
        // With nothing selected and no clipboard, the translate key only reports k_translate_none.
        // A selection of 0..4 sends "hola".
        start("hola amigo"); tap("kb.kbd", "kp.translate"); assertEquals(s(R.string.k_translate_none), status)
        select(0, 4); tap("kb.kbd", "kp.translate"); assertEquals("hola", started().getStringExtra(Intent.EXTRA_TEXT))
        // Selection 2..2 is empty, so the clipboard is sent instead, as plain text plus its HTML
        // under the "html" extra.
        clip.setPrimaryClip(ClipData.newHtmlText("", "adios", "<b>adios</b>")); select(2, 2); tap("kb.kbd", "kp.translate")
        started().let { assertEquals("adios", it.getStringExtra(Intent.EXTRA_TEXT)); assertEquals("<b>adios</b>", it.getStringExtra("html")) }
        var command: String? = null
        // The field records the private command it receives. With ai.zendanex.app.text options and
        // the app's own package, the key must send TRANSLATE_FIELD to the field.
        start("x", { object : EditText(it) { override fun onPrivateIMECommand(a: String?, d: Bundle?) = true.also { command = a } } },
            app.packageName) { privateImeOptions = "ai.zendanex.app.text" }
        tap("kb.kbd", "kp.translate"); assertEquals("ai.zendanex.app.TRANSLATE_FIELD", command)
    }

    @Test fun switchingLeavesForTheOtherKeyboard() {
        prefs.helpDev = true
        returns = Robolectric.buildService(ReturnService::class.java).create()
        // onServiceConnected is invoked by reflection, because the ReturnService here is only
        // created, never bound.
        ReflectionHelpers.callInstanceMethod<Any>(returns!!.get(), "onServiceConnected")
        start(); hold("kb.kbd"); assertTrue(prefs.leftAt > 0)
        // Builds another keyboard with one keyboard-mode subtype, registers it as enabled and
        // saves its id as otherImeId, so the abc key has somewhere to switch to.
        val other = InputMethodInfo(ResolveInfo().apply { serviceInfo = ServiceInfo().apply {
            packageName = "com.other"; name = "com.other.Ime"; applicationInfo = ApplicationInfo() } },
            false, null, listOf(InputMethodSubtype.InputMethodSubtypeBuilder().setSubtypeMode("keyboard").build()), 0, false)
        shadowOf(app.getSystemService(InputMethodManager::class.java)).setEnabledInputMethodInfoList(listOf(other))
        prefs.otherImeId = other.id
        tap("kb.kbd", "kp.abc")
        // Reads the other flag of each kb_left event. The long press before any other keyboard was
        // known reports false, and the abc switch reports true.
        fun left() = server.events.filter { it.optString("event") == "kb_left" }.map { it.getBoolean("other") }
        until { left().size == 2 }; assertEquals(listOf(false, true), left())
        // After the link is pointed away and seen down, the offline voice key records offlineLeft.
        // Then a locked keyguard at the next input sets lockLeft.
        prefs.linkForced = "http://127.0.0.1:9"; Link.check(prefs, true); until { Link.down }
        input(); tap("kb.voice_offline"); assertTrue(prefs.offlineLeft > 0)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        input(); assertTrue(prefs.lockLeft)
    }

    @Test fun autofillChipsAppearAndCollapse() {
        start()
        // The bundle declares the v1 inline UI version, and the request must not be null with it.
        val ui = Bundle().apply { putStringArrayList("androidx.autofill.inline.ui.version:key", arrayListOf("androidx.autofill.inline.ui.version:v1")) }
        assertNotNull(ime.onCreateInlineSuggestionsRequest(ui))
        val spec = InlinePresentationSpec.Builder(Size(1, 1), Size(5000, 5000)).build()
        fun answer(n: Int) = ime.onInlineSuggestionsResponse(InlineSuggestionsResponse.newInlineSuggestionsResponse(List(n) {
            InlineSuggestion.newInlineSuggestion(InlineSuggestionInfo.newInlineSuggestionInfo(spec,
                InlineSuggestionInfo.SOURCE_AUTOFILL, null, InlineSuggestionInfo.TYPE_SUGGESTION, false))
        }))
        answer(2); idle()
        assertEquals(View.VISIBLE, vis(R.id.autofill)); assertEquals(2, root.findViewById<ViewGroup>(R.id.autofill_row).childCount)
        // Two suggestions show two chips. An empty answer must hide the row within 700 ms of fake
        // time.
        answer(0); idle(700); assertEquals(View.GONE, vis(R.id.autofill))
    }

    @Test fun tvRemoteDrivesTheKeysAndASilentMicIsReported() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        // Tv.known is cleared again after the leanback feature is set, so the feature is read
        // afresh.
        ReflectionHelpers.setStaticField(Tv::class.java, "known", null)
        prefs.helpDev = true
        start("ab"); show()
        assertTrue(ime.onEvaluateInputViewShown())
        // On a TV, del and enter sit in main_row beside the other keys.
        assertSame(root.findViewById(R.id.main_row), key("kb.del").parent); assertSame(key("kb.del").parent, key("kb.enter").parent)
        // Returns which of the four keys carries the tv_ring tag; first throws if none does.
        fun ring() = listOf("kb.kbd", "kb.del", "kb.enter", "kb.voice").first { key(it).getTag(R.id.tv_ring) != null }
        fun remote(vararg codes: Int) = codes.forEach {
            ime.onKeyDown(it, KeyEvent(KeyEvent.ACTION_DOWN, it)); ime.onKeyUp(it, KeyEvent(KeyEvent.ACTION_UP, it)); idle()
        }
        val (left, right, ok) = listOf(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("kb.voice", ring())
        // The ring starts on voice. Two lefts move it to del, and center deletes "b" from "ab".
        remote(left, left); assertEquals("kb.del", ring())
        remote(ok); assertEquals("a", edit.text.toString())
        // Two rights return to voice, and center starts recording. way keeps the part of
        // Mic.report before the colon.
        remote(right, right, ok); val way = Mic.report.substringBefore(":")
        // startServer reset the level to 0, so after 1.6 s of real time the recording is silent.
        // The next press must report it, the server must see mic_silent and mic_probe events, and
        // a later attempt must use a different way.
        Thread.sleep(1600); remote(ok); assertEquals(s(R.string.tv_mic_silent), status)
        until { server.events.map { it.optString("event") }.containsAll(listOf("mic_silent", "mic_probe")) }
        remote(ok); assertNotEquals(way, Mic.report.substringBefore(":"))
    }

    @Test fun voiceEditRefusals() {
        // Each refusal is checked by opening the panel and long-pressing select, then reading the
        // status line.
        fun refused(why: Int, vararg a: Any) { tap("kb.kbd"); hold("kp.select"); assertEquals(s(why, *a), status) }
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        start(); refused(R.string.kb_task_empty)
        // 3001 characters is one over the 3000 limit named in the message.
        start("x".repeat(3001)); refused(R.string.kb_task_long, 3000)
        start("pass") { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }; refused(R.string.kb_task_secret)
        // The field's connection refuses every context menu action, which the keyboard reports as
        // k_not_here.
        start("text", { object : EditText(it) { override fun onCreateInputConnection(o: EditorInfo): InputConnection =
            object : InputConnectionWrapper(super.onCreateInputConnection(o), false) { override fun performContextMenuAction(id: Int) = false } } })
        refused(R.string.k_not_here)
        // A locked keyguard is refused with the same message as a password field.
        keyguard.setKeyguardLocked(true); start("text"); refused(R.string.kb_task_secret); keyguard.setKeyguardLocked(false)
        prefs.linkForced = "http://127.0.0.1:9"; Link.check(prefs, true); until { Link.down }
        start("text"); refused(R.string.kb_task_offline)
    }

    @Test fun voiceEditOfTheWholeFieldUndoGoneClipboardAndCancel() {
        // Trace: the whole field becomes "MAKE THIS LOUD". Inserting x at 2 makes undo report
        // gone.
        start("make this loud"); task("upper")
        until { edit.text.toString() == "MAKE THIS LOUD" }
        edit.text.insert(2, "x"); sync(); tap("kb.undo"); assertEquals(s(R.string.kb_undo_gone), status)
        // While the text is being written, the selection moves from 0..5 to 6..10, so the result
        // "maxke" goes to the clipboard instead of the field.
        server.pace = 800; select(0, 5); task("lower")
        until { status.startsWith("Writing") }; select(6, 10)
        until { status == s(R.string.kb_task_clip) }
        assertEquals("maxke", clip.primaryClip!!.getItemAt(0).text.toString())
        select(0, 5); task("lower"); until { status.startsWith("Writing") }
        // Cancel while writing must reach /edit/cancel on the server and leave "MAxKE THIS LOUD"
        // untouched.
        tap("kb.cancel"); until { server.requests.any { it.path == "/edit/cancel" } }
        assertEquals(s(R.string.kb_cancelled), status); assertEquals("MAxKE THIS LOUD", edit.text.toString())
    }

    @Test fun enterFollowsTheEditorAction() {
        // Editor action ids go into acts as they are, and Enter key presses as negative key codes,
        // so the two kinds stay apart.
        val acts = ArrayList<Int>()
        fun enter(opts: Int, single: Boolean = true) {
            start { isSingleLine = single; imeOptions = opts
                setOnEditorActionListener { _, a, _ -> acts += a; true }
                setOnKeyListener { _, k, e -> if (e.action == KeyEvent.ACTION_DOWN) acts += -k; true } }
            tap("kb.kbd", "kp.enter"); idle()
        }
        val (send, search, none) = listOf(EditorInfo.IME_ACTION_SEND, EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_FLAG_NO_ENTER_ACTION)
        enter(send); assertEquals(s(R.string.k_act_send), key("kp.enter").contentDescription)
        enter(search or none); enter(send or none)
        // The expected list is send, then search despite the no-enter flag, then a plain Enter key
        // for send with that flag.
        assertEquals(listOf(send, search, -KeyEvent.KEYCODE_ENTER), acts)
        // On a multi-line field with the no-enter flag, the key inserts a newline.
        enter(send or none, false); assertEquals("\n", edit.text.toString())
    }
}
