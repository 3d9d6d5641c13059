/*
 * Posts a notification that opens settings with EXTRA_FIX when ReturnService is enabled but cannot
 * return. That state only counts on Android R or later and off TV. Posting is throttled: none in
 * the first GRACE_MS after process start, one per connection, and at most one every 24 hours. The
 * connection and notify timestamps stored in Prefs drive this. connected stamps a new connection,
 * clears retHintAsked and removes any posted notification.
 */
package ai.zendanex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import android.os.SystemClock
import org.json.JSONObject

object ReturnHint {
    private const val CHANNEL = "return"
    private const val ID = 5
    private const val NOTIFY_GAP_MS = 24 * 60 * 60_000L
    const val EXTRA_FIX = "fix_return"
    const val GRACE_MS = 10_000L

    /**
     * True only on API 30 or later, off TV, when DevMode reports the return service on but
     * ReturnService.canReturn is false.
     */
    fun broken(ctx: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            !Tv.on(ctx) && DevMode.returnServiceOn(ctx) && !ReturnService.canReturn()

    /** Time left of the grace window since process start, 0 once it has passed. */
    fun youngLeft(): Long =
        (GRACE_MS - (SystemClock.uptimeMillis() - Process.getStartUptimeMillis())).coerceAtLeast(0)

    fun settings(ctx: Context): Intent = Intent(ctx, SettingsActivity::class.java)
        .putExtra(EXTRA_FIX, true)

    /**
     * Strings come from ui, while prefs, the notification manager and the intent use ctx.
     */
    fun notify(ctx: Context, ui: Context) {
        if (!broken(ctx) || youngLeft() > 0) return
        val prefs = Prefs(ctx)
        // Once per connection: a reconnect since the last notify re-arms it.
        val now = System.currentTimeMillis()
        val at = prefs.retHintNotifiedAt
        // A stamp of 0 means never notified, so both throttles are skipped.
        if (at != 0L && prefs.retHintConnectedAt <= at) return
        // And at most once a day.
        if (at != 0L && at <= now && now < at + NOTIFY_GAP_MS) return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        if (!nm.areNotificationsEnabled()) return
        // Recreating an existing channel keeps the user's settings, so the next line sees a
        // user-disabled channel and gives up.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, ui.getString(R.string.t_return), NotificationManager.IMPORTANCE_DEFAULT))
        if (nm.getNotificationChannel(CHANNEL)?.importance == NotificationManager.IMPORTANCE_NONE) return
        val tap = PendingIntent.getActivity(
            ctx, ID, settings(ctx).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val text = ui.getString(R.string.ret_hint_text, ui.getString(R.string.a11y_name))
        nm.notify(ID, Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_keyboard)
            .setContentTitle(ui.getString(R.string.t_return))
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(tap)
            .setAutoCancel(true).build())
        // Stamped only after posting, so any earlier return leaves the next call free to try
        // again.
        prefs.retHintNotifiedAt = now
        DevMode.event(ctx, null, "return_hint", JSONObject().put("via", "notify"))
    }

    fun connected(ctx: Context) {
        Prefs(ctx).run { retHintConnectedAt = System.currentTimeMillis(); retHintAsked = false }
        // Failures while cancelling are swallowed so recording the connection always completes.
        runCatching { ctx.getSystemService(NotificationManager::class.java)?.cancel(ID) }
    }
}
