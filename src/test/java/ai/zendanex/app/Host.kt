package ai.zendanex.app

import android.Manifest
import android.media.MediaRecorder
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.io.File
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/**
 * Device stand-in: the microphone (use with `@Config(shadows = [ShadowMic::class])`). Robolectric's recorder writes
 * no file; while one records, [words] is what was said (written into its output file when it starts, more through
 * [say]) and [level] is the amplitude it reports.
 */
@Implements(MediaRecorder::class)
class ShadowMic : ShadowMediaRecorder() {
    @Implementation override fun start() {
        super.start(); current = this; File(outputPath).appendText(words)
    }

    @Implementation protected fun getMaxAmplitude(): Int = level

    companion object {
        @Volatile var words = ""
        @Volatile var level = 0
        @Volatile private var current: ShadowMic? = null

        /** Says more into the recording that runs now. */
        fun say(text: String) = File(current!!.outputPath).appendText(text)

        /** Robolectric resets no shadow added through @Config: [startServer] calls this. */
        fun forget() { words = ""; level = 0; current = null }
    }
}

/** Starts the stand-in server and points the app at it (Prefs.linkForced); the microphone is allowed. */
fun startServer(): StubServer {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    ShadowMic.forget()
    return StubServer.start().also { Prefs(app).linkForced = it.url }
}

/** Sends the requests for Update.SITE (the update site can't be had) to [server]; the route is set once per JVM. */
fun routeSite(server: StubServer) {
    if (System.setProperty("update.site", server.url) != null) return
    val real = URL("https://real.invalid/")
    URL.setURLStreamHandlerFactory { p -> if (p != "https") null else object : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection = if (Update.SITE.startsWith("https://${u.host}/"))
            URL(System.getProperty("update.site") + u.file).openConnection() else URL(real, "$u").openConnection()
    } }
}

/** The view named [name] by tap() or area() in [v]'s tree, or null. */
fun find(v: View, name: String): View? = if (v.getTag(R.id.tap_name) == name || v.getTag(R.id.tap_area) == name) v
    else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), name) } }

/** Runs the main looper until [ok] holds (answers come from other threads); fails after [seconds] of real time. */
fun until(seconds: Int = 10, ok: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!ok()) { assertTrue("timed out", System.currentTimeMillis() < end); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
}
