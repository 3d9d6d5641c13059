package ai.zendanex.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs the app in its host (Robolectric) against the stand-in server and prints what the screen shows.
 * `mvn -q test -Dtest=RunApp` opens the launcher; `-Dscreen=Settings` (any XxxActivity) opens another screen.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test fun run() {
        val server = startServer()
        routeSite(server)
        val name = System.getProperty("screen") ?: "Menu"
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName("ai.zendanex.app.${name}Activity") as Class<out Activity>
        val screen = Robolectric.buildActivity(type).setup().get()
        println("== ${type.simpleName}")
        show(screen.window.decorView, "")
        server.stop()
    }

    private fun show(v: View, indent: String) {
        if (v.visibility != View.VISIBLE) return
        val name = v.getTag(R.id.tap_name) ?: v.getTag(R.id.tap_area)
        val text = (v as? TextView)?.text?.toString()?.replace("\n", " / ")
        if (name != null || !text.isNullOrBlank()) println("$indent${if (v.getTag(R.id.tap_name) != null) "[$name]" else name ?: ""} ${text ?: ""}")
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i), "$indent  ")
    }
}
