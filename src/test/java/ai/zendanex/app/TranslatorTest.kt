/*
 * Drives TranslatorActivity and TrashActivity under Robolectric against a StubServer started
 * before each test, with ShadowMic turning a held mic press into the words set in ShadowMic.words.
 * A test presses the mic through synthetic touch events in hold, then polls with until for server
 * requests and the hint text. It then inspects TrHistory and the prompter views, read by
 * reflection. reset clears TrHistory's static lists, so the next read loads from files; that is
 * how persistence and trash expiry are checked. Views are found by walking the view tree for
 * R.id.tap_name tags.
 */
package ai.zendanex.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.media.MediaFormat
import android.media.MediaPlayer
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/** The conversation translator and its trash (issue 7) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMic::class])
class TranslatorTest {
    private lateinit var server: StubServer
    private lateinit var a: TranslatorActivity
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = Prefs(app)
    /**
     * A getter, so each access reads the field of the current activity; it only works after open
     * has set a.
     */
    private val prompter get() = ReflectionHelpers.getField<Prompter>(a, "prompter")
    /**
     * Unlike v, this matches the R.id.tap_area tag, not R.id.tap_name; first throws if no view
     * carries "dlg.hint".
     */
    private val hint get() = (all(a).first { it.getTag(R.id.tap_area) == "dlg.hint" } as TextView).text.toString()

    /**
     * reset runs before the pair is set so the test never sees lines cached by an earlier test;
     * the en-es pair is why translations are expected as "[es] …".
     */
    @Before fun up() { server = startServer(); reset(); prefs.setTrLangs("en", "es") }
    @After fun down() = server.stop()

    @Test fun takeIsTranslatedKeptSpokenAndRated() {
        // The registered MPEG decoder copies each input buffer straight to output, so audio passes
        // through unchanged and the kept file can be compared as text at the check below.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG, ShadowMediaCodec.CodecConfig(2048, 4608) { i, o -> o.put(i) })
        // With helpDev on, the rating sent later is expected to carry the source text as "src".
        prefs.helpDev = true
        open(); ShadowMic.words = "hello world"; hold(1000)
        // Both conditions are needed: /speak being called is not enough, because the hint only
        // returns to tr_hint once the whole take has finished.
        until { server.bodies("/speak").isNotEmpty() && hint == s(R.string.tr_hint) }
        val l = TrHistory.lines(app).single()
        assertEquals(listOf(true, "hello world", "[es] hello world", "en-es"), listOf(l.mine, l.first, l.second, l.langs))
        // The history line keeps the X-Request-Id sent with the /converse call, which ties the
        // line to that request and is sent back as the feedback id.
        assertEquals(server.requests.first { it.path == "/converse" }.header("X-Request-Id"), l.rid)
        assertEquals("hello world", l.audio!!.readText())
        assertEquals("es", server.bodies("/speak")[0].getString("lang"))
        val row = prompter.mine.list.getChildAt(0)
        // The row in the own half shows only the translation, not the spoken text.
        assertEquals(listOf("[es] hello world"), all(row).filterIsInstance<TextView>().map { it.text.toString() })
        v("rate.up", row).performClick()
        until { server.feedback.isNotEmpty() }
        assertEquals(listOf(l.rid, "up", "hello world"), server.feedback[0].let { listOf(it["id"], it["rating"], it["src"]) })
        // Dropping the cached lists and reading again proves the "up" rating was written to disk,
        // not just kept in memory.
        reset()
        assertEquals("up", TrHistory.lines(app).single().rating)
    }

    @Test fun errorsOfATake() {
        open()
        // A 100 ms hold is rejected locally, so the hint is already set after idle and needs no
        // until.
        hold(100); assertEquals(s(R.string.tr_too_short), hint)
        hold(1000, MotionEvent.ACTION_CANCEL); assertEquals(s(R.string.tr_cancelled), hint)
        ShadowMic.words = ""; hold(1000); until { hint == s(R.string.tr_not_heard) }
        ShadowMic.words = "hi"
        // After this, each remaining take still has words, so only the failing step changes from
        // case to case.
        server.fail("/converse", 500); hold(1000); until { hint == app.getString(R.string.err_generic, "HTTP 500") }
        server.fail("/speak", 500); hold(1000); until { hint == s(R.string.tr_voice_failed) }
        // Nothing listens on port 1 of the loopback address, so the connection is refused and the
        // take ends as offline.
        prefs.linkForced = "http://127.0.0.1:1"; hold(1000); until { hint == s(R.string.tr_offline) }
        // Of all these failed takes, exactly one line is kept, and the audio folder holds only
        // that line's file.
        assertEquals(listOf(TrHistory.lines(app).single().audio), TrHistory.audioDir(app).listFiles()!!.toList())
    }

    @Test fun swapTurnsEarlierLinesToTheOtherHalf() {
        TrHistory.add(app, TrHistory.Line(true, "hello", "[de] hello", null, 0, langs = "en-de"))
        prefs.setTrLangs("en", "de")
        open()
        // Earlier lines stay hidden until the history toggle is pressed.
        assertEquals(0, prompter.mine.list.childCount)
        click("dlg.history")
        assertEquals(s(R.string.tr_history_now), prompter.historyLabel.text.toString())
        assertEquals(1, prompter.mine.list.childCount)
        // Picking "de" as the source while "de" is already the target swaps the pair instead of
        // making it de-de.
        click("dlg.from"); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Prefs.LANGUAGES.indexOf("de"))
        assertEquals(listOf("de", "en", s(R.string.tr_swapped)), listOf(prefs.trFirst, prefs.trSecond, ShadowToast.getTextOfLatestToast()))
        // The line was recorded as en-de; after the swap its languages run opposite to the current
        // pair, so it shows in the partner half.
        assertEquals("[de] hello", (all(prompter.partner).first { it is TextView } as TextView).text.toString())
        click("dlg.to"); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Prefs.LANGUAGES.indexOf("ru"))
        // With de-ru, which is neither en-de nor its reverse, the line is expected back in the own
        // list.
        assertEquals(listOf("de", "ru", 1), listOf(prefs.trFirst, prefs.trSecond, prompter.mine.list.childCount))
        // A line made without langs is shown as its own mine flag says.
        assertTrue(Shown(TrHistory.Line(true, "a", "b", null, 0), prefs).mine)
    }

    @Test fun undoAndWipeMoveLinesToTheTrashWhereTheyExpire() {
        open()
        click("dlg.undo"); assertEquals(s(R.string.toast_history_empty), ShadowToast.getTextOfLatestToast())
        // Lines are added after the screen opened; the next check shows that the list follows
        // TrHistory without reopening.
        repeat(3) { TrHistory.add(app, TrHistory.Line(true, "a$it", "b$it", null, System.currentTimeMillis())) }
        assertEquals(3, prompter.mine.list.childCount)
        click("dlg.undo")
        // Lines followed by trash still read a0, a1, a2, so undo moved only the newest line, a2,
        // to the trash.
        assertEquals(listOf("a0", "a1", "a2"), (TrHistory.lines(app) + TrHistory.trash(app)).map { it.first })
        click("dlg.wipe"); ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(listOf(0, 3, 0), listOf(TrHistory.lines(app).size, TrHistory.trash(app).size, prompter.mine.list.childCount))
        val old = File(TrHistory.audioDir(app), "old.aac").apply { writeText("x") }
        val day = 86_400_000L; val now = System.currentTimeMillis()
        // Overwriting the trash file replaces the three wiped entries with two, deleted 31 and 29
        // days ago; both name old.aac.
        File(app.filesDir, "tr_trash.json").writeText(JSONArray(listOf(now - 31 * day, now - 29 * day).map {
            JSONObject().put("mine", true).put("first", "$it").put("second", "").put("audio", "old.aac").put("deleted", it) }).toString())
        reset()
        // Only the 29-day entry survives the reload, so the cut-off lies between 29 and 31 days.
        assertEquals(listOf("${now - 29 * day}"), TrHistory.trash(app).map { it.first })
        // The audio file of the expired entry is deleted when it expires.
        assertFalse(old.exists())
    }

    @Test fun trashListsPlaysCopiesAndEmpties() {
        val f = File(TrHistory.audioDir(app), "t.aac").apply { writeText("x") }
        // Without this media info, ShadowMediaPlayer could not prepare t.aac; 1000 is its duration
        // in ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.absolutePath), ShadowMediaPlayer.MediaInfo(1000, 0))
        TrHistory.add(app, TrHistory.Line(true, "hi", "[es] hi", f, 1))
        // gone.aac is never written and has no media info, so playing this line is expected to
        // fail.
        TrHistory.add(app, TrHistory.Line(false, "[en] hola", "hola", File(f.parent, "gone.aac"), 2))
        TrHistory.clear(app)
        val t = Robolectric.buildActivity(TrashActivity::class.java).setup().get()
        // The partner line is found by its second text, "hola", since that row is expected to show
        // it.
        val (mine, other) = listOf("hi", "hola").map { w -> all(t).first { it.getTag(R.id.tap_name) == "trash.line" && all(it).any { v -> (v as? TextView)?.text == w } } }
        mine.performClick()
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(ReflectionHelpers.getField<MediaPlayer>(t, "player")).state)
        other.performClick(); assertEquals(s(R.string.play_failed), ShadowToast.getTextOfLatestToast())
        mine.performLongClick()
        // A long press copies both texts of the line, joined by a newline.
        assertEquals("hi\n[es] hi", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        v("trash.empty", t.window.decorView).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        // Emptying the trash deletes the entries and their audio files.
        assertEquals(listOf(0, false), listOf(TrHistory.trash(app).size, f.exists()))
        assertTrue(all(t).any { (it as? TextView)?.text == s(R.string.trash_none) })
    }

    /**
     * The extra idle runs work the activity posted during setup.
     */
    private fun open() { a = Robolectric.buildActivity(TranslatorActivity::class.java).setup().get(); idle() }

    /** TrHistory keeps its lists for the process; a test starts from the disk. */
    private fun reset() { for (f in listOf("lines", "trash")) ReflectionHelpers.setStaticField(TrHistory::class.java, f, null) }

    /** Holds the mic for [ms], then lifts (or loses) the finger. */
    private fun hold(ms: Long, end: Int = MotionEvent.ACTION_UP) {
        val m = v("dlg.mic"); val t = SystemClock.uptimeMillis()
        m.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // Under Robolectric's paused looper, idleFor also moves SystemClock ahead, so the app sees
        // the press as lasting ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // The lift keeps the same down time t, so both events belong to one gesture.
        m.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), end, 1f, 1f, 0)); idle()
    }

    /**
     * Visits views depth-first, parent before children. An Activity starts from its decor view;
     * any other non-View root fails the cast.
     */
    private fun all(root: Any): List<View> = (root as? Activity)?.let { all(it.window.decorView) }
        ?: listOf(root as View) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    /**
     * first throws when no view has the tag, and the default root needs open to have run.
     */
    private fun v(name: String, root: Any = a) = all(root).first { it.getTag(R.id.tap_name) == name }
    private fun click(name: String) { v(name).performClick(); idle() }
    private fun s(id: Int) = app.getString(id)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
