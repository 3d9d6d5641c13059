package ai.zendanex.app

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app starts: the launcher lists its screens and opens one; the keyboard's view inflates with its keys named;
 * the chosen UI language shows on the screens opened afterwards.
 */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test fun launcherShowsEntriesAndOpensAScreen() {
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        val keys = named(menu.window.decorView)
        assertTrue(keys.keys.containsAll(listOf("menu.translator", "menu.text", "menu.live", "menu.trash", "menu.keyboard", "menu.help")))
        keys.getValue("menu.help").performClick()
        assertEquals(HelpActivity::class.java.name, shadowOf(menu).nextStartedActivity.component!!.className)
    }

    @Test fun keyboardViewInflatesWithNamedKeys() {
        val ime = Robolectric.buildService(VoiceIme::class.java).create().get()
        val keys = named(ime.onCreateInputView())
        assertTrue(keys.keys.containsAll(listOf("kb.voice", "kb.kbd", "kb.lang", "kb.cancel", "kb.undo")))
    }

    @Test fun chosenUiLanguageShowsInSettings() {
        val app = RuntimeEnvironment.getApplication()
        fun uiRow(): String {
            val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
            named(menu.window.decorView).getValue("menu.keyboard").performClick()
            val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(menu).nextStartedActivity).setup().get()
            return (named(settings.window.decorView).getValue("settings.ui_lang") as TextView).text.toString()
        }
        Lang.choose(app, "de")
        assertTrue(uiRow().startsWith("Sprache der Benutzeroberfläche: Deutsch\n"))
        Lang.choose(app, "")
        assertTrue(uiRow().startsWith("Interface language: System language\n"))
    }

    /** Every view named with tap(), by its name. */
    private fun named(v: View): Map<String, View> {
        val out = HashMap<String, View>()
        (v.getTag(R.id.tap_name) as? String)?.let { out[it] = v }
        if (v is ViewGroup) for (i in 0 until v.childCount) out += named(v.getChildAt(i))
        return out
    }
}
