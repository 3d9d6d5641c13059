package ai.zendanex.app

import android.content.Context
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/** Device token and settings. One class for everything persisted. */
class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("voicekw", Context.MODE_PRIVATE)
    /** The application context, safe to keep for the lifetime of the process. */
    val context: Context = context.applicationContext

    init {
        // Must stay after sp and context, because Kotlin runs initializers and init blocks in
        // declaration order and the migration reads both.
        keepOldTrLangs()
    }

    /** One-time migration: installs that already had settings keep the
     * translation pair they had before (ru/es) instead of the new defaults. */
    private fun keepOldTrLangs() {
        // Runs once per install; the marker is saved in the same edit as the defaults.
        if (sp.getBoolean(TR_LANGS_KEPT, false)) return
        val editor = sp.edit().putBoolean(TR_LANGS_KEPT, true)
        // The marker is only in the pending editor, so sp.all here still shows what was stored
        // before. When News.fresh is true, only a saved device token counts as an existing
        // install; otherwise any stored key does.
        val existing = if (News.fresh(context)) sp.contains("device_token") else sp.all.isNotEmpty()
        if (existing) {
            // Only missing keys are filled, so a pair the user already chose is never overwritten.
            if (!sp.contains("tr_first")) editor.putString("tr_first", "ru")
            if (!sp.contains("tr_second")) editor.putString("tr_second", "es")
        }
        editor.apply()
    }

    /** API base URLs, comma-separated. */
    val servers: List<String> get() =
        "https://api.translator.example".split(",")

    /** The device token issued by the server. Empty — not issued yet. */
    var token: String
        get() = sp.getString("device_token", null)?.ifEmpty { null } ?: ""
        set(v) { sp.edit().putString("device_token", v).apply() }

    /** Device identifier: SHA-256 hex of "voicekw:" + ANDROID_ID. */
    val deviceHash: String get() {
        // A null ANDROID_ID still produces a hash. helpDev compares against this value, so the
        // opt-in reads false if the identifier changes.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val md = MessageDigest.getInstance("SHA-256")
        // SHA-256 gives 32 bytes, so the result is 64 lowercase hex characters. %02x keeps leading
        // zeros and formats each Byte as two unsigned digits.
        return md.digest("voicekw:$androidId".toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    var linkForced: String get() = sp.getString("link_forced", "") ?: ""
        set(v) { sp.edit().putString("link_forced", v).apply() }

    /** The language chosen for dictation. Empty — auto. */
    var voiceLang: String
        get() = sp.getString("voice_lang", "")?.takeIf { it in LANGUAGES } ?: ""
        set(v) { sp.edit().putString("voice_lang", v).apply() }

    var otherImeId: String get() = sp.getString("other_ime", "") ?: ""
        set(v) { sp.edit().putString("other_ime", v).apply() }

    var qsTile: Boolean get() = sp.getBoolean("qs_tile", false)
        set(v) { sp.edit().putBoolean("qs_tile", v).apply() }

    /** What to do after the insert; falls back to the old auto_return flag
     * (true → app, false → off). */
    var returnMode: String
        get() = sp.getString("return_mode", null)?.takeIf { it in RETURN_MODES }
            ?: if (sp.getBoolean("auto_return", true)) RETURN_APP else RETURN_OFF
        set(v) { sp.edit().putString("return_mode", v).apply() }

    var otherImeApp: String?
        get() = sp.getString("other_ime_app", null)
        set(v) { sp.edit().apply {
            // null removes the key so the getter returns null, not an empty string.
            if (v == null) remove("other_ime_app") else putString("other_ime_app", v)
        }.apply() }

    var leftAt: Long get() = sp.getLong("left_at", 0L)
        set(v) { sp.edit().putLong("left_at", v).apply() }

    var lockLeft: Boolean get() = sp.getBoolean("lock_left", false)
        set(v) { sp.edit().putBoolean("lock_left", v).apply() }
    var offlineLeft: Long get() = sp.getLong("offline_left", 0L)
        set(v) { sp.edit().putLong("offline_left", v).apply() }
    /** The keyboard's language list, at most KB_MAX codes. Falls back to the
     * old `language` key, then the app language, then the system one, then "en". */
    var kbLangs: List<String>
        get() = ((sp.getString("kb_langs", "") ?: "").split(",")
            .filter { it in LANGUAGES }).take(KB_MAX).ifEmpty {
            // The old single-language key is consulted only when kb_langs has no valid code left.
            val singleOld = sp.getString("language", null)?.takeIf { it in LANGUAGES }
            // Every fallback yields exactly one language.
            singleOld?.let { listOf(it) } ?: listOf(
                Lang.chosen(context)?.takeIf { it in LANGUAGES }
                    ?: context.resources.configuration.locales[0].language
                        .takeIf { it in LANGUAGES } ?: "en")
        }
        set(v) { sp.edit().putString("kb_langs", v.distinct().take(KB_MAX).joinToString(",")).apply() }
    var language: String get() = sp.getString("language", LANGUAGES.first()) ?: LANGUAGES.first()
        set(v) { sp.edit().putString("language", v).apply() }
    /** "Help development" opt-in, default off. Valid only on the device it was
     * given on. commit(): the change must be visible immediately. */
    var helpDev: Boolean
        get() = sp.getBoolean("help_dev", false) &&
            sp.getString("help_dev_device", "") == deviceHash
        set(v) { sp.edit().putBoolean("help_dev", v)
            .putString("help_dev_device", if (v) deviceHash else "").commit() }
    /** Separate opt-in for tap reports. */
    var tapsConsent: Boolean
        get() = sp.getBoolean("help_dev_taps", false)
        set(v) { sp.edit().putBoolean("help_dev_taps", v).commit() }
    var batteryAsked: Boolean
        get() = sp.getBoolean("battery_asked", false)
        set(v) { sp.edit().putBoolean("battery_asked", v).apply() }
    var tapsAsked: Boolean
        get() = sp.getBoolean("help_dev_taps_asked", false)
        set(v) { sp.edit().putBoolean("help_dev_taps_asked", v).apply() }
    /** Generation of the diagnostics opt-in. */
    var devGen: Int
        get() = sp.getInt("help_dev_gen", 0)
        set(v) { sp.edit().putInt("help_dev_gen", v).commit() }

    /** A server-side forget request is still pending. */
    var forgetPending: Boolean
        get() = sp.getBoolean("help_dev_forget", false)
        set(v) { sp.edit().putBoolean("help_dev_forget", v).commit() }

    /** Account number (`u` + 1–9 digits). Blank means not known. */
    var deviceNo: String
        get() = sp.getString("device_no", "")?.takeIf { it.matches(DEVICE_NO) } ?: ""
        set(v) { sp.edit().putString("device_no", if (v.matches(DEVICE_NO)) v else "").apply() }

    var retHintNotifiedAt: Long
        get() = sp.getLong("ret_hint_notified_at", 0L)
        set(v) { sp.edit().putLong("ret_hint_notified_at", v).apply() }
    var retHintConnectedAt: Long
        get() = sp.getLong("ret_hint_connected_at", 0L)
        set(v) { sp.edit().putLong("ret_hint_connected_at", v).apply() }
    var retHintAsked: Boolean
        get() = sp.getBoolean("ret_hint_asked", false)
        set(v) { sp.edit().putBoolean("ret_hint_asked", v).apply() }
    /** Music handling while recording: "off" | "duck", default "duck". */
    var music: String
        get() = sp.getString("music", "duck") ?: "duck"
        set(v) { sp.edit().putString("music", v).apply() }

    /** Saved ducking state as three numbers, or null. */
    var duck: Triple<Int, Int, Long>?
        get() = sp.getString("duck", null)?.split(":")
            ?.mapNotNull { it.toLongOrNull() }
            ?.takeIf { it.size == 3 }?.let { Triple(it[0].toInt(), it[1].toInt(), it[2]) }
        set(v) { sp.edit().apply {
            // Stored as "first:second:third", so Triple(3, 7, 1000L) becomes "3:7:1000". null
            // removes the key, and the getter then returns null.
            if (v == null) remove("duck") else putString("duck", "${v.first}:${v.second}:${v.third}")
        }.apply() }

    var vibrate: Boolean get() = sp.getBoolean("vibrate", true)
        set(v) { sp.edit().putBoolean("vibrate", v).apply() }
    var formatText: Boolean get() = sp.getBoolean("fmt_text", false)
        set(v) { sp.edit().putBoolean("fmt_text", v).apply() }
    /** Server speech synthesis bitrate (kbit/s), one of TTS_KBPS_ALL. */
    var ttsKbps: Int get() = sp.getInt("tts_kbps", TTS_KBPS).takeIf { it in TTS_KBPS_ALL } ?: TTS_KBPS
        set(v) { sp.edit().putInt("tts_kbps", v).apply() }
    var ttsAdaptive: Boolean get() = sp.getBoolean("tts_adaptive", false)
        set(v) { sp.edit().putBoolean("tts_adaptive", v).apply() }
    var refineGuards: Boolean get() = sp.getBoolean("refine_guards", false)
        set(v) { sp.edit().putBoolean("refine_guards", v).apply() }

    /** User dictionary, cleaned by [words], at most WORDS_MAX entries. */
    var userWords: List<String>
        get() {
            // Malformed stored JSON yields an empty list instead of throwing.
            val raw = runCatching { JSONArray(sp.getString("user_words", "[]")) }
                .getOrNull() ?: return emptyList()
            // The WORDS_MAX cap applies after cleaning, so dropped empties and duplicates don't
            // use up slots.
            return words((0 until raw.length()).map { raw.optString(it) }).take(WORDS_MAX)
        }
        set(v) { sp.edit().putString("user_words", JSONArray(words(v).take(WORDS_MAX)).toString()).apply() }

    /** Translation pair. First: saved, else app language, else system
     * language, else English. Second: saved, else English (Spanish if the first is English). */
    val trFirst: String get() = sp.getString("tr_first", null)
        ?: Lang.chosen(context).takeIf { it in LANGUAGES } ?: (context.resources.configuration.locales.getFirstMatch(
            LANGUAGES.toTypedArray())?.language?.takeIf { it in LANGUAGES } ?: "en")
    /**
     * Derived from trFirst until both are saved, so a change of app or system language can change
     * the pair.
     */
    val trSecond: String get() = sp.getString("tr_second", null)
        ?: if (trFirst == "en") "es" else "en"
    fun setTrLangs(first: String, second: String) =
        sp.edit().putString("tr_first", first).putString("tr_second", second).apply()
    /** Voice gender for the language: the saved choice, else the old per-language
     * or global voice setting, limited to the genders known for the language. */
    fun genderFor(lang: String): String {
        // Precedence is the new per-language key, then the old per-language voice unless it is
        // "none" (mutedFor handles that), then the old global voice.
        val raw = sp.getString("tr_gender_$lang", null)
            ?: run {
                val old = sp.getString("tr_voice_$lang", null)
                    ?.takeIf { it != "none" } ?: sp.getString("tr_voice", "female")
                old ?: "female"
            }
        val options = gendersFor(lang)
        // A saved gender not offered for the language falls back to the first offered one. An
        // empty offer list gives "female".
        return raw.takeIf { it in options } ?: options.firstOrNull() ?: "female"
    }
    fun setGenderFor(lang: String, g: String) =
        sp.edit().putString("tr_gender_$lang", g).apply()
    /** Mute and gender are stored separately; an old `none` voice seeds the mute. */
    fun mutedFor(lang: String): Boolean =
        sp.getBoolean("tr_mute_$lang", sp.getString("tr_voice_$lang", null) == "none")
    /**
     * Once written, this key replaces the old "none" seeding for that language.
     */
    fun setMutedFor(lang: String, muted: Boolean) =
        sp.edit().putBoolean("tr_mute_$lang", muted).apply()
    /** Voice to request: "none" when muted, otherwise the gender. */
    fun voiceFor(lang: String): String = if (mutedFor(lang)) "none" else genderFor(lang)
    /** Source and translation shown together. */
    var trDual: Boolean get() = sp.getBoolean("tr_dual", false)
        set(v) { sp.edit().putBoolean("tr_dual", v).apply() }
    var trPrompter: Boolean get() = sp.getBoolean("tr_prompter", true)
        set(v) { sp.edit().putBoolean("tr_prompter", v).apply() }
    var trTextScale: Float get() = sp.getFloat("tr_text_scale", 1f)
        set(v) { sp.edit().putFloat("tr_text_scale", v).apply() }
    /** Second language of text mode; defaults to trSecond. */
    var textSecond: String
        get() = sp.getString("text_second", null)?.takeIf { it in LANGUAGES } ?: trSecond
        set(v) = sp.edit().putString("text_second", v).apply()
    /** Live mode: from is a language or "auto"; to defaults to trFirst. */
    var liveFrom: String
        get() = sp.getString("live_from", null)?.takeIf { it in LANGUAGES } ?: "auto"
        set(v) { sp.edit().putString("live_from", v).apply() }
    /**
     * Follows trFirst until live_to is saved with a listed code.
     */
    var liveTo: String get() = sp.getString("live_to", null)?.takeIf { it in LANGUAGES } ?: trFirst
        set(v) { sp.edit().putString("live_to", v).apply() }
    var liveScale: Float get() = sp.getFloat("live_scale", 1f)
        set(v) { sp.edit().putFloat("live_scale", v).apply() }

    var textScale: Float get() = sp.getFloat("text_scale", 1f)
        set(v) { sp.edit().putFloat("text_scale", v).apply() }

    /** The situation note and its short tag. */
    val situationNote: String get() = sp.getString("sit_note", "") ?: ""
    val situationShort: String get() = sp.getString("sit_short", "") ?: ""
    /** Structured situation context as a JSON string. */
    private val situationFields: String get() = sp.getString("sit_ctx", "") ?: ""
    /** Sets the situation and restarts its timers. */
    fun setSituation(note: String, short: String, ctx: String) =
        sp.edit().putString("sit_note", note).putString("sit_short", short).putString("sit_ctx", ctx)
            .putLong("sit_at", System.currentTimeMillis()).putLong("sit_last", 0L).apply()
    fun clearSituation() =
        sp.edit().remove("sit_note").remove("sit_short").remove("sit_ctx").remove("sit_at").remove("sit_last").apply()
    /** The situation fields as JSON, or null if there is no current situation. */
    fun situationCtx(now: Long = System.currentTimeMillis()): org.json.JSONObject? {
        // Checked first so that an expired situation yields null and is cleared, even if sit_ctx
        // still holds valid JSON.
        if (situationNow(now).isEmpty()) return null
        // An empty or malformed sit_ctx makes JSONObject throw, and the result comes back as null.
        return runCatching { org.json.JSONObject(situationFields) }.getOrNull()
    }
    /** The current situation, or "" if none. It expires SITUATION_IDLE_MS after
     * the last touch, or SITUATION_WAIT_MS after being set if never touched;
     * an expired one is cleared. */
    fun situationNow(now: Long = System.currentTimeMillis()): String {
        // The JSON fields take precedence. The short tag stands in only when sit_ctx is empty, and
        // both empty means no situation.
        val ctx = situationFields.ifEmpty { situationShort }
        if (ctx.isEmpty()) return ""
        val at = sp.getLong("sit_last", 0L)
        // sit_last stays 0 until the first touch, and setSituation resets it to 0. An untouched
        // situation therefore lasts SITUATION_WAIT_MS from sit_at, and a touched one lasts
        // SITUATION_IDLE_MS from the last touch. With sit_at missing, the difference from 0 is
        // large, so the entry counts as expired.
        val expired = if (at > 0) now - at >= SITUATION_IDLE_MS
            else now - sp.getLong("sit_at", 0L) >= SITUATION_WAIT_MS
        // Reading has a side effect here: an expired situation is removed, so later reads of the
        // note and short tag see it gone too.
        if (expired) clearSituation()
        return if (expired) "" else ctx
    }
    /** Marks the current situation as used. */
    fun touchSituation() { if (situationNow().isNotEmpty()) sp.edit().putLong("sit_last", System.currentTimeMillis()).apply() }
    /** Minutes until the situation expires, rounded up; 0 if there is none. */
    fun situationMinutesLeft(now: Long = System.currentTimeMillis()): Int {
        // situationNow runs first so an expired situation is cleared and reported as 0 before the
        // remaining time is computed.
        if (situationNow(now).isEmpty()) return 0
        val lastTouch = sp.getLong("sit_last", 0L)
        val ms = if (lastTouch > 0) lastTouch + SITUATION_IDLE_MS - now
            else sp.getLong("sit_at", 0L) + SITUATION_WAIT_MS - now
        // Rounds up to whole minutes: 61_000 ms gives (61_000 + 59_999) / 60_000 = 2, and 60_000
        // ms gives 1. The floor of 1 keeps a live situation from showing 0, which this method
        // otherwise returns only when there is none.
        return ((ms + 59_999) / 60_000).toInt().coerceAtLeast(1)
    }
    /** Genders available for the language from the saved map; female/male if unknown. */
    fun gendersFor(lang: String): List<String> {
        // A missing language key or an unparsable map gives null, hence the female/male default. A
        // saved empty array stays an empty list.
        val arr = runCatching { JSONObject(sp.getString("genders", "{}")!!).optJSONArray(lang) }
            .getOrNull() ?: return listOf("female", "male")
        return (0 until arr.length()).map { arr.getString(it) }
    }
    /** Saves the map language → gender list. */
    fun saveGenders(json: String) = sp.edit().putString("genders", json).apply()

    companion object {
        /** Marker that the one-time translation language migration has run. */
        private const val TR_LANGS_KEPT = "tr_langs_560"
        // Getters that check membership ignore stored codes outside this list. The first entry is
        // also the default for language.
        val LANGUAGES = listOf("ru", "en", "es", "vi", "tr", "cs", "de")
        /** Max keyboard languages. */
        const val KB_MAX = 3

        /** Cleans the user dictionary: trims, collapses whitespace, cuts to
         * WORD_MAX characters, drops empty entries and case-insensitive duplicates. */
        fun words(raw: List<String>): List<String> {
            val seen = HashSet<String>()
            // The second trim removes a space left at the cut, and "  New   York " becomes "New
            // York". Duplicates are compared after cleaning, so for "Kotlin" and " kotlin" only
            // the first spelling is kept.
            return raw.map { it.trim().replace(Regex("\\s+"), " ").take(WORD_MAX).trim() }
                .filter { it.isNotEmpty() && seen.add(it.lowercase()) }
        }
        /** Max number of dictionary words and max length of one word. */
        const val WORDS_MAX = 100
        const val WORD_MAX = 60
        /** What to do after the insert. */
        val RETURN_MODES = listOf("close", "app", "off")
        // These must stay equal to entries of RETURN_MODES, since the returnMode getter accepts
        // only listed values.
        const val RETURN_OFF = "off"
        const val RETURN_APP = "app"
        const val RETURN_CLOSE = "close"

        /** Account number: `u` followed by 1–9 digits. */
        val DEVICE_NO = Regex("u[0-9]{1,9}")

        /** Situation lifetime after the last touch, and after being set if never touched. */
        const val SITUATION_IDLE_MS = 20L * 60_000
        // 60 × 60_000 = 3_600_000 ms, against 1_200_000 ms (20 minutes) for SITUATION_IDLE_MS.
        const val SITUATION_WAIT_MS = 60L * 60_000

        val TTS_KBPS_ALL = listOf(32, 48, 64)
        // A stored bitrate not in TTS_KBPS_ALL falls back to this value; the setter stores any
        // Int.
        const val TTS_KBPS = 64
    }
}
