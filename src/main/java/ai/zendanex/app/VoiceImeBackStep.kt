/*
 * Wraps a VoiceIme as a no-argument function whose invocation calls its cancel.
 */
package ai.zendanex.app

internal class VoiceImeBackStep(private val receiver: VoiceIme) : () -> Unit {
    override fun invoke() {
        receiver.cancel()
    }
}
