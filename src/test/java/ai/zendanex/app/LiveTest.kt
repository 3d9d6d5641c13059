/*
 * Exercises live transcription end to end in Robolectric: LiveActivity, Live, LiveService, Summary
 * and SummaryActivity, against StubServer, with ShadowMic writing the said words into the
 * recorder's output file. Live and Summary hold process-wide state that tests read directly
 * (phase, pars, text(), error). down therefore stops any take, waits for IDLE, and clears both
 * along with the microphone before stopping the server. Views are found through the Host.kt find
 * by their tap_name or tap_area tag, and waits use the Host.kt until with up to 20 s of real time,
 * because answers arrive on other threads.
 */
package ai.zendanex.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.os.Looper.getMainLooper
import android.view.MotionEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import java.time.Duration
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

/** Live transcription (issue 8): the live screen, Live's rules, LiveService and the summary. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMic::class])
class LiveTest {
    private lateinit var server: StubServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun up() { ShadowMic.forget(); server = startServer() }

    @After fun down() {
        Live.stop(app); until(20) { Live.phase == Live.Phase.IDLE }
        // runCatching covers tests that have already stopped the server themselves.
        Live.clear(); Summary.forget(app); ShadowMic.forget(); runCatching { server.stop() }
    }

    @Test fun saidWordsBecomeParagraphsOnScreenAndASummary() {
        val live = Robolectric.buildActivity(LiveActivity::class.java).setup().get()
        // The words are a greeting, a blank line and forty one-line sentences; level 32767 must
        // show as a full meter of 100.
        ShadowMic.words = "Hello all.\n\n" + (1..40).joinToString("") { "Point $it of the plan was agreed by everyone.\n" }
        ShadowMic.level = 32767
        live.view("live.go").performClick()
        shadowOf(getMainLooper()).idle()
        assertEquals(100, (live.view("live.level") as ProgressBar).progress)
        until(20) { live.text("live.text").contains("Point 40") }
        // Text said without a newline must appear after "everyone." with a space. Once the take
        // stops, it must read "everyone, and the rest", with the full stop replaced by a comma.
        ShadowMic.say("and the rest")
        until(20) { live.text("live.text").endsWith("everyone. and the rest") }
        // the notification's action stops the take
        val service = Robolectric.buildService(LiveService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        service.onStartCommand(shadowOf(shadowOf(service).lastForegroundNotification.actions[0].actionIntent).savedIntent, 0, 2)
        until(20) { Live.phase == Live.Phase.IDLE }
        assertEquals(LiveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(live.text("live.text").startsWith("Hello all.\n\nPoint 1 of the plan was agreed by everyone. Point 2 of"))
        assertTrue(live.text("live.text").endsWith("everyone, and the rest"))

        // The first summary fails with 500. Retry must then succeed with two lines, the first
        // starting with the greeting.
        server.fail("/summary", 500)
        assertEquals(View.VISIBLE, live.view("live.summary").visibility)
        live.view("live.summary").performClick()
        val sum = Robolectric.buildActivity(SummaryActivity::class.java, shadowOf(live).nextStartedActivity).setup().get()
        until(20) { Summary.phase == Summary.Phase.FAILED }
        assertEquals(app.getString(R.string.sum_failed), sum.text("sum.status"))
        sum.view("sum.retry").performClick()
        until(20) { Summary.phase == Summary.Phase.DONE }
        assertEquals(2, sum.text("sum.text").lines().size)
        assertTrue(sum.text("sum.text").startsWith("Hello all.\n"))
    }

    @Test fun screenPicksLanguagesCopiesClearsAndShowsEveryNote() {
        val live = Robolectric.buildActivity(LiveActivity::class.java).setup().get()
        fun note(id: Int) = until(20) { live.text("live.note") == app.getString(id) }
        // Choosing item 2 for from and item 6 for to must send en and de, as the /live body check
        // below shows.
        live.view("live.from").performClick(); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        live.view("live.to").performClick(); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6)
        // While the server is in trouble the note shows live_trouble. Once it recovers, "Hello" is
        // shown tagged with the target language, as "[de] Hello".
        server.trouble = true
        live.view("live.go").performClick()
        assertEquals(app.getString(R.string.live_wait), live.text("live.note"))
        note(R.string.live_trouble)
        server.trouble = false
        ShadowMic.say("Hello\n")
        until(20) { live.text("live.text") == "[de] Hello" }
        note(R.string.live_on_lang)
        live.view("live.copy").performClick()
        assertEquals("[de] Hello", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        live.view("live.clear").performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(getMainLooper()).idle()
        assertEquals("", live.text("live.text"))
        server.bodies("/live")[0].let { assertEquals("en", it.getString("from")); assertEquals("de", it.getString("to")) }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9)) // the recorder's file stops growing
        until(20) { Live.phase == Live.Phase.IDLE }
        // With 9 s of fake time and no new words, the take must end and the note must change to
        // live_mic_lost.
        note(R.string.live_mic_lost)

        // A 503 on /live gives live_busy, and a stopped server gives live_no_link.
        server.fail("/live", 503)
        live.view("live.go").performClick()
        note(R.string.live_busy)
        Live.stop(app); until(20) { Live.phase == Live.Phase.IDLE }
        server.stop()
        live.view("live.go").performClick()
        note(R.string.live_no_link)
    }

    @Test fun linesJoinAndParagraphsBreak() {
        // Trace: a line starting in lower case joins the previous one, turning "world." into
        // "world,". A line after "Mr." joins with a space. A blank line breaks the paragraph, and
        // ¶ starts a new one and is dropped, giving three.
        take("Hello world.\nand more.\nNext Mr.\nsmith came\n\nNew one\n¶Marked one\n")
        until(20) { Live.pars.size == 3 }
        assertEquals(listOf("Hello world, and more. Next Mr. smith came", "New one", "Marked one"), Live.pars)
        Live.stop(app); until(20) { Live.phase == Live.Phase.IDLE }
        take("again\n") // a new take is a paragraph of its own
        until(20) { Live.pars.size == 4 }
        assertEquals("again", Live.pars[3])
    }

    @Test fun backlogSkipsAheadAndALostSessionReopens() {
        // Only the newest audio is uploaded: the first chunk must be 160000 bytes and "old words"
        // must never appear. After server.lose, new words must open a second /live session.
        take("old words\n" + "x".repeat(1_500_000) + "\nnew words\n")
        until(20) { Live.text().endsWith("new words") }
        assertFalse(Live.text().contains("old"))
        assertEquals(160_000, server.requests.first { it.path.startsWith("/live/") }.body.size)
        server.lose()
        ShadowMic.say("two\n")
        until(20) { Live.text().endsWith("two") }
        assertEquals(2, server.requests.count { it.path == "/live" })
    }

    @Test fun summaryRunsOncePerTextLeavingCancelsAndFailuresSayWhy() {
        val text = "A first sentence. " + "y".repeat(2500)
        // The same text must cause one /summary request, and a new SummaryActivity must show the
        // stored result.
        Summary.start(app, text, "en")
        until(20) { Summary.phase == Summary.Phase.DONE }
        Summary.start(app, text, "en")
        assertEquals(1, server.requests.count { it.path == "/summary" })
        var sum = Robolectric.buildActivity(SummaryActivity::class.java).setup().get()
        assertEquals(Summary.text, sum.text("sum.text"))

        // With pace 5000, the longer text must report part 1 of 3, and leaving with back must
        // return to IDLE and send /summary/cancel.
        server.pace = 5000
        Summary.start(app, "$text more", "en")
        sum = Robolectric.buildActivity(SummaryActivity::class.java).setup().get()
        until(20) { sum.text("sum.status") == app.getString(R.string.sum_working_parts, 1, 3, "0:00") }
        sum.view("sum.back").performClick()
        assertEquals(Summary.Phase.IDLE, Summary.phase)
        until(20) { server.bodies("/summary/cancel").isNotEmpty() }

        // A 413 message is shown as given, and an unreachable server gives err_no_internet.
        server.fail("/summary", 413, "The text is over the limit")
        Summary.start(app, text, "de")
        until(20) { Summary.phase == Summary.Phase.FAILED }
        assertEquals("The text is over the limit", Summary.error)
        // A second server is started and stopped at once, so its url has no listener.
        Prefs(app).linkForced = StubServer.start().apply { stop() }.url // nothing answers there
        Summary.start(app, text, "es")
        until(20) { Summary.phase == Summary.Phase.FAILED }
        assertEquals(app.getString(R.string.err_no_internet), Summary.error)
    }

    @Test fun pinchSizesTheTextForTheNextVisit() {
        // Each call builds a fresh activity, so the second check shows that the pinched size is
        // kept for the next visit.
        fun body() = Robolectric.buildActivity(LiveActivity::class.java).setup().get().view("live.text") as TextView
        val text = body(); val size = text.textSize
        // two fingers 100, 300, then 600 px apart: twice as large
        fun touch(action: Int, n: Int, span: Float) = text.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n,
            Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } },
            Array(n) { MotionEvent.PointerCoords().apply { x = 100f + it * span; y = 100f } }, 0, 0, 1f, 1f, 0, 0, 0, 0))
        touch(MotionEvent.ACTION_DOWN, 1, 0f)
        // The pointer index goes into the action bits, so this marks finger 1 going down.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100f)
        touch(MotionEvent.ACTION_MOVE, 2, 300f); touch(MotionEvent.ACTION_MOVE, 2, 600f)
        assertEquals(size * 2, text.textSize, 0.5f)
        assertEquals(size * 2, body().textSize, 0.5f)
    }

    /**
     * Live.start must return true, so a take that fails to start stops the test here.
     */
    private fun take(words: String) { ShadowMic.words = words; assertTrue(Live.start(app)) }

    private fun Activity.view(name: String) = find(window.decorView, name)!!
    private fun Activity.text(name: String) = (view(name) as TextView).text.toString()
}
