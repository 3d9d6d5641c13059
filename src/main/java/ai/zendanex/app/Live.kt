package ai.zendanex.app

import android.content.Context
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.concurrent.thread
import kotlin.math.max

// live session. start(ctx) records the mic into a growing AAC file while LiveService runs; a
// background loop tails the file and ships the new bytes, with their offset, to the LIVE endpoints.
object Live {
    enum class Phase { IDLE, LISTENING, FINISHING }
    enum class Note { NONE, WAIT_FIRST, NO_LINK, TROUBLE, BUSY, LIMIT, MIC, MIC_LOST }

    val pars = ArrayList<String>()
    var tail: String = ""; private set
    var phase: Phase = Phase.IDLE; private set
    var note: Note = Note.NONE; private set
    var micError: String = ""; private set
    var level: Int = 0; private set // input level 0..100, for the mic meter
    var language: String = ""; private set

    var onChange: (() -> Unit)? = null // lines / tail / phase changed
    var onLevel: (() -> Unit)? = null // mic level changed

    private val main = Handler(Looper.getMainLooper())
    @Volatile private var running = false
    private var gen = 0 // take generation: loops and posts of an older take check it and stand down
    private val wake = Object()

    private var rec: MediaRecorder? = null
    private var recFile: File? = null
    private var recApp: Context? = null
    private var grewAt: Long = 0 // last time recFile grew, to detect a stalled recorder
    private var grewTo: Long = 0

    private var heard = false // got a non-empty line this take
    private var newBlock = false // next stable line starts a new paragraph

    private const val BIT_RATE = 64000 // recorder AAC bit rate
    private const val BYTES_PER_S = BIT_RATE / 8 // aac file bytes per second
    private const val CHUNK_MAX = 512 * 1024 // bound one upload so a long backlog can't post a multi-MB blob
    private const val MAX_MS = 4 * 60 * 60 * 1000 // hard cap on one recording
    private const val STALL_MS = 8000L // stop after this long with no file growth
    private const val METER_MS = 150L // file-growth + level poll cadence
    // when a new session starts with more than this waiting, skip ahead to RESUME_S behind the recorder
    private const val CATCH_UP_S = 180
    private const val RESUME_S = 20
    private const val TROUBLE_PAUSE_MS = 3000L
    private const val BUSY_PAUSE_MS = 10000L
    // after the server lost our session (404), re-ship this many bytes before the last decoded point
    private const val BACK_BYTES = 8 * 1000

    // a shared feed file to ship instead of recording; null means record with our own MediaRecorder
    private fun feed(ctx: Context): File? = null

    fun start(ctx: Context): Boolean {
        // A second start while listening reports success. While finishing, it fails until the old
        // loop finishes.
        if (phase != Phase.IDLE) return phase == Phase.LISTENING
        val app = ctx.applicationContext
        val prefs = Prefs(app)
        // drop the previous take's file
        val out = File(app.cacheDir, "live.aac").apply { delete() }
        val fedFile = feed(app)
        fedFile ?: run {
            try {
                rec = Mic.start(app, out, true, MAX_MS, BIT_RATE) {
                    // The callback is posted to the main thread because stop mutates UI state.
                    main.post { stop(app, Note.LIMIT) } // hit MAX_MS: stop, the loop still ships the rest
                }
            } catch (e: Exception) {
                // surface the failure to the UI
                note = Note.MIC; micError = e.message ?: e.javaClass.simpleName; onChange?.invoke(); return false
            }
        }
        recFile = if (fedFile != null) null else out // feed: no recorder file to watch
        recApp = app
        grewAt = 0; grewTo = 0
        // Posts and loops carrying the old gen now ignore themselves.
        gen++
        running = true
        phase = Phase.LISTENING
        note = Note.WAIT_FIRST
        heard = false
        // The first take has no earlier paragraph to keep apart from.
        newBlock = pars.isNotEmpty() // a later take stays a separate paragraph
        tail = ""
        language = ""
        // keep LiveService running for the take
        LiveService.start(app)
        val localGen = gen
        val from = prefs.liveFrom; val to = prefs.liveTo
        // The language pair is read once. A preference change applies from the next take.
        thread(name = "live") { loop(localGen, app, prefs, fedFile ?: out, fedFile != null, from, to) }
        main.removeCallbacks(meters); main.post(meters)
        onChange?.invoke()
        return true
    }

    // poll file growth (watchdog for a stalled recorder) + input level for the mic meter.
    // feed mode has no recorder, so nothing is polled.
    private val meters = object : Runnable {
        override fun run() {
            val r = rec ?: return
            val amp = try { r.maxAmplitude } catch (_: Throwable) { 0 } // 0 if the recorder can't report
            val db = if (amp > 0) 20 * kotlin.math.log10(amp / 32767.0) else -90.0
            // Full scale 32767 gives 0 dB and level 100. An amplitude near 103 gives -50 dB and
            // level 0. -25 dB gives 50.
            val lvl = (((db + 50) * 2).toInt()).coerceIn(0, 100) // ~-50dB silence .. 0dB loud
            if (lvl != level) { level = lvl; onLevel?.invoke() }
            val cur = recFile?.length() ?: 0
            val now = SystemClock.elapsedRealtime()
            // grewAt 0 means the first poll only arms the watchdog, so the stall clock starts from
            // that poll.
            if (cur > grewTo || grewAt == 0L) { grewTo = cur; grewAt = now }
            // file stopped growing: the recorder stalled, stop the take
            else if (now - grewAt > STALL_MS) { recApp?.let { stop(it, Note.MIC_LOST) }; return }
            main.postDelayed(this, METER_MS)
        }
    }

