package ai.zendanex.app

import android.content.ComponentName
import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import java.io.File
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Developer mode: anonymous usage events, feedback and crash reports.
 *
 * Everything is queued in a file outbox and uploaded in order by a background thread;
 * an entry leaves the queue only after the server has taken it or rejected it for good.
 * Turning the mode off deletes the local queue and asks the server to forget the device.
 */
object DevMode {

    private const val OUTBOX = "devmode_outbox.json"
    private const val CRASH = "devmode_crash.json"
    // Maximum number of queued requests.
    private const val OUTBOX_MAX = 100

    private val lock = Any()
    private val flushing = AtomicBoolean(false)
    private val again = AtomicBoolean(false)
    private val waiters = mutableListOf<(Boolean) -> Unit>()

    /**
     * Developer mode is active when help is enabled and no deregistration of the device
     * ([Prefs.forgetPending]) is waiting.
     */
    fun active(p: Prefs) = p.helpDev && !p.forgetPending

    // ---- instrumentation -----------------------------------------------------------------

    fun newId(): String {
        val random = SecureRandom()
        val suffix = (1..6).map {
            "0123456789abcdefghijklmnopqrstuvwxyz"[random.nextInt(36)]
        }.joinToString("")
        // Time in base 36, a dash and six random characters. For example, 1000 ms gives "rs-" plus
        // the suffix, with 36^6 (about 2.18 billion) possible suffixes.
        return System.currentTimeMillis().toString(36) + "-" + suffix
    }

    /**
     * The target field of the current input: package of the app, kind of field,
     * whether it is multi-line and its language (empty when unknown).
     */
    class Field(val app: String, val kind: String, val multiLine: Boolean, val lang: String = "")

