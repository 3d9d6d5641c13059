package ai.zendanex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** "What's new" after an update: one notification per version, none on a fresh install. */
object News {
    private const val CHANNEL = "news"
    private const val ID = 3
    // News's own bookkeeping, not a setting, so it stays here beside Update's keys.
    private const val SEEN = "news_seen"

    /** Whether this start is a fresh install (never updated). */
    fun fresh(ctx: Context): Boolean =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).let { it.firstInstallTime == it.lastUpdateTime }

    /** Posts the "what's new" notification once after an update to this version; strings from [ui]. */
    fun notify(ctx: Context, ui: Context) {
        val sp = ctx.getSharedPreferences("voicekw", Context.MODE_PRIVATE)
        if (sp.getInt(SEEN, 0) == BuildConfig.VERSION_CODE) return
        sp.edit().putInt(SEEN, BuildConfig.VERSION_CODE).apply()
        if (fresh(ctx)) return
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL, ui.getString(R.string.news_title),
            NotificationManager.IMPORTANCE_DEFAULT))
        val open = PendingIntent.getActivity(ctx, ID, Intent(ctx, NewsActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        nm.notify(ID, Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_tile)
            .setContentTitle(ui.getString(R.string.news_notify_title))
            .setContentText(ui.getString(R.string.news_notify_text))
            .setContentIntent(open)
            .setAutoCancel(true).build())
    }
}
