/*
 * STAND-IN: the app's server and its update site, for the tests and the start command only. Speech
 * recognition, translation, speech synthesis and the text models can't be had here, so each answer
 * is computed from the request by these plain rules:
 *  - audio: the uploaded bytes are the UTF-8 words that were said (an empty upload: empty text); a word or phrase
 *    of the user's words sent with the request (transcribe, dictation, converse, live) is written as sent,
 *    whatever its case in the audio;
 *  - a text's language: Cyrillic → ru, ñ¿¡ → es, äöüß → de, ğış → tr, ěčřžů → cs, ơưđ → vi, else en;
 *  - translation: "[to] text", or the text itself when it already is in the target language;
 *  - restyle (format on): first letter capitalised, a final period; skipped over 1000 characters;
 *  - speech: the text's sentences (and lines) are its parts; part i comes as MPEG-1 Layer III frames (128 kbit/s,
 *    44.1 kHz, mono, zeroed payload), one frame per character of the part;
 *  - edit: an instruction with "upper"/"lower" changes the case, any other one is appended;
 *  - summary: the text in 1000-character parts, one progress line each, then the first sentence
 *    (or line, at most 100 characters) of each part, one per line;
 *  - situation: gender (group/female/male), formality and people from words such as
 *    friends/woman/man/formal/boss/two or a digit;
 *  - live: the session's bytes are decoded up to the last line break into numbered lines (a blank line
 *    or a leading "¶" starts a paragraph), translated into "to"; the unfinished rest is the pending
 *    tail until the closing chunk; a shipped offset other than what the session holds is answered
 *    with {"gap": held}; an unknown (lost) session gets 404;
 *  - dictation: chunks are kept by number; finish answers the words of all of them and the tail
 *    (409 when a chunk is missing).
 * Tests read what arrived ([requests], [events], [feedback], [forgets]) and steer answers ([fail],
 * [hang], [lose], [trouble], [pace], the update site's version).
 */