     fun stop(ctx: Context, why: Note = Note.NONE) {
        if (phase != Phase.LISTENING) return
        running = false
        phase = Phase.FINISHING
        note = why
        // rec is cleared first so the meters runnable stops itself. stop() may throw on a recorder
        // that has captured nothing, but release still runs.
        rec?.let { r -> rec = null; try { r.stop() } catch (_: Throwable) {} ; r.release() } // feed mode: no recorder
        main.removeCallbacks(meters)
        level = 0
        // This wakes any pause so the loop notices the stop without waiting out its delay.
        synchronized(wake) { wake.notifyAll() };
        onChange?.invoke()
        onLevel?.invoke()
    }

    // new take: drop the old lines
    fun clear() { pars.clear(); tail = ""; newBlock = false; onChange?.invoke() }

    fun text(): String =
        listOf(pars.joinToString("\n\n"), tail).filter { it.isNotEmpty() }.joinToString(" ")

    /**
     * Once stopped, this returns at once, so a stopping loop never sleeps.
     */
    private fun pause(ms: Long) { synchronized(wake) { if (running) try { wake.wait(ms) } catch (_: Throwable) {} } }

    private fun read(file: File, from: Long, n: Int): ByteArray {
        if (n <= 0) return ByteArray(0)
        // readFully throws EOFException, which is an IOException, if the file holds fewer than n
        // bytes.
        RandomAccessFile(file, "r").use { f -> f.seek(from); val b = ByteArray(n); f.readFully(b); return b }
    }

    // AAC bytes available to ship: the file length; in feed mode also capped by the wall-clock
    // time since the loop began at BYTES_PER_S
    private fun have(fed: Boolean, file: File, start: Long): Long =
        if (fed) minOf(file.length(), (SystemClock.elapsedRealtime() - start) * BYTES_PER_S / 1000)
        else file.length()

    private fun loop(g: Int, app: Context, prefs: Prefs, file: File, fed: Boolean, from: String, to: String) {
        val act = Act()
        val t0 = SystemClock.elapsedRealtime() // feed mode only: basis for the wall-clock cap
        var sid: String? = null // live session id the server returned in the start reply
        var tick = 500L // server's poll cadence in ms, also returned in the start reply
        var n = 0 // last received line n in the current session
        var sent = 0L // file offset shipped so far (only what the server decoded)
        var situated = false // the session is situated: refresh it with touchSituation
        var situatedAt = 0L // last situation refresh
        var done = 0L // decoded bytes the server reports for the current session
        var prev = 0L // file offset the current session started at: got and done count from here
        while (true) {
            // once stopped, keep shipping until a closing chunk reaches the end of the file
            val stopping = !(running && g == gen)
            var quick = true // more may be waiting: go again without the tick wait
            try {
                if (sid == null) { // no open session -> (re)start, picking up where shipping left off
                    val st = SttClient.liveStart(prefs, from, to, act)
                    sid = st.id; tick = st.tick; situated = st.situated; situatedAt = SystemClock.elapsedRealtime()
                    // The threshold is 180 × 8000 = 1,440,000 bytes of backlog. When it is
                    // crossed, shipping restarts 20 × 8000 = 160,000 bytes behind the end of what
                    // is available.
                    if (have(fed, file, t0) - sent > CATCH_UP_S * BYTES_PER_S) { // backed up too far: skip ahead
                        sent = have(fed, file, t0) - RESUME_S * BYTES_PER_S
                        main.post { if (g == gen) newBlock = true } // a gap splits paragraphs, like a retake
                    }
                    // prev must be set after any skip-ahead so that got and done count from the
                    // new position.
                    n = 0; done = 0; prev = sent // fresh session: cursor and its file base start together
                }
                // When a feed is stopping, nothing new is offered. The chunk is empty and goes out
                // as the close right away.
                val avail = if (stopping && fed) sent else have(fed, file, t0)
                // If sent is ahead of avail, this clamps the chunk to zero so it can't go
                // negative.
                val chunk = minOf(avail - sent, CHUNK_MAX.toLong()).coerceAtLeast(0L).toInt()
                // Because CHUNK_MAX caps each chunk, a stopped take can still need several uploads
                // before the last one reaches avail and closes.
                val isClose = stopping && sent + chunk >= avail
                // The server gets the offset within this session, not within the file. n tells it
                // which lines we already hold.
                val st = SttClient.liveChunk(prefs, sid!!, sent - prev, n, read(file, sent, chunk), act, isClose)
                // Offsets are relative to the session base prev. For example, with prev 160000 and
                // got 24000, shipping resumes at file byte 184000, and undecoded bytes are offered
                // again.
                sent = prev + st.got // advance by only what was decoded, not the bytes we offered
                done = st.done
                // keep the situation fresh
                if (situated && SystemClock.elapsedRealtime() - situatedAt > 60_000) {
                    situatedAt = SystemClock.elapsedRealtime(); prefs.touchSituation()
                }
                val lastN = st.lines.lastOrNull()?.n
                if (lastN != null) n = lastN
                main.post { if (g == gen) took(st) }
                if (isClose) break
                // With less than one chunk waiting, the loop waits a tick before polling again.
                if (!stopping && have(fed, file, t0) - sent < CHUNK_MAX) quick = false
            } catch (gap: SttClient.LiveGap) {
                // the server skipped ahead: continue from its position, within what the file holds
                sent = (prev + gap.got).coerceIn(prev, max(prev, have(fed, file, t0)))
            } catch (e: SttClient.HttpError) {
                // Once stopping, errors end the loop with no closing chunk and no retry.
                if (stopping) break
                if (e.code == 404 && sid != null) { // session lost: reopen and re-ship a little before its end
                    // BACK_BYTES is one second at 8000 B/s. The max keeps the restart from falling
                    // before this session's base.
                    sent = max(prev, prev + done - BACK_BYTES); sid = null
                } else {
                    // Only a 503 on session start counts as BUSY. A 503 on a chunk is ordinary
                    // trouble.
                    val busy = e.code == 503 && sid == null
                    main.post { if (g == gen) problem(if (busy) Note.BUSY else Note.TROUBLE) }
                    pause(if (busy) BUSY_PAUSE_MS else TROUBLE_PAUSE_MS)
                }
                quick = false
            } catch (e: IOException) { // down connection: keep retrying
                if (stopping) break
                main.post { if (g == gen) problem(Note.NO_LINK) }
                quick = false
            } catch (e: Exception) { // anything else: ease off
                if (stopping) break
                main.post { if (g == gen) problem(Note.TROUBLE) }
                pause(TROUBLE_PAUSE_MS)
                quick = false
            }
            if (!quick && !stopping) pause(tick)
        }
        main.post { finished(g, app, file, fed) }
    }

