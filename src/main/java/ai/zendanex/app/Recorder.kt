package ai.zendanex.app

import android.content.Context
import android.media.MediaRecorder
import java.io.File
import kotlin.math.max

/** Microphone → [file]; [silent] tells whether anything was heard. */
class Recorder(private val context: Context, private val file: File,
  /** AAC in an ADTS stream */
  private val adts: Boolean = false,
  private val onMax: (() -> Unit)? = null) {

  private var rec: MediaRecorder? = null
  val active get() = rec != null

  /** Peak amplitude heard so far; 0 means the mic delivered nothing at all */
  private var peak = 0
  /**
   * The peak only grows; after one nonzero reading this stays false.
   */
  fun silent(): Boolean { peak = max(peak, runCatching { rec?.maxAmplitude ?: 0 }.getOrDefault(0)); return peak == 0 }

  fun start() { rec = Mic.start(context, file, adts, 120_000) { onMax?.invoke() } }

  /** Stops and releases the recorder; false on a failed stop() or no recorder */
  fun stop(): Boolean {
    val r = rec ?: return false; rec = null
    // Cleared first so a repeated stop() returns false; release() always runs.
    return try { r.stop(); true } catch (e: RuntimeException) { false } finally { r.release() } }
}
