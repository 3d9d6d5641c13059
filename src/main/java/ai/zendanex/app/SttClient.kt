package ai.zendanex.app

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * The server's API. Every call blocks (callers run it on a background thread), carries the act's id
 * and, only while [DevMode.active], the client snapshot of [DevMode.client]; each that turns speech
 * into text carries [Prefs.userWords]. A non-2xx answer throws [HttpError] ([TooLong] for 413); no
 * server reachable throws an IOException whose message is err_no_internet.
 */
object SttClient {
    private const val AUDIO = "application/octet-stream"
    // The server that answered last is tried first.
    @Volatile private var good = ""

    /** The server answered with a non-2xx [code]. */
    open class HttpError(val code: Int, message: String = "HTTP $code") : Exception(message)
    /** 413: the input is over the server's limit; the message is the server's, fit to show. */
    class TooLong(message: String) : HttpError(413, message)
    /** A live session's server went ahead: shipping resumes at [got] bytes into the session. */
    class LiveGap(val got: Long) : Exception("gap at $got")
    /** The stream was stopped through its [Cancel]. */
    class Cancelled : Exception("cancelled")
    /** A stream broke off after it had started. */
    class Broken(cause: Throwable) : Exception(cause)

    /** Stops a running stream from another thread. */
    class Cancel {
        @Volatile var cancelled = false; private set
        @Volatile internal var conn: HttpURLConnection? = null
        fun cancel() { cancelled = true; conn?.disconnect() }
    }

    /** A spoken part's facts: how many parts the text has and the language it is spoken in. */
    class Speech(val parts: Int, val language: String)
    /** A translated [text] and the source language the server found. */
    class Translation(val text: String, val from: String)
    /** A conversation take: what was heard, its language and its translation into the other one. */
    class Heard(val text: String, val language: String, val translation: String)
    /** A parsed situation: its note, short tag and fields (JSON) as [Prefs.setSituation] takes. */
    class Situation(val note: String, val short: String, val fields: String)

    /** One decoded line of a live session: its number, text and whether it starts a paragraph. */
    class Line(j: JSONObject) {
        val n = j.getInt("n"); val text = j.getString("text"); val par = j.optBoolean("par")
    }

    /** A live session's answer: the session and its poll cadence (start), what was taken and
     * decoded, the new lines after the ones held, the pending tail, language and trouble. */
    class LiveState(j: JSONObject) {
        val id = j.optString("id"); val tick = j.optLong("tick", 500); val situated = j.optBoolean("situated")
        val got = j.optLong("got"); val done = j.optLong("done")
        val lines = j.optJSONArray("lines").let { a -> (0 until (a?.length() ?: 0)).map { Line(a!!.getJSONObject(it)) } }
        val tail = j.optString("tail"); val language = j.optString("language"); val trouble = j.optBoolean("trouble")
    }

    /** Transcribes an audio file; with [format] the text comes restyled and [act] learns what was said. */
    fun transcribe(p: Prefs, file: File, ext: String, act: Act?, lang: String, format: Boolean,
                   situation: String = "", pos: String = "", plain: Boolean = false): String =
        styled(call(p, "/transcribe" + q("ext" to ext, "lang" to lang, "format" to format, "situation" to situation,
            "pos" to pos, "plain" to plain, "words" to words(p)), act, file.readBytes(), AUDIO).json(), act, format)

    /** Opens a dictation session and returns its id. */
    fun dictationStart(p: Prefs, act: Act?, lang: String, situation: String, pos: String, plain: Boolean): String =
        call(p, "/dictation", act, js("lang" to lang, "situation" to situation, "pos" to pos, "plain" to plain, "words" to words(p)))
            .json().getString("id")

    fun dictationChunk(p: Prefs, id: String, seq: Int, bytes: ByteArray, act: Act?) =
        call(p, "/dictation/$id/chunk" + q("seq" to seq), act, bytes, AUDIO).json().let {}

    /** Closes the session with its last bytes; [total] is the number of chunks sent before. */
    fun dictationFinish(p: Prefs, id: String, total: Int, tail: ByteArray, act: Act?, format: Boolean): String =
        styled(call(p, "/dictation/$id/finish" + q("seq" to total, "format" to format), act, tail, AUDIO).json(), act, format)

    fun dictationCancel(p: Prefs, id: String, act: Act?) = call(p, "/dictation/$id/cancel", act, js()).json().let {}

