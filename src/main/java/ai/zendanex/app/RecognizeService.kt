package ai.zendanex.app

import android.Manifest
import android.content.ContextParams
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import kotlin.concurrent.thread
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min

/**
 * A speech recognition service for other apps: records the microphone itself and
 * transcribes the recording through [SttClient]
 */

class RecognizeService: RecognitionService() { override fun onCreate() {
  super.onCreate()

  // Leftover recordings from a session that never finished are removed once they are older than
  // two minutes, so a live session's file is never touched.
  val cut = System.currentTimeMillis() - 120_000L
  cacheDir.listFiles { it.name.startsWith("listen-") && cut - it.lastModified() > 0 }?.forEach { it.delete() }
}

/** One listening request; only one runs at a time */
private inner class Session(val cb: Callback, intent: Intent) {
  var rec: MediaRecorder? = null
  val file = File(cacheDir, "listen-${System.currentTimeMillis()}.aac")
  val music = MusicFocus(this@RecognizeService)
  /**
   * A floor of Int.MAX_VALUE means no nonzero reading has been seen yet.
   */
  var t0 = 0L; var floor = Int.MAX_VALUE; var peak = 0; var spoke = false; var loudTicks = 0; var quietSince = 0L
  /** Set once the recording has gone to transcription */
  var sent = false
  var dropped = false
  /** Pause after speech the caller asks for, else SILENCE_MS */
  val silenceMs = intent.getLongExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 0L)
    .takeIf { it > 0 }?.coerceIn(800, 5000) ?: SILENCE_MS
  /** The voice language, else the app language if it is a keyboard language, else the first keyboard language */
  val lang = prefs.voiceLang.ifEmpty {
    prefs.language.takeIf { it in prefs.kbLangs } ?: prefs.kbLangs.first()
  }

  /** Who asked */
  val act = Act(field = DevMode.Field(packageManager.getNameForUid(cb.callingUid).orEmpty(), "recognize_service", false, lang))
}
/**
 * Stays set from start until the transcript is delivered, so a second caller gets
 * ERROR_RECOGNIZER_BUSY even while transcribing.
 */
private var now: Session? = null
private val prefs by lazy { Prefs(this) }
private val main = Handler(Looper.getMainLooper())

private val tick = object: Runnable { override fun run() {
  val s = now ?: return; val r = s.rec ?: return
  val amp = amplitude(r); val t = SystemClock.elapsedRealtime()

  runCatching { s.cb.rmsChanged(rms(amp)) }

  // Readings in the first RAMP_MS only feed the level meter, never the floor, peak or speech
  // detection.
  if (t - s.t0 < RAMP_MS) { main.postDelayed(this, TICK_MS); return }

  // Zero readings never lower the floor, so it is the quietest nonzero tick.
  if (amp > 0) s.floor = min(s.floor, amp); s.peak = max(s.peak, amp)
  val floor = if (s.floor == Int.MAX_VALUE) 0 else s.floor

  if (!s.spoke) {
    /** Speech begins after two loud ticks in a row; none within NO_SPEECH_MS ends the session */
    s.loudTicks = if (amp > max(SPEECH_MIN, min(floor * 4, 16_000))) s.loudTicks + 1 else 0
    if (s.loudTicks >= 2) { s.spoke = true; runCatching { s.cb.beginningOfSpeech() } }
      else if (t - s.t0 > NO_SPEECH_MS) {
        // A peak of SPEECH_MIN or more without two loud ticks in a row is still transcribed.
        if (s.peak >= SPEECH_MIN) finish(s) else fail(s, SpeechRecognizer.ERROR_SPEECH_TIMEOUT); return
      }
  } else {
    // Floor 200 gives max(300, 500) = 500; any louder tick resets the silence timer.
    val quiet = amp < max(QUIET_MIN, min(floor * 5 / 2, 10_000))
    if (quiet) { if (s.quietSince == 0L) s.quietSince = t }
    else s.quietSince = 0L
    if (s.quietSince > 0 && t - s.quietSince >= s.silenceMs) { finish(s); return }
  }

  main.postDelayed(this, TICK_MS)
}}

/** The recorder's peak amplitude since the last reading, 0 if it cannot be read */
private fun amplitude(r: MediaRecorder) = runCatching { r.maxAmplitude }.getOrDefault(0)
/**
 * Maps 32767 to 12.5, clamped to 10; 3277 to 7.5; 1 to about -10, clamped to -2.
 */
private fun rms(a: Int): Float = (20 * log10(max(a, 1) / 32_767.0) + 50).toFloat()
  .div(4).coerceIn(-2f, 10f)

