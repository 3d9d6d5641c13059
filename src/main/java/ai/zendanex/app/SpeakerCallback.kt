package ai.zendanex.app

/** Forwards speaker state changes to the activity. */
internal class SpeakerCallback(private val activity: ShareActivity) : (Speaker.State) -> Unit {
    /**
     * Calls the activity on whatever thread the speaker reports from.
     */
    override fun invoke(s: Speaker.State) = activity.onSpeaker(s)
}