    private fun took(st: SttClient.LiveState) {
        var changed = false
        for (ln in st.lines) {
            val t = ln.text.trim(); if (t.isEmpty()) continue
            // a line joins the last paragraph unless the server marks a new one or a new block is due
            if (pars.isNotEmpty() && !ln.par && !newBlock) {
                pars[pars.size - 1] = join(pars.last(), t)
            } else
                pars.add(t)
            newBlock = false
            heard = true
            changed = true
        }
        val tr = st.tail
        if (tr != tail) { tail = tr; if (tr.isNotEmpty()) heard = true; changed = true }
        // server-detected language
        if (st.language.isNotEmpty() && st.language != language) { language = st.language; changed = true }
        // while listening, the note follows the server's trouble flag and whether anything was heard;
        // a stopped take keeps its note
        val nextNote = if (phase != Phase.LISTENING) note
            else if (st.trouble) Note.TROUBLE
            else if (!heard) Note.WAIT_FIRST else Note.NONE
        if (nextNote != note) { note = nextNote; changed = true }
        if (changed) onChange?.invoke()
    }

    // append a line to a paragraph; a lowercase continuation after a single '.' that closes a word
    // longer than three letters turns that '.' into a comma
    private fun join(par: String, line: String): String {
        // Lines in pars are trimmed and non-empty, so par and line are never empty here.
        var word = par.dropLast(1)
        for (i in word.lastIndex downTo 0) {
            if (!word[i].isLetter()) { word = word.substring(i + 1); break }
        }
        // "Hello world." plus "and more" becomes "Hello world, and more". "Mr." keeps its period
        // because "Mr" has only two letters.
        val head = if (line.first().isLowerCase() && par.endsWith(".") && !par.endsWith("..") && word.length > 3)
            par.dropLast(1) + "," else par
        return "$head $line"
    }

    private fun problem(n: Note) { if (phase == Phase.LISTENING && note != n) { note = n; onChange?.invoke() } }

    private fun finished(g: Int, app: Context, file: File, fed: Boolean) {
        // A newer take owns the phase, the service and the file, so an older loop must not touch
        // them.
        if (g != gen) return // superseded by a newer take
        phase = Phase.IDLE; tail = ""
        // A stop caused by the limit or a lost mic keeps its note after the take ends.
        if (note != Note.LIMIT && note != Note.MIC_LOST) note = Note.NONE
        LiveService.stop(app)
        if (!fed) file.delete() // our recorder's file only
        onChange?.invoke()
    }

    // no-op hooks
    fun fake(phase: Phase, note: Note) {}

    fun seed(texts: List<String>, pending: String) {}
}
