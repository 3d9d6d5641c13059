package ai.zendanex.app

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** The app UI language, chosen by the user and kept in preferences. */
object Lang {

    /** UI language code → its own name. */
    val UI = linkedMapOf(
        "en" to "English",
        "ru" to "Русский",
        "es" to "Español",
        "vi" to "Tiếng Việt",
        "tr" to "Türkçe",
        "cs" to "Čeština",
        "de" to "Deutsch",
    )

    /** The chosen code, or "" when none was chosen. */
    fun chosen(context: Context): String =
        context.getSharedPreferences("voicekw", Context.MODE_PRIVATE)
            .getString("ui_lang", "") ?: ""

    /**
     * apply() writes asynchronously; wrap() picks the choice up for contexts created afterwards.
     */
    fun choose(context: Context, code: String) {
        context.getSharedPreferences("voicekw", Context.MODE_PRIVATE)
            .edit().putString("ui_lang", code).apply()
    }

    /** A context showing [base]'s configuration in the chosen language; [base]
     *  itself when nothing known was chosen. */
    fun wrap(base: Context): Context {
        val code = chosen(base)
        // Both "" and a stale code outside UI fall through here.
        if (code !in UI) return base   // no known selection → keep the base locale
        val config = Configuration(base.resources.configuration)
        // Only the language is set; region and other configuration fields come from base.
        config.setLocale(Locale(code))
        return base.createConfigurationContext(config)
    }

    /** The UI language the resources resolve to, or "en" when none of [UI] matches. */
    fun current(context: Context): String {
        val match = context.resources.configuration.locales.getFirstMatch(UI.keys.toTypedArray())
        // A result outside UI, or none, falls back to "en".
        return match?.language?.takeIf { it in UI } ?: "en"
    }
}