    /**
     * Applies the spoken [instruction] to [text]. [progress] gets (characters written, ms the model
     * has worked, ms it is expected to take) and returns whether the caller still wants the result;
     * null when it no longer does.
     */
    fun editText(p: Prefs, text: String, instruction: String, lang: String, act: Act?,
                 progress: (Int, Long, Long) -> Boolean): String? =
        stream(call(p, "/edit", act, js("text" to text, "instruction" to instruction, "lang" to lang), read = 120_000)) { j ->
            if (j.has("text")) return j.getString("text")
            if (!progress(j.getInt("chars"), j.getLong("ms"), j.getLong("max"))) return null
        }

    /** Tells the server to drop the edit (same text, instruction and act); never throws. */
    fun editCancel(p: Prefs, text: String, instruction: String, lang: String, act: Act?) {
        runCatching { call(p, "/edit/cancel", act, js("text" to text, "instruction" to instruction, "lang" to lang)).json() }
    }

    /**
     * Streams the speech (MP3) of part [part] of [text] into [data]; [info] gets the number of parts
     * and the spoken language first. Throws [Cancelled] after [cancel], [Broken] when the stream breaks.
     */
    fun speakStream(p: Prefs, text: String, lang: String, gender: String, part: Int, slow: Boolean, act: Act?,
                    cancel: Cancel, info: (Speech) -> Unit, data: (ByteArray) -> Unit) {
        val o = JSONObject().put("text", text).put("lang", lang).put("gender", gender).put("part", part).put("slow", slow)
        if (DevMode.active(p)) o.put("kbps", p.ttsKbps).put("adaptive", p.ttsAdaptive)
        val c = try { call(p, "/speak", act, o.toString().toByteArray(), read = 30_000, cancel = cancel) }
            catch (e: IOException) { if (cancel.cancelled) throw Cancelled(); throw e }
        try {
            info(Speech(c.getHeaderFieldInt("X-Parts", 1), c.getHeaderField("X-Language") ?: lang))
            val buf = ByteArray(8192)
            c.inputStream.use { s -> while (true) { val n = s.read(buf); if (n < 0) break; data(buf.copyOf(n)) } }
        } catch (e: IOException) {
            throw if (cancel.cancelled) Cancelled() else Broken(e)
        } finally { c.disconnect() }
        if (cancel.cancelled) throw Cancelled()
    }

    /**
     * Summarises [text] in [lang] on the server. [progress] gets (server job, part, parts, ms since
     * the job started); once [alive] says no, the wait ends with null.
     */
    fun summary(p: Prefs, text: String, lang: String, act: Act?, alive: () -> Boolean,
                progress: (String, Int, Int, Long) -> Unit): String? =
        stream(call(p, "/summary", act, js("text" to text, "lang" to lang, "situation" to p.situationNow()), read = 180_000)) { j ->
            if (!alive()) return null
            if (j.has("text")) return j.getString("text")
            progress(j.getString("job"), j.getInt("part"), j.getInt("parts"), j.getLong("ms"))
        }

    /** Stops the server's summary [job]; never throws. */
    fun summaryCancel(p: Prefs, job: String) { runCatching { call(p, "/summary/cancel", null, js("job" to job)).json() } }

    /** Opens a live session from [from] ("auto" or a language) to [to], with the current situation. */
    fun liveStart(p: Prefs, from: String, to: String, act: Act?): LiveState =
        LiveState(call(p, "/live", act, js("from" to from, "to" to to, "situation" to p.situationNow(), "words" to words(p))).json())

    /** Ships [bytes] found at [offset] within the session; [n] is the last line held; [close] ends it. */
    fun liveChunk(p: Prefs, id: String, offset: Long, n: Int, bytes: ByteArray, act: Act?, close: Boolean): LiveState =
        call(p, "/live/$id" + q("offset" to offset, "n" to n, "close" to close), act, bytes, AUDIO).json()
            .let { if (it.has("gap")) throw LiveGap(it.getLong("gap")) else LiveState(it) }

    /** Translates [text] ([html] when it carries styling) from [from] ("auto": the server finds it) to [to]. */
    fun translate(p: Prefs, text: String, from: String, to: String, html: Boolean, act: Act?): Translation =
        call(p, "/translate", act, js("text" to text, "from" to from, "to" to to, "html" to html)).json()
            .let { Translation(it.getString("text"), it.optString("from", from)) }

    /** Hears a conversation take said in [first] or [second] and translates it into the other. */
    fun converse(p: Prefs, file: File, ext: String, first: String, second: String, situation: String, act: Act?): Heard =
        call(p, "/converse" + q("ext" to ext, "first" to first, "second" to second, "situation" to situation, "words" to words(p)), act,
            file.readBytes(), AUDIO).json().let { Heard(it.getString("text"), it.getString("language"), it.getString("translation")) }

