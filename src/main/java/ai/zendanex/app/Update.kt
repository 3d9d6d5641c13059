package ai.zendanex.app

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONException
import org.json.JSONObject

// Update.kt — проверка обновлений по version.json на сайте.
// Тихий путь (check) не трогает сеть, пока прошлая проверка свежее CHECK_MS.
object Update {
    const val SITE = "https://updates.example/"
    // «Позже» не спамит, но раз в сутки показывает снова.
    private const val REMIND_MS = 24 * 60 * 60 * 1000L
    // В сеть — не чаще раза в час.
    private const val CHECK_MS = 60 * 60 * 1000L
    private const val CHANNEL = "update"
    private const val ID = 2
    private val running = java.util.concurrent.atomic.AtomicBoolean(false)
    private val main = Handler(Looper.getMainLooper())

    class Info(val code: Int, val name: String, val apk: String)

    private fun sp(ctx: Context) = ctx.getSharedPreferences("voicekw", Context.MODE_PRIVATE)

    // Повторная проба при неудаче — через полчаса.
    private const val RETRY_MS = 30 * 60 * 1000L

    // Сеть — не чаще раза в CHECK_MS: штамп проверки ставится до запроса. Запрос идёт фоном,
    // due() перечитывается уже в UI-потоке.
    fun check(ctx: Context, onDue: (Info) -> Unit) {
        val sp = sp(ctx)
        val now = System.currentTimeMillis()
        val checked = sp.getLong("upd_checked", 0)
        // The `checked <= now` test sends a stamp lying in the future, e.g. after the clock moved
        // back, straight to the network. Otherwise, with checked = 1000, no request is made until
        // now reaches 3 601 000.
        if (checked <= now && now < checked + CHECK_MS) {
            due(sp)?.let(onDue)
            return
        }
        // Only one refresh runs at a time. A call that loses this race returns without ever
        // calling onDue, and it leaves the stamp untouched.
        if (!running.compareAndSet(false, true)) return
        sp.edit().putLong("upd_checked", now).apply()
        thread(name="update") {
            // On failure the stamp becomes now − CHECK_MS + RETRY_MS, so the skip window ends at
            // now + 30 min instead of now + 1 h.
            try { refresh(sp) } catch (_: Exception) {
                // Сеть недоступна: следующая проба через RETRY_MS, а не через CHECK_MS.
                sp.edit().putLong("upd_checked", now - CHECK_MS + RETRY_MS).apply()
            } finally { running.set(false) }
            // This is posted after finally, so it runs on success and on failure alike. After a
            // failed fetch it reports whatever version was stored earlier.
            main.post { due(sp)?.let(onDue) }
        }
    }

    // Известная новая версия, если о ней сейчас не молчим.
    private fun due(sp: android.content.SharedPreferences): Info? {
        val info = known(sp) ?: return null
        if (quiet(sp, info)) return null
        return info
    }

    // Уже предложенная версия молчит в течение REMIND_MS после предложения.
    private fun quiet(sp: android.content.SharedPreferences, info: Info): Boolean {
        val at = sp.getLong("upd_offered", 0)
        // The silence holds only while the version is not newer than the highest one offered and
        // now is in [at, at + REMIND_MS). A higher code is offered at once.
        return info.code <= sp.getInt("upd_offered_code", 0) &&
            System.currentTimeMillis() in at until at + REMIND_MS
    }

    // Ручная проверка: ошибки глотаются, без сети возвращается последнее известное.
    fun fresh(ctx: Context): Info? {
        val sp = sp(ctx)
        // The stamp is written only if refresh succeeds. The result is then discarded, so the
        // stored version is returned either way.
        return runCatching { refresh(sp); sp.edit().putLong("upd_checked", System.currentTimeMillis()).apply() }
            .getOrNull().let { known(sp) }
    }

    fun pending(ctx: Context): Info? = known(sp(ctx))

    // Как fresh(), но ошибки сети и разбора пробрасываются вызывающему.
    @Throws(IOException::class, JSONException::class)
    fun ask(ctx: Context): Info? {
        val sp = sp(ctx)
        refresh(sp)
        sp.edit().putLong("upd_checked", System.currentTimeMillis()).apply()
        return known(sp)
    }

