package ai.zendanex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Foreground service that keeps a live take running, with a stop action.
 */
class LiveService: Service() { companion object {
  private const val CHANNEL = "live"; private const val ID = 4
  private const val ACTION_STOP = "ai.zendanex.app.STOP_LIVE"

  /**
   * A refused start is ignored; the take does not depend on this service.
   */
  fun start(ctx: Context) { runCatching { ctx.startService(Intent(ctx, LiveService::class.java)) } }
  fun stop(ctx: Context) { runCatching { ctx.stopService(Intent(ctx, LiveService::class.java)) } }
}

override fun onBind(intent: Intent?): IBinder? = null

override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

  // Services start on the main thread, where Live.stop must run; the take's end stops this service.
  if (intent?.action == ACTION_STOP) { Live.stop(this); return START_NOT_STICKY }

  val d = Lang.wrap(this)
  getSystemService(NotificationManager::class.java)
    .createNotificationChannel(NotificationChannel(CHANNEL, d.getString(R.string.live_channel),
      NotificationManager.IMPORTANCE_LOW))
  val stop = PendingIntent.getService(this, 0, Intent(this, LiveService::class.java)
    .setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
  val n = Notification.Builder(this, CHANNEL)
    .setSmallIcon(R.drawable.ic_subtitles)
    .setContentTitle(d.getString(R.string.live_note_title))
    .setContentText(d.getString(R.string.live_note_text))
    .setOngoing(true)
    .addAction(Notification.Action.Builder(null, d.getString(R.string.rec_stop), stop).build())
    .build()
  try {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    else startForeground(ID, n)
  } catch (e: Exception) {
    // Refused: the service ends, and the take it does not own keeps running.
    stopSelf()
  }
  return START_NOT_STICKY
} }
