package ai.zendanex.app

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/** Short vibrations for presses and recording, while Prefs.vibrate is on. */
object Haptics {
    /** A light click for a press. */
    fun tap(ctx: Context) = buzz(ctx, VibrationEffect.createOneShot(12, 120))

    /** A firmer pulse when recording starts. */
    fun start(ctx: Context) = buzz(ctx, VibrationEffect.createOneShot(35, 255))

    /** Two short pulses when recording stops. */
    fun stop(ctx: Context) = buzz(ctx, VibrationEffect.createWaveform(longArrayOf(0, 20, 70, 20), -1))

    private fun buzz(ctx: Context, e: VibrationEffect) {
        if (!Prefs(ctx).vibrate) return
        ctx.getSystemService(Vibrator::class.java)?.takeIf { it.hasVibrator() }?.vibrate(e)
    }
}
