/*
 * Drives SettingsActivity, WordsActivity, DevMode and the history export under Robolectric against
 * a StubServer started before each test and stopped after it. Views are found by tap name and
 * clicked, and the main looper is idled so dialogs and posted work settle before any assertion.
 * What left the device is read back from the server's requests, events, feedback and forget count,
 * with until polling wherever sending happens off the main thread. Stored state is checked through
 * Prefs and through whether the outbox file exists.
 */
package ai.zendanex.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.io.FileNotFoundException
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The settings screen (issue 10): its rows, help with development and DevMode's queue, words, export. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var server: StubServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = Prefs(app)
    /**
     * DevMode's queue is kept in this file, and the tests take its existence to mean entries are
     * still waiting to be sent.
     */
    private val outbox get() = File(app.filesDir, "devmode_outbox.json")

    @Before fun up() { server = startServer() }
    @After fun down() { server.stop() }

    @Test fun settingGoesOutWithHelpOnAndHelpOffForgetsTheDevice() {
        val c = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val a = c.get()
        // Turning help on raises two dialogs. The first yes confirms, and the second, checked
        // next, asks about taps; accepting it sets all three flags.
        a.press("settings.help_dev"); yes()
        assertEquals(a.getString(R.string.taps_ask), shadowOf(dialog()).message); yes()
        assertTrue(prefs.helpDev && prefs.tapsConsent && prefs.tapsAsked)
        assertEquals(View.VISIBLE, a.find("settings.kbps").visibility)
        c.pause().resume()
        // Item 1 is the second choice in the return-mode list, which the next line expects to be
        // stored as close.
        a.press("settings.return"); shadowOf(dialog()).clickOnItem(1); idle()
        assertEquals("close", prefs.returnMode)
        c.pause()
        // The upload is awaited after the pause. The last accepted /client-event must carry the
        // recorded taps, including the press on the return row.
        until { server.events.any { it.getString("event") == "ui" } }
        val sent = server.requests.last { it.path == "/client-event" && it.code == 200 }
        assertTrue(JSONObject(sent.text).getJSONArray("taps").toString().contains("settings.return"))
        // The X-Client header is Base64 of a JSON object, and its return field must already hold
        // the mode chosen above.
        assertEquals("close", JSONObject(String(Base64.getDecoder().decode(sent.header("X-Client")))).getString("return"))
        c.resume(); a.press("settings.help_dev"); yes()
        // The row's label changes only once turning off has finished, so polling it waits for the
        // forget request.
        until { a.text("settings.help_dev").endsWith(a.getString(R.string.n_help_dev_off)) }
        assertTrue(server.forgets == 1 && !prefs.forgetPending)
        assertFalse(prefs.helpDev || outbox.exists())
        assertEquals(View.GONE, a.find("settings.kbps").visibility)
    }

    @Test fun devModeQueueSendsForgetFirstKeepsOrderLimitAndRetries() {
        // Only the next /forget is expected to fail, because the flush below sends it with code
        // 200, so the failed forget has to stay pending.
        server.fail("/forget", 503)
        DevMode.turnOff(app)
        until { server.requests.any { it.path == "/forget" && it.code == 503 } }
        assertTrue(prefs.forgetPending)
        // The link points at port 1 on loopback, where nothing answers, so the events and the
        // rating queue up instead of going out.
        prefs.linkForced = "http://127.0.0.1:1"
        DevMode.turnOn(app)
        DevMode.event(app, null, "ui")
        for (i in 0..99) DevMode.event(app, null, "e$i")
        DevMode.rate(app, "r1", "good", "tr", "a", "b")
        prefs.linkForced = server.url
        DevMode.flush(app)
        until { server.feedback.size == 1 }
        val sent = server.requests.filter { it.code == 200 && it.path != "/register" }.map { it.path }
        // Worked count: 101 events plus one rating make 102 entries, but only 99 events and the
        // feedback, 100 in all, arrive. So the queue keeps the newest 100 and drops the oldest
        // two, ui and e0, and the pending forget goes out before all of them.
        assertEquals(listOf("/forget") + List(99) { "/client-event" } + "/feedback", sent)
        assertEquals((1..99).map { "e$it" }, server.events.map { it.getString("event") })
        // 5xx keeps the entry for the next flush; another 4xx drops it.
        server.fail("/client-event", 503)
        DevMode.event(app, null, "x")
        until { server.requests.any { it.code == 503 && it.path == "/client-event" } }
        assertTrue(outbox.exists())
        server.fail("/client-event", 404)
        DevMode.flush(app)
        until { !outbox.exists() }
        DevMode.event(app, null, "y")
        // The server already had 99 events, so reaching 100 with y last means x, dropped after the
        // 404, was never delivered.
        until { server.events.size == 100 }
        assertEquals("y", server.events.last().getString("event"))
    }

    @Test fun wordsAreCleanedCappedAndCounted() {
        val c = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        c.get().press("settings.words")
        val w = Robolectric.buildActivity(WordsActivity::class.java, shadowOf(c.get()).nextStartedActivity).setup().get()
        (w.find("words.field") as EditText).setText("  New   York \nnew york\n\n${"x".repeat(70)}\n" + (1..120).joinToString("\n") { "w$it" })
        w.press("words.save")
        // Dropping the blank line and the second, differently cased New York leaves 122 lines.
        // Spaces are collapsed, the 70-character line is cut to 60, and only the first 100 are
        // kept.
        assertEquals(100, prefs.userWords.size)
        assertEquals(listOf("New York", "x".repeat(60), "w1"), prefs.userWords.take(3))
        c.pause().resume()
        assertTrue(c.get().text("settings.words").contains(c.get().getString(R.string.n_words, 100)))
    }

    @Test fun returnModeFallsBackAndTheFixHintLeadsToAccessibility() {
        assertEquals("app", prefs.returnMode)
        // An unrecognised return_mode with auto_return false is read back as off.
        app.getSharedPreferences("voicekw", 0).edit().putBoolean("auto_return", false).putString("return_mode", "bogus").commit()
        assertEquals("off", prefs.returnMode)
        val a = Robolectric.buildActivity(SettingsActivity::class.java,
            Intent(app, SettingsActivity::class.java).putExtra(ReturnHint.EXTRA_FIX, true)).setup().get()
        // Opened with EXTRA_FIX, the screen marks the return row with the off hint and raises a
        // dialog whose yes leads to the system's accessibility settings.
        assertTrue(a.text("settings.return").contains(a.getString(R.string.return_off_hint)))
        assertEquals(a.getString(R.string.ret_hint_dialog), shadowOf(dialog()).message)
        yes()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).nextStartedActivity.action)
    }

    @Test fun exportWritesTheConversationServedReadOnly() {
        TrHistory.clear(app)
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        a.press("settings.export")
        assertEquals(a.getString(R.string.toast_history_empty), ShadowToast.getTextOfLatestToast())
        TrHistory.add(app, TrHistory.Line(true, "hello", "hola", null, 1))
        TrHistory.add(app, TrHistory.Line(false, "bien", "fine", null, 2))
        a.press("settings.export")
        // Export starts a chooser whose wrapped intent carries a content URI as EXTRA_STREAM.
        // Lines added with true are written as Me and those with false as Partner.
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("Conversation\n\nMe: hello\nhola\n\nPartner: bien\nfine\n", app.contentResolver.openInputStream(uri)!!.reader().readText())
        // A URI whose encoded path starts with ../ must not open a file beside the exported one,
        // so the provider throws FileNotFoundException.
        assertThrows(FileNotFoundException::class.java) {
            app.contentResolver.openInputStream(Uri.parse("content://${ExportProvider.AUTHORITY}/..%2Fshared_prefs"))
        }
    }

    private fun Activity.find(name: String): View = find(window.decorView, name)!!
    private fun Activity.press(name: String) { find(name).performClick(); idle() }
    private fun Activity.text(name: String) = (find(name) as TextView).text.toString()
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    private fun yes() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
