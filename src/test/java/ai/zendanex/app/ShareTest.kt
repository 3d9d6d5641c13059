/*
 * Drives ShareActivity under Robolectric against a StubServer, with native graphics so TextView
 * layouts have real line and glyph positions for tap() to aim at. Each test opens the activity
 * with some intent, clicks named views and waits with done() while the activity is busy. The
 * assertions expect a translation to come back as the target language code in brackets followed by
 * the source text. Requests are read back from the server by path.
 */
package ai.zendanex.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowToast

/** The text translator (issue 6) against the stand-in server; real text layout for the reader's tap offsets. */
@RunWith(RobolectricTestRunner::class) @GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareTest {
    private lateinit var server: StubServer
    private lateinit var a: ShareActivity
    private val app get() = RuntimeEnvironment.getApplication()
    private val clip get() = app.getSystemService(ClipboardManager::class.java)
    private val field get() = v("text.field") as EditText

    @Before fun up() { server = startServer() }
    @After fun down() = server.stop()

    @Test fun translatesTypedTextAndCopiesIt() {
        open()
        field.setText("hello world"); press("text.translate"); done()
        // A finished translation leaves the editor for the reader, which shows the source under
        // the tx_from label.
        assertFalse(a.editing)
        assertEquals("[es] hello world", a.translation.text.toString())
        assertEquals(s(R.string.tx_from) + "\nhello world", a.original.text.toString())
        press("text.copy")
        assertEquals("[es] hello world", clip.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test fun listensToTheTranslation() {
        // Registers an MPEG audio decoder that copies input to output, so the /speak reply can be
        // decoded and played. The listener adds up the bytes written to AudioTrack.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG, ShadowMediaCodec.CodecConfig(2048, 4608) { i, o -> o.put(i) })
        var heard = 0
        ShadowAudioTrack.addAudioDataListener { _, b, _ -> heard += b.size }
        open(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "привет")); done()
        press("text.listen")
        // While the audio loads, the button ends with the wait label. It goes back to the listen
        // label once playback has produced data.
        assertTrue((v("text.listen") as TextView).text.endsWith(s(R.string.sh_listen_wait)))
        until { heard > 0 && (v("text.listen") as TextView).text.endsWith(s(R.string.sh_listen)) }
        assertEquals("[en] привет", server.bodies("/speak")[0].getString("text"))
    }

    @Test fun directionFoundByServerOrSwappedByHandAndReplacesSelection() {
        open(Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "привет")); done()
        assertEquals("[en] привет", a.result)
        assertTrue((v("text.langs") as TextView).text.contains(s(R.string.tx_auto_small)))
        press("text.swap"); done()
        assertEquals("[ru] привет", a.result)
        press("text.swap"); done()
        a.editOriginal(0); field.setText("hello"); press("text.translate"); done()
        assertEquals("[es] hello", a.result)
        // Each step makes one request except the last: hello first goes auto>en and is then sent
        // again as en>es, and the result shown is the Spanish one.
        assertEquals(listOf("auto>en", "en>ru", "auto>en", "auto>en", "en>es"),
            server.bodies("/translate").map { it.getString("from") + ">" + it.getString("to") })
        press("text.replace")
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        // For PROCESS_TEXT the activity finishes with RESULT_OK and returns the translation as
        // EXTRA_PROCESS_TEXT, which the calling app uses to replace its selection.
        assertEquals("[es] hello", shadowOf(a).resultIntent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT).toString())
    }

    @Test fun styledTextKeepsItsStylingBothWays() {
        ShareActivity.translateText(app, "hello world", "<p dir=\"ltr\"><b>hello</b> world</p>")
        open(shadowOf(app).nextStartedActivity); done()
        // The HTML version is sent with html set to true and keeps its bold tag, and the result
        // comes back with bold spans.
        assertTrue(server.bodies("/translate")[0].let { it.getBoolean("html") && "<b>hello</b>" in it.getString("text") })
        assertTrue(Rich.hasBold(a.result))
        clip.setPrimaryClip(ClipData.newHtmlText("", "big day", "<i>big</i> <b>day</b>"))
        // Pasting an HTML clip keeps its bold span, while the field's plain text matches the
        // clip's text version.
        a.editOriginal(0); field.text.clear(); field.onTextContextMenuItem(android.R.id.paste)
        assertTrue(Rich.hasBold(field.text) && field.text.toString() == "big day")
    }

    @Test fun readerTapsEditWhereTapped() {
        open(); field.setText("hello world"); press("text.translate"); done()
        tap(a.translation, 3)
        // A tap right after a result leaves the reader as it is. Once a second has passed, the
        // same tap opens the editor.
        assertFalse(a.editing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        tap(a.translation, 3)
        // Tapping the translation edits the translation itself, with the cursor on the tapped
        // character.
        assertEquals("[es] hello world" to 3, field.text.toString() to field.selectionStart)
        field.setText("hello world"); press("text.translate"); done()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Offsets in the original view include its label prefix. Prefix length plus 6 therefore
        // lands on the w, and the cursor ends at 6 in hello world.
        tap(a.original, a.originalPrefix().length + 6)
        assertEquals("hello world" to 6, field.text.toString() to field.selectionStart)
    }

    @Test fun messages() {
        open(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, " "))
        toast(R.string.tx_nothing)
        press("text.translate"); toast(R.string.tx_empty)
        press("text.paste"); toast(R.string.tx_clip_empty)
        clip.setPrimaryClip(ClipData.newPlainText("", "hello")); press("text.paste"); toast(R.string.tx_pasted)
        server.fail("/translate", 500)
        press("text.translate"); done(); toast(R.string.tx_failed_edit)
        // A failed translation started from the editor keeps the editor open.
        assertTrue(a.editing)
        val ic = field.onCreateInputConnection(EditorInfo())
        server.fail("/translate", 500)
        // Through the input connection, the private command translates the field in place. The
        // first attempt fails with a toast, and the second replaces the text.
        ic.performPrivateCommand("ai.zendanex.app.TRANSLATE_FIELD", null); done(); toast(R.string.tx_failed)
        ic.performPrivateCommand("ai.zendanex.app.TRANSLATE_FIELD", null); done()
        assertEquals("[es] hello", field.text.toString())
        Prefs(a).textSecond = "en"
        // With the second language set to en, translating this English text only yields
        // sh_text_same.
        field.setText("hello"); press("text.translate"); done(); toast(R.string.sh_text_same)
        server.fail("/speak", 500)
        press("text.listen"); until { ShadowToast.getTextOfLatestToast() == s(R.string.sh_no_audio) }
    }

    private fun open(i: Intent = Intent()) { a = Robolectric.buildActivity(ShareActivity::class.java, i).setup().get() }

    private fun s(id: Int) = a.getString(id)

    private fun toast(id: Int) = assertEquals(s(id), ShadowToast.getTextOfLatestToast())

    private fun v(name: String): View = find(a.window.decorView, name)!!

    private fun press(name: String) = assertTrue(v(name).performClick())

    private fun done() = until { !a.busy }

    /** A tap in the reader on [t]'s character [k]. */
    private fun tap(t: TextView, k: Int) {
        val l = t.layout; val line = l.getLineForOffset(k)
        // x adds the left edges of content and of the text view inside the reader to the glyph's
        // position. y takes the middle of the character's line and subtracts the reader's scroll,
        // so a line from 40 to 80 is hit at 60 minus scrollY.
        val x = a.content.left + t.left + t.totalPaddingLeft + l.getPrimaryHorizontal(k)
        val y = a.content.top + t.top + t.totalPaddingTop + (l.getLineTop(line) + l.getLineBottom(line)) / 2f - a.reader.scrollY
        val now = SystemClock.uptimeMillis()
        // Down and up at the same spot and time form a tap that goes through the reader's own
        // touch handling.
        for (e in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) a.reader.dispatchTouchEvent(MotionEvent.obtain(now, now, e, x, y, 0))
    }
}
