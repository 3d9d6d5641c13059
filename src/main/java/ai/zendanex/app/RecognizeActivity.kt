/*
 * Shows a voice-input card over a dimmed scrim and hands the recognized text back to the caller as
 * a RecognizerIntent result. The activity is the VoiceCard's host: the card records and calls back
 * for the microphone permission, language, screen wake and text cleanup, then calls done or
 * cancel, which set the result and finish. The result starts out canceled, so any exit other than
 * done reports cancellation. Companion helpers shape text for insertion: tidy drops a final
 * period, fitDictation and fitTask adapt it to the text around the cursor, and gaps picks the
 * separating spaces.
 */
package ai.zendanex.app

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.speech.RecognizerIntent
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

class RecognizeActivity : Activity(), VoiceCard.Host {
    private lateinit var prefs: Prefs
    private var card: VoiceCard? = null
    override var fmt = false
        private set
    /**
     * A saved voice language wins; otherwise the app language is used if it is in kbLangs, else
     * the first kbLangs entry. Being lazy, it is read once, so a later langChosen does not change
     * it for this instance.
     */
    override val lang by lazy { prefs.voiceLang.ifEmpty { prefs.language.let { if (it in prefs.kbLangs) it else prefs.kbLangs.first() } } }

    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(Lang.wrap(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        // Set before anything else so that finishing early or being dismissed reports
        // cancellation.
        setResult(RESULT_CANCELED)
        // A recreated instance or a TV device finishes at once with the canceled result.
        if (savedInstanceState != null || Tv.on(this)) { finish(); return }
        card = VoiceCard(this, this, VoiceCard.Names("rec.go", "rec.cancel", "rec.lang", "rec.status", "rec.card", "rec.langs"))
        val root = FrameLayout(this)
        root.tap("rec.outside")
        root.setBackgroundColor(SCRIM)
        // Tapping the scrim outside the card cancels.
        root.setOnClickListener { cancel() }
        root.isFocusable = false
        root.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        root.addView(card!!.view, FrameLayout.LayoutParams(cardWidth(), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        setContentView(root)
        card!!.start()
        card!!.focus()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only the width is recomputed after a configuration change; the rest of the existing
        // layout params are kept.
        card?.view?.let { it.layoutParams = (it.layoutParams as FrameLayout.LayoutParams).also { it.width = cardWidth() } }
    }

    // Screen width, capped at 560dp
    private fun cardWidth() = minOf(resources.displayMetrics.widthPixels, (560 * resources.displayMetrics.density).toInt())

    /**
     * Leaving the screen while recording cancels instead of leaving the recording running in the
     * background.
     */
    override fun onPause() { super.onPause(); if (card?.recording == true) cancel() }

    override fun onDestroy() { super.onDestroy(); card?.destroy() }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { if (card?.closeLangs() != true) cancel() }

    /**
     * The caller's package comes from callingPackage when started for a result, else the
     * calling_package extra, else an empty string.
     */
    override fun act(lang: String) = Act(field = DevMode.Field(callingPackage ?: intent.getStringExtra("calling_package") ?: "", "recognize", false, lang))
    override fun askMic(again: Boolean) {
        // Permanently denied: the system dialog won't show again, so open the app's settings page
        if (again && !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO))
            runCatching { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))) }
        else requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The card restarts only when the first result is a grant; a denial leaves it as it is.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) card?.start()
    }

    override fun langChosen(code: String) { prefs.voiceLang = code }
    override fun keepScreen(on: Boolean) { if (on) window.addFlags(KEEP_ON) else window.clearFlags(KEEP_ON) }
    override fun clean(text: String) = tidy(text)

    override fun done(text: String) {
        setResult(RESULT_OK, Intent()
            .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(text))
            .putExtra(RecognizerIntent.EXTRA_CONFIDENCE_SCORES, floatArrayOf(1f)))
        finish()
    }

    /**
     * The card drops its session before the canceled result is set and the activity finishes.
     */
    override fun cancel() { card?.drop(); setResult(RESULT_CANCELED); finish() }

    companion object {
        private val SCRIM = Color.parseColor("#80000000")
        private const val KEEP_ON = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        /**
         * Each component is disabled only if it is not already disabled; runCatching per component
         * keeps one failure from skipping the rest, and DONT_KILL_APP keeps the process alive.
         */
        fun offOnTv(ctx: Context) { for (c in listOf(RecognizeActivity::class.java, RecognizeService::class.java, VoiceInputIme::class.java)) runCatching { val n = ComponentName(ctx, c); val pm = ctx.packageManager; if (pm.getComponentEnabledSetting(n) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) pm.setComponentEnabledSetting(n, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP) } }

        private val NL = Regex("""\s*[\r\n]\s*""")

        // Drops a single trailing period unless the text holds other sentence punctuation
        fun tidy(text: String): String {
            val s = text.trim()
            // "Hi." continues; "Wait..." and "Hi" are returned trimmed but otherwise as they are.
            if (!(s.endsWith(".") && !s.endsWith(".."))) return s
            // "Hi." becomes "Hi", but "Really? Yes." stays, because the "?" shows other sentence
            // punctuation.
            return if (s.dropLast(1).any { it in ".!?\u2026" }) s else s.dropLast(1).trimEnd()
        }

        fun fitDictation(text: String, oneLine: Boolean, before: CharSequence?, after: CharSequence?): String {
            // Line breaks and the whitespace around them collapse to one space: "a \n b." becomes
            // "a b" after tidy.
            if (oneLine) return tidy(NL.replace(text, " "))
            // Multi-line text is tidied only when it lands mid-sentence.
            return if (insideSentence(before, after)) tidy(text) else text
        }

        // True when the cursor sits mid-sentence: the line before doesn't end a sentence and text follows on the line
        private fun insideSentence(before: CharSequence?, after: CharSequence?): Boolean {
            // Closing quotes and brackets are stripped, so a line ending in a period followed by a
            // closing quote still counts as a finished sentence.
            val tail = before?.toString()?.substringAfterLast('\n')?.trimEnd {
                it.isWhitespace() || it in "\u00bb\"')]\u201d\u2019"
            }.orEmpty()
            val head = after?.toString()?.substringBefore('\n').orEmpty()
            return tail.isNotEmpty() && tail.last() !in ".!?\u2026" && head.isNotBlank()
        }

        fun fitTask(out: String, selected: String, oneLine: Boolean, before: CharSequence?, after: CharSequence?): String {
            val t = if (oneLine) NL.replace(out, " ") else out
            // A selection that ended with a period keeps the period; otherwise tidying happens
            // only for one-line fields or mid-sentence insertion.
            if (selected.trimEnd().endsWith(".") || !(oneLine || insideSentence(before, after))) return t
            val l = t.indexOfFirst { !it.isWhitespace() }
            if (l == -1) return t
            // Keep surrounding whitespace, tidy only the inner text
            val r = t.substring(t.indexOfLast { !it.isWhitespace() } + 1)
            return t.substring(0, l) + tidy(t.substring(l, t.length - r.length)) + r
        }

        // Leading and trailing spaces needed to insert t between before and after
        fun gaps(t: String, before: CharSequence?, after: CharSequence?): Pair<String, String> {
            val lead = if (before.isNullOrEmpty() || before.last().isWhitespace()) "" else " "
            // A trailing space is added only before a letter, a digit or an opening quote or
            // bracket; "hi" before "there" gets one, "hi" before "," does not.
            val trail = if (t.isEmpty() || t.last().isWhitespace() || after.isNullOrEmpty() ||
                (!after[0].isLetterOrDigit() && after[0] !in "\u00ab\u201e([{")) "" else " "
            return lead to trail
        }
    }
}