    /** Parses a described situation. */
    fun situation(p: Prefs, text: String, act: Act?): Situation =
        call(p, "/situation", act, js("text" to text)).json()
            .let { Situation(it.getString("note"), it.getString("short"), it.getJSONObject("fields").toString()) }

    /** The voices' genders per language, as JSON for [Prefs.saveGenders]. */
    fun genders(p: Prefs): String = call(p, "/voices", null).json().toString()

    /** Asks the server to forget this device. */
    fun forget(p: Prefs) = call(p, "/forget", null, js()).json().let {}

    /** Posts a ready JSON [body] to [path] (client events, feedback). */
    fun post(p: Prefs, path: String, act: Act?, body: String) = call(p, path, act, body.toByteArray()).json().let {}

    /** Registers the device if it has no token yet and refreshes [Link]; returns at once. */
    fun warmup(p: Prefs) {
        if (p.token.isEmpty()) thread(name = "warmup") { runCatching { token(p, null) } }
        Link.check(p, false)
    }

    /** A cheap request that throws unless a server answers. */
    internal fun ping(p: Prefs) = call(p, "/health", null, auth = false, read = 5_000).json().let {}

    private fun styled(j: JSONObject, act: Act?, format: Boolean): String {
        if (format && act != null) { act.said = j.optString("said"); act.restyleSkipped = j.optBoolean("restyle_skipped") }
        return j.getString("text")
    }

    private fun token(p: Prefs, act: Act?): String = synchronized(this) {
        p.token.ifEmpty {
            try {
                val j = call(p, "/register", act, js("device" to p.deviceHash), auth = false).json()
                p.deviceNo = j.optString("device_no")
                j.getString("token").also { p.token = it }
            } catch (e: IOException) { throw e } catch (e: Exception) {
                throw IOException(Lang.wrap(p.context).getString(R.string.err_register), e)
            }
        }
    }

    /** Sends one request (POST when there is a [body]) to the first server that connects. */
    private fun call(p: Prefs, path: String, act: Act?, body: ByteArray? = null, type: String = "application/json",
                     auth: Boolean = true, read: Int = 60_000, cancel: Cancel? = null): HttpURLConnection {
        val head = mutableMapOf("X-Request-Id" to (act?.id ?: DevMode.newId()))
        if (auth) head["Authorization"] = "Bearer " + token(p, act)
        if (DevMode.active(p)) head["X-Client"] = DevMode.client(p, act?.field)
        val bases = p.linkForced.ifEmpty { null }?.let { listOf(it) } ?: p.servers
        var err: IOException? = null
        for (base in bases.sortedBy { it != good }) {
            if (cancel?.cancelled == true) throw Cancelled()
            val c = URL(base.trimEnd('/') + path).openConnection() as HttpURLConnection
            cancel?.conn = c
            c.connectTimeout = 10_000; c.readTimeout = read; c.useCaches = false
            head.forEach { (k, v) -> c.setRequestProperty(k, v) }
            if (body != null) {
                c.doOutput = true; c.setRequestProperty("Content-Type", type); c.setFixedLengthStreamingMode(body.size)
            }
            try { c.connect() } catch (e: IOException) { err = e; continue }
            good = base
            body?.let { b -> c.outputStream.use { it.write(b) } }
            val code = c.responseCode
            if (code / 100 == 2) return c
            val raw = c.errorStream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            c.disconnect()
            val msg = runCatching { JSONObject(raw).getString("error") }.getOrDefault(raw)
            throw if (code == 413) TooLong(msg) else HttpError(code)
        }
        throw IOException(Lang.wrap(p.context).getString(R.string.err_no_internet), err)
    }

    private fun HttpURLConnection.json(): JSONObject =
        try { JSONObject(inputStream.use { it.readBytes().toString(Charsets.UTF_8) }) } finally { disconnect() }

    /** Reads an answer of JSON lines, each handed to [each], which returns from the caller when done. */
    private inline fun stream(c: HttpURLConnection, each: (JSONObject) -> Unit): Nothing {
        try { c.inputStream.bufferedReader().useLines { ls -> ls.forEach { if (it.isNotBlank()) each(JSONObject(it)) } } }
        finally { c.disconnect() }
        throw IOException("the answer broke off")
    }

    /** The user's words, for the server to write as kept. */
    private fun words(p: Prefs) = JSONArray(p.userWords)

    private fun js(vararg kv: Pair<String, Any>) = JSONObject(mapOf(*kv)).toString().toByteArray()

    private fun q(vararg kv: Pair<String, Any>) = kv.joinToString("&", "?") { (k, v) -> k + "=" + URLEncoder.encode("$v", "UTF-8") }
}