package ai.zendanex.app

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class StubServer private constructor(private val http: HttpServer) {
    /** One request as it arrived, and the status it was answered with (0 while unanswered). */
    class Req(val method: String, val path: String, val query: Map<String, String>, val headers: Headers, val body: ByteArray) {
        @Volatile var code = 0
        val text: String get() = String(body, Charsets.UTF_8)
        fun header(name: String): String? = headers.getFirst(name)
    }

    private class Fault(val path: String, val code: Int, val message: String)
    private class LiveSession(val from: String, val to: String, val words: List<String>) { val buf = ByteArrayOutputStream() }

    /** "http://127.0.0.1:PORT", for Prefs.linkForced (and for routing Update.SITE's requests). */
    val url = "http://127.0.0.1:${http.address.port}"
    /** Every request received, oldest first. */
    val requests = CopyOnWriteArrayList<Req>()
    /** The update site's version.json; the apk is named [apkName] or else tolmach-NAME.apk. */
    @Volatile var versionCode = 115
    @Volatile var versionName = "5.25.4"
    @Volatile var apkName: String? = null
    @Volatile var apk = "PK\u0003\u0004 stand-in apk".toByteArray()
    /** Live answers report trouble while set. */
    @Volatile var trouble = false
    /** Milliseconds between the lines of streamed answers (edit, summary). */
    @Volatile var pace = 0L

    private val faults = ConcurrentLinkedQueue<Fault>()
    private val gate = CountDownLatch(1)
    private val ids = AtomicInteger()
    private val tokens = CopyOnWriteArrayList<String>()
    private val dictations = ConcurrentHashMap<String, TreeMap<Int, ByteArray>>()
    private val dictationWords = ConcurrentHashMap<String, List<String>>()
    private val lives = ConcurrentHashMap<String, LiveSession>()

    /** Answered JSON bodies posted to [path], oldest first. */
    fun bodies(path: String): List<JSONObject> = requests.filter { it.path == path && it.code == 200 }.map { JSONObject(it.text) }
    val events get() = bodies("/client-event")
    val feedback get() = bodies("/feedback")
    val forgets get() = bodies("/forget").size

    /** The next request to [path] (ending in "/": any path under it, e.g. "/live/" for every chunk)
     * is answered with [code] and {"error": message}. */
    fun fail(path: String, code: Int, message: String = "HTTP $code") { faults.add(Fault(path, code, message)) }
    /** The next request to [path] (as for [fail]) gets no answer until [stop]. */
    fun hang(path: String) { faults.add(Fault(path, 0, "")) }
    /** Forgets every live session, as a restarted server would: their next chunk gets 404. */
    fun lose() = lives.clear()

    fun stop() { gate.countDown(); http.stop(0) }

    private fun handle(x: HttpExchange) {
        val u = x.requestURI
        val q = u.rawQuery?.split("&")?.associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val r = Req(x.requestMethod, u.path, q ?: emptyMap(), x.requestHeaders, x.requestBody.readBytes())
        requests.add(r)
        try {
            val f = faults.firstOrNull { r.path == it.path || it.path.endsWith("/") && r.path.startsWith(it.path) }?.takeIf { faults.remove(it) }
            if (f?.code == 0) gate.await()
            if (f != null) send(x, r, if (f.code == 0) 503 else f.code, JSONObject().put("error", f.message)) else answer(x, r)
        } catch (e: Exception) {
            runCatching { send(x, r, 500, JSONObject().put("error", e.toString())) }
        } finally { x.close() }
    }

    private fun answer(x: HttpExchange, r: Req) {
        val p = r.path
        val q = r.query
        val j = if (r.header("Content-Type") == "application/json") JSONObject(r.text) else JSONObject()
        val seg = p.split("/")
        val ok = JSONObject().put("ok", true)
        val apkFile = apkName ?: "tolmach-$versionName.apk"
        when {
            p == "/health" -> send(x, r, 200, ok)
            p == "/version.json" -> send(x, r, 200, JSONObject().put("code", versionCode).put("name", versionName).put("apk", apkFile))
            p.endsWith(".apk") -> if (p == "/$apkFile") send(x, r, 200, apk, "application/vnd.android.package-archive")
                else send(x, r, 404, JSONObject().put("error", "no such file"))
            p == "/register" -> {
                val n = ids.incrementAndGet()
                tokens.add("t$n")
                send(x, r, 200, JSONObject().put("token", "t$n").put("device_no", "u$n"))
            }
            r.header("Authorization")?.removePrefix("Bearer ") !in tokens -> send(x, r, 401, JSONObject().put("error", "unknown device"))
            p == "/transcribe" -> send(x, r, 200, styled(own(words(r.body), kept(q["words"]?.let(::JSONArray))), q["format"] == "true"))
            p == "/dictation" -> "d${ids.incrementAndGet()}".let {
                dictations[it] = TreeMap(); dictationWords[it] = kept(j.optJSONArray("words")); send(x, r, 200, JSONObject().put("id", it))
            }
            p.startsWith("/dictation/") -> {
                val d = (if (seg[3] == "chunk") dictations[seg[2]] else dictations.remove(seg[2]))
                    ?: return send(x, r, 404, JSONObject().put("error", "no session"))
                val seq = q["seq"]?.toInt() ?: 0
                when (seg[3]) {
                    "chunk" -> { d[seq] = r.body; send(x, r, 200, ok) }
                    "finish" -> if (d.keys != (0 until seq).toSet()) send(x, r, 409, JSONObject().put("error", "chunks missing"))
                        else send(x, r, 200, styled(own(words(d.values.fold(ByteArray(0)) { a, b -> a + b } + r.body),
                            dictationWords[seg[2]].orEmpty()), q["format"] == "true"))
                    else -> send(x, r, 200, ok)
                }
            }
            p == "/edit" -> {
                val text = j.getString("text"); val how = j.getString("instruction")
                val out = when { "upper" in how.lowercase() -> text.uppercase(); "lower" in how.lowercase() -> text.lowercase()
                    else -> "$text $how" }
                lines(x, r, (0 until out.length step 20).asSequence()
                    .map { JSONObject().put("chars", it).put("ms", it * 10L).put("max", out.length * 10L) } +
                    JSONObject().put("text", out))
            }
            p == "/summary" -> {
                val parts = j.getString("text").chunked(1000); val job = "s${ids.incrementAndGet()}"; val t0 = System.currentTimeMillis()
                lines(x, r, parts.indices.asSequence().map { JSONObject().put("job", job).put("part", it + 1)
                    .put("parts", parts.size).put("ms", System.currentTimeMillis() - t0) } +
                    JSONObject().put("text", parts.joinToString("\n") { sentences(it).firstOrNull()?.take(100) ?: "" }))
            }
            p == "/speak" -> {
                val text = j.getString("text"); val parts = sentences(text)
                val part = parts.getOrNull(j.getInt("part")) ?: return send(x, r, 404, JSONObject().put("error", "no such part"))
                x.responseHeaders.set("X-Parts", "${parts.size}")
                x.responseHeaders.set("X-Language", j.getString("lang").let { if (it == "auto") lang(text) else it })
                send(x, r, 200, ByteArray(417 * part.length).also { b ->
                    for (i in b.indices step 417) { b[i] = 0xFF.toByte(); b[i + 1] = 0xFB.toByte(); b[i + 2] = 0x90.toByte(); b[i + 3] = 0xC0.toByte() }
                }, "audio/mpeg")
            }
            p == "/live" -> "l${ids.incrementAndGet()}".let {
                lives[it] = LiveSession(j.getString("from"), j.getString("to"), kept(j.optJSONArray("words")))
                send(x, r, 200, JSONObject().put("id", it).put("tick", 200).put("situated", j.optString("situation").isNotEmpty()))
            }
            p.startsWith("/live/") -> {
                val s = lives[seg[2]] ?: return send(x, r, 404, JSONObject().put("error", "no session"))
                val a = synchronized(s) {
                    if (q["offset"]?.toLong() != s.buf.size().toLong()) return send(x, r, 200, JSONObject().put("gap", s.buf.size()))
                    s.buf.write(r.body); s.buf.toByteArray()
                }
                val close = q["close"] == "true"
                val cut = if (close) a.size else a.lastIndexOf('\n'.code.toByte()) + 1
                val done = String(a, 0, cut, Charsets.UTF_8)
                val from = if (s.from == "auto") lang(done) else s.from
                val out = JSONArray(); var k = 0; var par = false
                for (l in done.split("\n").map { it.trim() }) {
                    if (l.isEmpty()) { par = true; continue }
                    if (++k > (q["n"]?.toInt() ?: 0)) out.put(JSONObject().put("n", k).put("par", par || l.startsWith("¶"))
                        .put("text", tr(own(l.removePrefix("¶").trim(), s.words), from, s.to)))
                    par = false
                }
                if (close) lives.remove(seg[2])
                send(x, r, 200, JSONObject().put("got", a.size).put("done", cut).put("lines", out).put("trouble", trouble)
                    .put("tail", String(a, cut, a.size - cut, Charsets.UTF_8).trim()).put("language", if (done.isBlank()) "" else from))
            }
            p == "/translate" -> {
                val text = j.getString("text"); val from = j.getString("from").let { if (it == "auto") lang(text) else it }
                send(x, r, 200, JSONObject().put("text", tr(text, from, j.getString("to"))).put("from", from))
            }
            p == "/converse" -> {
                val text = own(words(r.body), kept(q["words"]?.let(::JSONArray))); val first = q["first"] ?: "en"; val second = q["second"] ?: "es"
                val heard = if (lang(text) == second) second else first
                send(x, r, 200, JSONObject().put("text", text).put("language", heard)
                    .put("translation", tr(text, heard, if (heard == first) second else first)))
            }
            p == "/situation" -> send(x, r, 200, situation(j.getString("text").trim()))
            p == "/voices" -> send(x, r, 200, JSONObject().apply {
                Prefs.LANGUAGES.forEach { put(it, JSONArray(if (it == "vi") listOf("female") else listOf("female", "male"))) }
            })
            p == "/client-event" || p == "/feedback" || p == "/forget" || p.endsWith("/cancel") -> send(x, r, 200, ok)
            else -> send(x, r, 404, JSONObject().put("error", "no such endpoint"))
        }
    }

    private fun send(x: HttpExchange, r: Req, code: Int, o: JSONObject) = send(x, r, code, o.toString().toByteArray())

    private fun send(x: HttpExchange, r: Req, code: Int, body: ByteArray, type: String = "application/json") {
        r.code = code
        x.responseHeaders.set("Content-Type", type)
        x.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        x.responseBody.use { it.write(body) }
    }

    /** Streams JSON lines, [pace] ms apart. */
    private fun lines(x: HttpExchange, r: Req, items: Sequence<JSONObject>) {
        r.code = 200
        x.responseHeaders.set("Content-Type", "application/x-ndjson")
        x.sendResponseHeaders(200, 0)
        x.responseBody.use { o -> items.forEach { o.write("$it\n".toByteArray()); o.flush(); Thread.sleep(pace) } }
    }

    private fun words(b: ByteArray) = String(b, Charsets.UTF_8).trim().replace(Regex("\\s+"), " ")

    private fun kept(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getString(it) }

    /** [text] with each of the user's [words] written as kept wherever it stands there in another case. */
    private fun own(text: String, words: List<String>) = words.fold(text) { t, w ->
        t.replace(Regex("(?iu)(?<![\\p{L}\\d])" + Regex.escape(w) + "(?![\\p{L}\\d])"), Regex.escapeReplacement(w))
    }

    private fun styled(said: String, format: Boolean): JSONObject {
        val skip = format && said.length > 1000
        val text = if (!format || skip || said.isEmpty()) said
            else said.replaceFirstChar { it.uppercase() }.let { if (it.last() in ".!?") it else "$it." }
        return JSONObject().put("text", text).put("said", said).put("restyle_skipped", skip)
    }

    private fun tr(text: String, from: String, to: String) = if (text.isBlank() || from == to) text else "[$to] $text"

    private fun sentences(t: String) = t.trim().split(Regex("(?<=[.!?])\\s+|\\s*\n\\s*")).filter { it.isNotBlank() }

    private fun situation(t: String): JSONObject {
        val w = t.lowercase()
        fun has(vararg k: String) = k.any { Regex("(?U)\\b$it").containsMatchIn(w) }
        val gender = when {
            has("friends", "people", "group", "family", "colleagues", "друз", "люд") -> "group"
            has("woman", "women", "girl", "lady", "женщин", "девушк") -> "female"
            has("man", "men", "guy", "boy", "мужчин", "парн") -> "male"
            else -> "unknown"
        }
        val formality = when {
            has("formal", "official", "boss", "doctor", "officer", "business", "официальн", "начальн") -> "formal"
            has("friend", "informal", "casual", "family", "друг", "друз") -> "informal"
            else -> "unknown"
        }
        val people = Regex("\\d+").find(w)?.value?.toInt()
            ?: listOf("one", "two", "three", "four", "five").indexOfFirst { has("$it\\b") }.let { if (it >= 0) it + 1 else null }
            ?: if (gender == "group") 3 else 1
        val short = listOf(gender, formality).filter { it != "unknown" }.joinToString(", ").ifEmpty { t.split(" ").take(3).joinToString(" ") }
        return JSONObject().put("note", t).put("short", short)
            .put("fields", JSONObject().put("gender", gender).put("formality", formality).put("people", people))
    }

    companion object {
        /** Starts a stand-in on 127.0.0.1 on a free port. */
        fun start(): StubServer = StubServer(HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)).apply {
            http.createContext("/") { handle(it) }
            http.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            http.start()
        }

        /** A text's language by the rule at the top of this file. */
        fun lang(t: String): String = listOf("ru" to "[а-яё]", "es" to "[ñ¿¡]", "de" to "[äöüß]", "tr" to "[ğış]",
            "cs" to "[ěčřžů]", "vi" to "[ơưđ]").firstOrNull { Regex(it.second).containsMatchIn(t.lowercase()) }?.first ?: "en"
    }
}
