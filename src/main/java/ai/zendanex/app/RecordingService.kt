/*
 * Keeps a low-importance, ongoing notification with a stop action visible while recording and puts
 * the service in the foreground. Callers go through the companion's start and stop, which swallow
 * any failure to reach the service. Pressing stop sends an intent back to this same service, which
 * only posts onStop to the main thread, so whoever sets onStop must stop the recording and the
 * service. If startForeground throws, the service stops itself.
 */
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
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/**
 * Foreground service shown while recording, with a stop action.
 */
class RecordingService: Service() { companion object {
  private const val CHANNEL = "recording"; private const val ID = 1
  private const val ACTION_STOP = "ai.zendanex.app.STOP_RECORDING"

  /** Called on the main thread when the notification's stop action is pressed */
  var onStop: (() -> Unit)? = null

  fun start(ctx: Context) { runCatching { ctx.startService(Intent(ctx, RecordingService::class.java)) } }
  fun stop(ctx: Context) { runCatching { ctx.stopService(Intent(ctx, RecordingService::class.java)) } }
}

override fun onBind(intent: Intent?): IBinder? = null

override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

  /** The stop action only relays to [onStop]: the service owns no recorder */
  if (intent?.action == ACTION_STOP) { Handler(Looper.getMainLooper()).post { onStop?.invoke() }; return START_NOT_STICKY }

  val ui = Lang.wrap(this)
  getSystemService(NotificationManager::class.java)
    .createNotificationChannel(NotificationChannel(CHANNEL, ui.getString(R.string.rec_channel),
      NotificationManager.IMPORTANCE_LOW))
  // Request code 0 with FLAG_UPDATE_CURRENT means every start reuses one immutable PendingIntent
  // whose only content is the stop action.
  val stop = PendingIntent.getService(this, 0, Intent(this, RecordingService::class.java)
    .setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
  val b = Notification.Builder(this, CHANNEL)
    .setSmallIcon(R.drawable.ic_mic)
    .setContentTitle(ui.getString(R.string.rec_title))
    .setContentText(ui.getString(R.string.rec_text))
    .setOngoing(true)
    .addAction(Notification.Action.Builder(null, ui.getString(R.string.rec_stop), stop).build())
  // On S and later this lets the system hold back showing the notification for a short while.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) b.setForegroundServiceBehavior(
    Notification.FOREGROUND_SERVICE_DEFERRED)

  val n = b.build()
  try {
    // The overload that takes a foreground service type exists only from Q, so older versions use
    // the two-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    } else {
      startForeground(ID, n)
    }
  } catch (e: Exception) {
    stopSelf()
  }
  // After the system kills the service it is not recreated, and a redelivered stop action is not
  // expected.
  return START_NOT_STICKY
} }
