package ai.zendanex.app

import android.os.Bundle
import android.widget.EditText

/**
 * Input field that runs the translate command sent by the keyboard and
 * pastes clipboard content as rich text.
 */
internal class ShareEditText(private val activity: ShareActivity) : EditText(activity) {
    override fun onPrivateIMECommand(action: String?, data: Bundle?) =
        if (action == "ai.zendanex.app.TRANSLATE_FIELD") {
            // The command is consumed even when not editing, so it never reaches the default
            // handling.
            if (activity.editing) activity.translateField()
            true
        } else super.onPrivateIMECommand(action, data)

    override fun onTextContextMenuItem(id: Int) =
        if (id == android.R.id.paste) {
            val item = activity.clipItem()
            // With no clipboard item, the default paste runs.
            if (item == null) super.onTextContextMenuItem(id)
            else { activity.insert(Rich.fromClip(activity, item)); true }
        } else super.onTextContextMenuItem(id)
}