    // Жмём «Обновить»: отметить предложение и открыть UpdateActivity.
    fun open(ctx: Context) {
        known(sp(ctx))?.let { offered(ctx, it) }              // снять напоминание вслед за этим
        ctx.startActivity(updater(ctx))
    }

    // Читает version.json и сохраняет код, имя и файл новой версии.
    @Throws(IOException::class, JSONException::class)
    private fun refresh(sp: android.content.SharedPreferences) {
        val j = fetch()
        // Имя apk должно совпасть с шаблоном, иначе ответ отвергается.
        val apk = j.getString("apk")
        // matches() must cover the whole string, so anything with a path or an extra suffix is
        // rejected.
        if (!Regex("""tolmach-[0-9.]+\.apk""").matches(apk)) throw IOException("apk: $apk")
        // Nothing is written until code, name and apk have all been read. A missing field throws
        // and leaves the old values in place.
        sp.edit().putInt("upd_code", j.getInt("code")).putString("upd_name", j.getString("name"))
            .putString("upd_apk", apk).apply()
    }

    private fun known(sp: android.content.SharedPreferences): Info? {
        val code = sp.getInt("upd_code", 0)
        if (code <= BuildConfig.VERSION_CODE) return null  // 0=ещё не проверяли; ≤ нас — обновлять нечем
        return Info(code, sp.getString("upd_name", "") ?: "", sp.getString("upd_apk", "") ?: "")
    }

    @Throws(IOException::class, JSONException::class)
    private fun fetch(): JSONObject {
        val c = URL(SITE + "version.json").openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 10_000
            c.readTimeout = 10_000
            c.useCaches = false
            // Any status other than 200, including redirects and 204, counts as a failure.
            if (c.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${c.responseCode}")
            return JSONObject(c.inputStream.bufferedReader().use { it.readText() })
        } finally { c.disconnect() }
    }

    // Запомнить время предложения и наибольшую предложенную версию.
    private fun offered(ctx: Context, info: Info) = sp(ctx).edit()
        .putLong("upd_offered", System.currentTimeMillis())
        .putInt("upd_offered_code", maxOf(info.code, sp(ctx).getInt("upd_offered_code", 0))).apply()

    private fun updater(ctx: Context) =
        Intent(ctx, UpdateActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun offer(a: Activity, info: Info): AlertDialog? {
        if (a.isFinishing || a.isDestroyed) return null
        val sp = sp(a)
        if (quiet(sp, info)) return null
        // Update, Later and cancel all record the offer, so the dialog stays quiet for REMIND_MS
        // after any of them.
        return AlertDialog.Builder(a)
            .setTitle(R.string.upd_title)
            .setMessage(a.getString(R.string.upd_text, info.name, BuildConfig.VERSION_NAME))
            .setPositiveButton(R.string.upd_update) { _, _ -> offered(a, info); a.startActivity(updater(a)) }
            .setNegativeButton(R.string.upd_later) { _, _ -> offered(a, info) }
            .setOnCancelListener { offered(a, info) }
            .show().also { Taps.dialog(a, it, "upd.offer") }
    }

    fun notify(ctx: Context, ui: Context, info: Info) {
        if (Tv.on(ctx)) return
        val sp = sp(ctx)
        if (quiet(sp, info)) return
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (!nm.areNotificationsEnabled()) return
        // Пользователь заглушил категорию — уважить. IMPORTANCE_NONE (0) = канал выключен
        // в настройках системы.
        nm.getNotificationChannel(CHANNEL)?.let { if (it.importance == NotificationManager.IMPORTANCE_NONE) return }
        // Recreating an existing channel does not reset the importance the user chose. Only the
        // name is refreshed.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, ui.getString(R.string.upd_channel), NotificationManager.IMPORTANCE_DEFAULT))
        val pi = PendingIntent.getActivity(ctx, 0, updater(ctx),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_download)
            .setContentTitle(ui.getString(R.string.upd_title))
            .setContentText(ui.getString(R.string.upd_notify, info.name))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        // The fixed ID replaces an earlier update notification instead of adding a second one.
        nm.notify(ID, n)
        // The offer is recorded only once the notification has actually been posted.
        offered(ctx, info)
    }
}