    /**
     * Snapshot of the device and the settings: version, languages, keyboard and speech
     * settings, screen, network and battery state, and optionally the target field.
     * Returned as Base64 of the JSON text.
     */
    fun client(p: Prefs, f: Field? = null): String {
        val ctx = p.context
        val dm = ctx.resources.displayMetrics
        // System languages as separate tags.
        val locales = ctx.resources.configuration.locales
        val sysLangs = (0 until locales.size()).map { locales[it].toLanguageTag() }
        val o = JSONObject()
            .put("app", BuildConfig.VERSION_NAME).put("code", BuildConfig.VERSION_CODE).put("build", BuildConfig.FLAVOR)
            .put("android", Build.VERSION.RELEASE).put("sdk", Build.VERSION.SDK_INT)
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("sys_langs", JSONArray(sysLangs))
            .put("ui", Lang.current(Lang.wrap(ctx))).put("ui_chosen", Lang.chosen(ctx))
            .put("kb", p.language).put("kb_langs", JSONArray(p.kbLangs))
            .put("dialog", JSONArray(listOf(p.trFirst, p.trSecond)))
            .put("fmt", p.formatText).put("words", p.userWords.size)
            .put("tts_kbps", p.ttsKbps).put("tts_adaptive", p.ttsAdaptive)
            .put("guards", p.refineGuards)
            // The prompter is never reported as on for a TV.
            .put("prompter", p.trPrompter && !Tv.on(ctx))
            .put("return", p.returnMode)
            // Whether the accessibility service is enabled and whether it can return right now.
            .put("return_on", returnServiceOn(ctx)).put("return_running", ReturnService.canReturn())
            // Whether the app is exempt from battery optimizations.
            .put("battery_free", runCatching {
                val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
                pm.isIgnoringBatteryOptimizations(ctx.packageName)
            }.getOrDefault(false))
            // Screen size in dp (pixels / density).
            .put("screen_dp", "${(dm.widthPixels / dm.density).toInt()}x${(dm.heightPixels / dm.density).toInt()}")
            .put("density", dm.density).put("font_scale", ctx.resources.configuration.fontScale)
            // Current density relative to the stable device density, rounded to two decimals.
            .put(
                "display_scale",
                Math.round(dm.densityDpi * 100.0 / DisplayMetrics.DENSITY_DEVICE_STABLE) / 100.0
            )
            .put(
                "orient",
                if (ctx.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                    "land" else "port"
            )
        networkType(ctx)?.let { (net, metered) -> o.put("net", net).put("metered", metered) }
        // On a TV, report the flag and the available audio inputs.
        if (Tv.on(ctx)) {
            o.put("tv", true).put("audio_in", JSONArray(Tv.inputs(ctx)))
        }
        f?.let { fld ->
            o.put("field_app", fld.app).put("field", fld.kind).put("multiline", fld.multiLine)
            if (fld.lang.isNotEmpty()) o.put("field_lang", fld.lang)
        }
        val bytes = o.toString().toByteArray(Charsets.UTF_8)
        /**
         * NO_WRAP keeps the result on one line.
         */
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * Whether ReturnService is listed in enabled_accessibility_services of Settings.Secure.
     */
    fun returnServiceOn(ctx: Context): Boolean = runCatching {
        val list = Settings.Secure.getString(
            ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return@runCatching false
        val mine = ComponentName(ctx, ReturnService::class.java)
        // Comparing unflattened names also matches entries written in the short ".Class" form.
        // Malformed entries give null and never match.
        list.split(':').any { ComponentName.unflattenFromString(it) == mine }
    }.getOrDefault(false)

    /** Transport class of the active network (with a "+vpn" suffix) and whether it is metered. */
    private fun networkType(ctx: Context): Pair<String, Boolean>? = runCatching {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Without an active network, "net" and "metered" are left out.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return@runCatching null
        val type = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        } + if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) "+vpn" else ""
        // Metered means the NOT_METERED capability is absent.
        type to !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }.getOrNull()

    /** Queues a client event under the act's id (or a fresh one) and starts a flush.
     * Does nothing while help is off. */
    fun event(ctx: Context, act: Act?, name: String, data: JSONObject = JSONObject()) {
        if (!Prefs(ctx).helpDev) return
        val id = act?.id ?: newId()
        // Adds "event" to the caller's data object, replacing any "event" key already in it.
        enqueue(ctx, "/client-event", id, data.put("event", name))
        flush(ctx)
    }

    // ---- feedback -------------------------------------------------------------------------

    /**
     * Queues a rating of the request [rid] with its kind and the source/result texts,
     * then starts a flush. Skipped while help is off or when [rid] is empty.
     */
    fun rate(
        ctx: Context, rid: String, rating: String,
        kind: String, src: String, dst: String,
    ) {
        if (!Prefs(ctx).helpDev || rid.isEmpty()) return
        val body = JSONObject().put("id", rid).put("rating", rating)
            .put("kind", kind).put("src", src).put("dst", dst)
        enqueue(ctx, "/feedback", rid, body)
        flush(ctx)
    }

    // ---- outbox --------------------------------------------------------------------------

    /** Each entry is a ready POST: the path (/client-event or /feedback), the request id
     * and the serialized request body. */
    private fun enqueue(ctx: Context, path: String, rid: String, body: JSONObject) {
        // load, change and save run under one lock, so concurrent enqueues and the deletes in
        // turnOn/turnOff cannot lose each other's writes.
        synchronized(lock) {
            val box = load(ctx)
            box.put(JSONObject().put("path", path).put("rid", rid).put("body", body.toString()))
            while (box.length() > OUTBOX_MAX) {
                // Over the limit: drop the oldest "ui" event first, otherwise the oldest entry.
                val i = (0 until box.length()).firstOrNull { k ->
                    box.optJSONObject(k)?.optString("body")?.contains("\"event\":\"ui\"") == true
                }
                // The match is on the serialized body text, which JSONObject writes without
                // spaces. With no "ui" event queued, index 0 goes. For example, 101 entries with
                // none of them "ui" lose the oldest one.
                box.remove(i ?: 0)
            }
            save(ctx, box)
        }
    }

    /**
     * A missing or unparsable file yields an empty queue.
     */
    private fun load(ctx: Context): JSONArray =
        runCatching { JSONArray(File(ctx.filesDir, OUTBOX).readText()) }.getOrNull() ?: JSONArray()

    /** Writes through a temporary file; an empty queue deletes the file. */
    private fun save(ctx: Context, box: JSONArray) {
        runCatching {
            // This return leaves save itself, since runCatching is inline.
            if (box.length() == 0) { File(ctx.filesDir, OUTBOX).delete(); return }
            // The text goes to the .tmp file first, so the queue file is only ever replaced by a
            // rename.
            val tmp = File(ctx.filesDir, "$OUTBOX.tmp")
            tmp.writeText(box.toString())
            tmp.renameTo(File(ctx.filesDir, OUTBOX))
        }
    }

    // ---- lifecycle -----------------------------------------------------------------------

    /** Turn on: clear local data, enable help and tap consent, start a new generation and flush. */
    fun turnOn(ctx: Context) {
        synchronized(lock) {
            File(ctx.filesDir, OUTBOX).delete()
            File(ctx.filesDir, CRASH).delete()
        }
        with(Prefs(ctx)) {
            helpDev = true
            tapsConsent = true
            // Bumped on every switch, in both turnOn and turnOff.
            devGen += 1
        }
        flush(ctx)
    }

    /** Turn off: disable help, mark the device to be forgotten by the server, clear local data
     * and flush. [done] gets the result of the flush. */
    fun turnOff(ctx: Context, done: ((Boolean) -> Unit)? = null) {
        with(Prefs(ctx)) {
            // Help goes off before the queue is deleted, so event and rate stop queuing before the
            // wipe.
            helpDev = false
            tapsConsent = false
            devGen += 1
            // The next flush asks the server to forget the device.
            forgetPending = true
        }
        synchronized(lock) {
            File(ctx.filesDir, OUTBOX).delete()
            File(ctx.filesDir, CRASH).delete()
        }
        flush(ctx, done)
    }

    // ---- sending ---------------------------------------------------------------------

    /** At most one sending thread runs at a time; further calls set [again] so that it makes
     * another pass. Every [done] registered meanwhile gets the result of the last pass.
     * When there is nothing to do, [done] gets true at once. */
    fun flush(ctx: Context, done: ((Boolean) -> Unit)? = null) {
        val appCtx = ctx.applicationContext
        val prefs = Prefs(appCtx)
        val crash = File(appCtx.filesDir, CRASH)
        // Work exists when a forget is pending, or when help is on and a crash report or queue
        // file exists.
        if (!(prefs.forgetPending || (prefs.helpDev && (crash.exists() ||
                File(appCtx.filesDir, OUTBOX).exists())))) {
            // Posted rather than called directly, so done always runs later on the main thread, as
            // it does after a real flush.
            done?.let { Handler(Looper.getMainLooper()).post { it(true) } }
            return
        }
        // Set with the waiter under the lock, and before the compareAndSet, so a thread that is
        // already running sees it on its next loop check or when it hands out the results.
        synchronized(lock) { done?.let { waiters.add(it) }; again.set(true) }
        // Only the caller that flips flushing from false to true starts a thread. The others rely
        // on again and waiters.
        if (!flushing.compareAndSet(false, true)) return
        thread(name = "devmode") {
            var ok = true
            try {
                // ok holds the result of the last pass only.
                while (again.getAndSet(false)) ok = flushOnce(appCtx, prefs)
            } finally {
                flushing.set(false)
                val (callbacks, more) = synchronized(lock) { waiters.toList().also { waiters.clear() } to again.get() }
                // A request raised after the last loop check but before flushing was reset
                // would otherwise stay unsent, so a new flush is started for it, and the waiters
                // get that pass's result rather than one from before they asked.
                if (more) flush(appCtx) { r -> for (f in callbacks) f(r) }
                // Every waiter gets the same result, always on the main thread.
                else for (f in callbacks) Handler(Looper.getMainLooper()).post { f(ok) }
            }
        }
    }

    private fun flushOnce(app: Context, prefs: Prefs): Boolean {
        val crash = File(app.filesDir, CRASH)
        // A pending deregistration goes first; nothing else is sent until it succeeds.
        if (prefs.forgetPending) {
            // A failed forget keeps forgetPending set and ends the pass. While it stays set,
            // active() is false and each flush tries it again first.
            if (runCatching { SttClient.forget(prefs) }.isSuccess) prefs.forgetPending = false
            else return false
        }
        // Help is off: drop the queue.
        if (!prefs.helpDev) {
            synchronized(lock) { File(app.filesDir, OUTBOX).delete() }
            return true
        }
        // A saved crash report is queued only while help is still on.
        if (crash.exists()) {
            val log = runCatching { JSONObject(crash.readText()) }.getOrNull()
            // Deleted even when unparsable, so a corrupt report is never read again.
            crash.delete()
            if (log != null && prefs.helpDev) {
                enqueue(app, "/client-event", newId(), log.put("event", "crash"))
            }
        }
        return sendOutbox(app, prefs)
    }

    /** Sends entries from the head one at a time. An entry is removed only after it was sent
     * or rejected with a status that is not worth retrying. */
    private fun sendOutbox(ctx: Context, prefs: Prefs): Boolean {
        // Stops between entries as soon as help is turned off and reports true.
        while (prefs.helpDev) {
            // An empty or unreadable queue ends the pass as successful.
            val entry = synchronized(lock) { load(ctx).optJSONObject(0) } ?: return true
            try {
                SttClient.post(
                    prefs,
                    entry.getString("path"),
                    Act(entry.getString("rid")),
                    entry.getString("body"),
                )
            } catch (e: SttClient.HttpError) {
                // 5xx, 408 and 429 end the pass and leave the entry at the head for a later flush.
                // Any other HTTP status falls through, and the entry is dropped as not worth
                // retrying.
                if (e.code >= 500 || e.code == 408 || e.code == 429) return false
            } catch (_: Exception) {
                // A failure without a status, such as a network error, also keeps the entry and
                // ends the pass.
                return false
            }
            synchronized(lock) {
                val box = load(ctx)
                // Removes the head only if it is still the entry just sent. While the post was in
                // flight, a turnOff/turnOn may have deleted the file, or enqueue may have trimmed
                // the head, so index 0 could now be a different entry.
                if (box.length() > 0 && box.optJSONObject(0)?.toString() == entry.toString())
                    box.remove(0)
                save(ctx, box)
            }
        }
        return true
    }

    // ---- crashes ---------------------------------------------------------------------

    /** Installs a crash handler that saves the stack trace while help is on and then passes
     * the crash on to the previous handler. */
    fun install(ctx: Context) {
        val appCtx = ctx.applicationContext
        val old = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                // Wrapped in runCatching, so a failing write never keeps the previous handler from
                // running.
                if (Prefs(appCtx).helpDev) {
                    // Stack trace limited to 16000 characters.
                    val stack = Log.getStackTraceString(e).take(16_000)
                    File(appCtx.filesDir, CRASH).writeText(
                        JSONObject().put("thread", t.name).put("stack", stack)
                            .put("app", BuildConfig.VERSION_NAME).put("time", System.currentTimeMillis()).toString()
                    )
                }
            }
            // With no previous handler, the crash is not passed on.
            old?.uncaughtException(t, e)
        }
        // Ship whatever is left from a previous run.
        flush(appCtx)
    }
}