/** Stops recording and hands the transcript to [Session.cb] */
private fun finish(s: Session) {
  // Stop, the recorder's duration limit and the tick can each call this; only the first counts.
  if (s.sent || s.dropped) return
  s.sent = true; main.removeCallbacks(tick)
  val took = SystemClock.elapsedRealtime() - s.t0
  /** False when nothing was recorded */
  val stopped = stopRecorder(s)

  runCatching { s.cb.endOfSpeech() }

  // fail() keeps the file because sent is already true, so it is deleted here.
  if (!stopped || took < MIN_MS) { s.file.delete(); fail(s, SpeechRecognizer.ERROR_NO_MATCH); return }

  // The upload runs off the main thread; the result is handled back on it.
  thread(name = "recognize-service") {
    val r = runCatching { SttClient.transcribe(prefs, s.file, ".aac", s.act, s.lang, false) }
    main.post {
      // Deleted whatever the outcome, since drop() skips sent files.
      s.file.delete()
      // A cancel or destroy during transcription discards the result without a callback.
      if (s.dropped || now != s) return@post
      now = null

      val text = r.getOrNull()?.let { RecognizeActivity.tidy(it) }.orEmpty()

      val err = r.exceptionOrNull()
      // The caller may be gone; a failing callback is ignored.
      runCatching {

      if (text.isNotEmpty()) s.cb.results(Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
        putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, floatArrayOf(1f)) })
        else if (err == null) s.cb.error(SpeechRecognizer.ERROR_NO_MATCH) else s.cb.error(errorOf(err))
      }
    }
  }
}

/** Cloud failures as android errors */
private fun errorOf(e: Throwable) = when (e) {
  is SttClient.HttpError -> if (e.code == 429) SpeechRecognizer.ERROR_RECOGNIZER_BUSY else SpeechRecognizer.ERROR_SERVER
  is SocketTimeoutException -> SpeechRecognizer.ERROR_NETWORK_TIMEOUT
  is IOException -> SpeechRecognizer.ERROR_NETWORK
  else -> SpeechRecognizer.ERROR_SERVER }

/**
 * drop() runs first so the service is free before the caller hears the error.
 */
private fun fail(s: Session, code: Int) { drop(s); runCatching { s.cb.error(code) }; }

/** Ends the session without telling the caller */
private fun drop(s: Session) {
  s.dropped = true; main.removeCallbacks(tick); stopRecorder(s); if (!s.sent) s.file.delete()

  if (now == s) now = null
}

/** Stops and releases the recorder; false on a failed stop() (nothing recorded) or no recorder at all */
private fun stopRecorder(s: Session): Boolean {
  // Cleared before stop() so a second call returns false.
  val r = s.rec ?: return false; s.rec = null; s.music.release()
  // release() runs whether or not stop() succeeds.
  return try { r.stop(); true } catch (e: RuntimeException) { false } finally { r.release() }
}

override fun onStartListening(intent: Intent, cb: Callback) {

  if (now != null) { cb.error(SpeechRecognizer.ERROR_RECOGNIZER_BUSY); return }
  if (Tv.on(this)) { cb.error(SpeechRecognizer.ERROR_CLIENT); return }
  if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
    cb.error(SpeechRecognizer.ERROR_AUDIO); return }
  val s = Session(cb, intent)

  /** Attribute the mic use to the caller */
  val mc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) createContext(ContextParams.Builder()
    .setNextAttributionSource(cb.callingAttributionSource).build()) else this
  try {
    // Fires when the duration limit is reached, and is ignored once a newer or no session is
    // current.
    s.rec = Mic.start(mc, s.file, adts = true, maxMs = MAX_MS) { main.post { if (now == s) finish(s) } }
  } catch (e: Exception) {
    cb.error(SpeechRecognizer.ERROR_AUDIO); return }
  // A session becomes current only after the recorder has started, so a failed start leaves the
  // service free.
  now = s; s.t0 = SystemClock.elapsedRealtime(); s.music.take(prefs.music)

  runCatching { cb.readyForSpeech(Bundle()) }

  main.postDelayed(tick, TICK_MS)
}

/**
 * Requests from any other caller are ignored.
 */
override fun onStopListening(cb: Callback) { now?.takeIf { it.cb == cb }?.let(::finish) }

override fun onCancel(cb: Callback) { now?.takeIf { it.cb == cb }?.let(::drop) }

override fun onDestroy() { now?.let(::drop); super.onDestroy() }

companion object {
  private const val TICK_MS = 100L; private const val RAMP_MS = 400L
  private const val NO_SPEECH_MS = 6_000L; private const val MIN_MS = 500L; private const val MAX_MS = 60_000
  private const val SPEECH_MIN = 500; private const val QUIET_MIN = 300; private const val SILENCE_MS = 2_000L
} }
