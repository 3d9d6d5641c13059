/*
 * Tests Update, UpdateActivity, the update offer in MenuActivity and News under Robolectric
 * against a StubServer. routeSite makes the server answer site paths, and it advertises version
 * 116, "5.26.0". Update's site requests run on threads named "update" and read the real clock. So
 * settle polls until no such thread is left, then drains the main looper, and later fakes elapsed
 * time by moving the stored stamps back. Notifications are read through the NotificationManager
 * shadow: id 2 for the update, id 3 for What's new.
 */
package ai.zendanex.app

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Update (version.json on the site, its offers, the update screen) and What's new, against the stand-in site. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private lateinit var server: StubServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Mode 0 is MODE_PRIVATE.
     */
    private val sp get() = app.getSharedPreferences("voicekw", 0)
    /**
     * Counts every request for version.json, including failed ones, since the test starts.
     */
    private val asked get() = server.requests.count { it.path == "/version.json" }

    @Before fun setUp() {
        server = startServer()
        routeSite(server)
        server.versionCode = 116; server.versionName = "5.26.0"
    }

    @After fun tearDown() = server.stop()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /** Time passes for Update (it reads the real clock): its stamps move back. */
    private fun later(minutes: Long) = sp.edit().apply {
        // A stamp moves back only if it is already stored, so no stamp is made up. Example:
        // later(59) turns a check made now into one made 59 minutes ago. commit writes at once, so
        // the next check sees it.
        for (k in listOf("upd_checked", "upd_offered")) if (sp.contains(k)) putLong(k, sp.getLong(k, 0) - minutes * 60_000)
    }.commit()

    /** Waits for the site requests (threads named "update") and what they post. */
    private fun settle() {
        val end = System.nanoTime() + 10_000_000_000
        // Each loop checks a 10 s deadline and fails the test with "timed out" once it passes.
        while (Thread.getAllStackTraces().keys.any { it.name == "update" }) { assertTrue("timed out", System.nanoTime() < end); Thread.sleep(10) }
        idle()
    }

    private fun view(a: Activity, name: String) = find(a.window.decorView, name)!!
    private fun text(a: Activity, name: String) = (view(a, name) as TextView).text.toString()
    private fun s(id: Int, vararg a: Any) = app.getString(id, *a)
    /**
     * Returns null if the callback did not run by the time settle returns.
     */
    private fun check(): Update.Info? { var due: Update.Info? = null; Update.check(app) { due = it }; settle(); return due }
    private fun screen(i: Intent = Intent(app, UpdateActivity::class.java)) =
        Robolectric.buildActivity(UpdateActivity::class.java, i).setup().also { settle() }

    @Test fun keyboardFindsANewerVersionOffersItAndTheUpdateScreenInstallsIt() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val field = EditText(a).also { a.setContentView(it) }
        val ime = Robolectric.buildService(VoiceIme::class.java).create().get()
        // The input view must exist before input starts, as it would when the system binds the
        // keyboard.
        ime.setInputView(ime.onCreateInputView())
        val ei = EditorInfo()
        // doStartInput is hidden, so it is called by reflection with the field's connection, as
        // the system does when the field gets focus.
        ReflectionHelpers.callInstanceMethod<Any>(ime, "doStartInput", ClassParameter.from(InputConnection::class.java, field.onCreateInputConnection(ei)),
            ClassParameter.from(EditorInfo::class.java, ei), ClassParameter.from(Boolean::class.javaPrimitiveType, false))
        ime.onStartInputView(ei, false)
        settle()
        ime.onFinishInputView(true)
        // The offer is expected as notification id 2 once the keyboard has been shown and put
        // away.
        val n = nm.getNotification(2)
        assertEquals(s(R.string.upd_notify, "5.26.0"), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // Opening the screen with the notification's saved intent matches a tap on it; settle
        // waits for the download.
        val c = screen(shadowOf(n.contentIntent).savedIntent)
        val u = c.get()
        // The download is written under cacheDir/export with the version name in the file name.
        assertArrayEquals(server.apk, File(app.cacheDir, "export/tolmach-5.26.0.apk").readBytes())
        assertEquals(s(R.string.upd_allow_text), text(u, "update.status"))
        view(u, "update.action").performClick()
        // Without permission to install packages, the action leads to the system screen for
        // allowing unknown sources.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(u).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Pausing and resuming makes the screen check the permission again, which changes the
        // button to confirm.
        c.pause().resume()
        assertEquals(s(R.string.upd_confirm), text(u, "update.action"))
        view(u, "update.action").performClick()
        val install = shadowOf(u).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // The install intent's content URI must open through the app's content resolver and give
        // the same bytes the server sent.
        assertArrayEquals(server.apk, app.contentResolver.openInputStream(install.data!!)!!.readBytes())
    }

    @Test fun checksAtMostHourlyRetriesAfterHalfAnHourAndRefusesABadApkName() {
        assertEquals("5.26.0", check()?.name)
        // 59 minutes after a check, no new request is made, so asked stays 1.
        later(59); check(); assertEquals(1, asked)
        later(2); server.fail("/version.json", 500)
        // The check 61 minutes in is made but fails with HTTP 500; the earlier result is still
        // returned.
        assertEquals("5.26.0", check()?.name); assertEquals(2, asked)
        // Only 29 minutes after the failure, no retry is made.
        later(29); check(); assertEquals(2, asked)
        later(2); server.versionCode = 117; server.apkName = "../tolmach-6.apk"
        // 31 minutes after the failure the check is repeated, and this time it succeeds.
        check(); assertEquals(3, asked)
        // The offer for 117 names its file with "../", so it is not taken, and the pending version
        // stays 116.
        assertEquals(116, Update.pending(app)!!.code)
    }

    @Test fun offersStayQuietForADayAfterLaterThenOpenTheUpdateScreen() {
        fun menu() = Robolectric.buildActivity(MenuActivity::class.java).setup().get().also { settle() }
        // The menu shows the update entry and raises the offer dialog.
        assertEquals(View.VISIBLE, view(menu(), "menu.update").visibility)
        val offer = ShadowAlertDialog.getLatestAlertDialog()
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); idle()
        menu()
        // The latest dialog is still the same object, so the new menu showed no offer after
        // "later".
        assertSame(offer, ShadowAlertDialog.getLatestAlertDialog())
        Update.notify(app, app, Update.pending(app)!!)
        // The quiet day applies to the notification as well.
        assertNull(nm.getNotification(2))
        // A day plus one minute, just past the quiet time.
        later(24 * 60 + 1)
        val m = menu()
        ShadowAlertDialog.getLatestAlertDialog().apply { assertTrue(isShowing) }.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(UpdateActivity::class.java.name, shadowOf(m).nextStartedActivity.component!!.className)
        server.versionCode = 115
        // Once the site advertises an older version, the menu hides the entry.
        assertEquals(View.GONE, view(menu(), "menu.update").visibility)
    }

    @Test fun updateScreenTellsNoneNewerAFailedDownloadAndLeadsToTheSite() {
        val none = screen().get()
        // Opened with nothing pending, the screen says no newer version is available.
        assertEquals(s(R.string.upd_none), text(none, "update.text"))
        view(none, "update.site").performClick()
        assertEquals(Uri.parse(Update.SITE), shadowOf(none).nextStartedActivity.data)
        Update.fresh(app)
        server.fail("/tolmach-5.26.0.apk", 500)
        val failed = screen().get()
        assertEquals(s(R.string.upd_failed), text(failed, "update.status"))
        assertEquals(View.GONE, view(failed, "update.action").visibility)
        // No APK request in this test succeeded, so the failed screen had nothing to install.
        assertTrue(server.requests.none { it.path.endsWith(".apk") && it.code == 200 })
    }

    @Test fun newsOnceAfterAnUpdateNoneOnAFreshInstallWhichKeepsTheOldPairOnlyWithAToken() {
        // Each call starts from empty prefs holding only key, and returns the default first
        // language Prefs then gives.
        fun pair(key: String): String { sp.edit().clear().putString(key, "x").commit(); return Prefs(app).trFirst }
        News.notify(app, app)
        // On a fresh install, What's new is not shown.
        assertNull(nm.getNotification(3))
        // A fresh install keeps "ru" only when a device_token is stored; otherwise it starts from
        // "en".
        assertEquals("ru", pair("device_token")); assertEquals("en", pair("x"))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).lastUpdateTime += 1000
        // Once lastUpdateTime moves, the app counts as updated and keeps "ru" without a token.
        assertEquals("ru", pair("x"))
        sp.edit().clear().commit()
        // Cleared prefs with the bumped update time make the news due, so it is posted as id 3.
        News.notify(app, app)
        val news = Robolectric.buildActivity(NewsActivity::class.java, shadowOf(nm.getNotification(3).contentIntent).savedIntent).setup().get()
        assertTrue(text(news, "news.items").startsWith("• " + app.resources.getStringArray(R.array.news)[0]))
        view(news, "news.ok").performClick()
        assertTrue(news.isFinishing)
        app.getSystemService(NotificationManager::class.java).cancelAll()
        News.notify(app, app)
        // Even after the notification is gone, the news is not posted a second time.
        assertNull(nm.getNotification(3))
    }
}
