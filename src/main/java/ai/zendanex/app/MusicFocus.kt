package ai.zendanex.app

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager

/** Lowers or pauses other audio while recording, as Prefs.music says, and gives it back. */
class MusicFocus(ctx: Context) {
    private val prefs = Prefs(ctx)
    private val am = ctx.getSystemService(AudioManager::class.java)
    private var focus: AudioFocusRequest? = null
    private var ducked = false

    init {
        // A lowered volume stored while no instance of this process holds one was left by a
        // process that died before release.
        if (!holding) restore()
    }

    /** "duck" lowers the music volume to a quarter, "pause" takes transient audio focus so
     *  players pause; "keep"/"off" leave it. A second take before release does nothing. */
    fun take(mode: String) {
        if (ducked || focus != null) return
        when (mode) {
            "duck" -> if (!holding) {
                val was = am.getStreamVolume(AudioManager.STREAM_MUSIC)
                val low = was / 4
                if (low < was) {
                    // Stored first (volume before, volume set, when), so a later process can restore it.
                    prefs.duck = Triple(was, low, System.currentTimeMillis())
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, low, 0)
                    ducked = true; holding = true
                }
            }
            "pause" -> focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).build()
                .also { am.requestAudioFocus(it) }
        }
    }

    /** Gives back what [take] took. */
    fun release() {
        focus?.let { am.abandonAudioFocusRequest(it) }; focus = null
        if (ducked) { ducked = false; holding = false; restore() }
    }

    private fun restore() {
        val (was, low) = prefs.duck ?: return
        // A volume the user changed meanwhile is theirs to keep.
        if (am.getStreamVolume(AudioManager.STREAM_MUSIC) == low) am.setStreamVolume(AudioManager.STREAM_MUSIC, was, 0)
        prefs.duck = null
    }

    private companion object {
        // One duck per process: the keyboard and the voice card share the music volume.
        @Volatile var holding = false
    }
}
