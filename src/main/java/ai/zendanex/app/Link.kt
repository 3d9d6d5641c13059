package ai.zendanex.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Whether the server answers. Checked on request, every minute while watched (every few seconds
 * while recording) and when Android's network changes; listeners hear of changes on the main looper.
 */
object Link {
    enum class State { UNKNOWN, UP, DOWN }

    /** The last check's finding; UNKNOWN until the first one. */
    @Volatile var state = State.UNKNOWN
        private set
    /** The last check found no server answering. */
    val down: Boolean get() = state == State.DOWN

    private const val EVERY_MS = 60_000L
    private const val HURRY_MS = 10_000L
    private val main = Handler(Looper.getMainLooper())
    private val listeners = ArrayList<() -> Unit>()
    private val watchers = ArrayList<() -> Unit>()
    private val checking = AtomicBoolean(false)
    @Volatile private var at = 0L
    @Volatile private var hurried = false
    private var prefs: Prefs? = null
    private var cm: ConnectivityManager? = null
    private var net: ConnectivityManager.NetworkCallback? = null

    private val poll = object : Runnable {
        override fun run() {
            prefs?.let { check(it, false) }
            main.postDelayed(this, if (hurried) HURRY_MS else EVERY_MS)
        }
    }

    /** Asks the server off the main thread; without [force], not again within the poll interval. */
    fun check(prefs: Prefs, force: Boolean) {
        val now = SystemClock.elapsedRealtime()
        if (!force && at != 0L && now - at < (if (hurried) HURRY_MS else EVERY_MS)) return
        // One check at a time: a request made meanwhile is answered by the one in flight.
        if (!checking.compareAndSet(false, true)) return
        at = now
        thread(name = "link") {
            val s = if (runCatching { SttClient.ping(prefs) }.isSuccess) State.UP else State.DOWN
            checking.set(false)
            main.post { if (s != state) { state = s; listeners.toList().forEach { it() } } }
        }
    }

    /** [callback] runs on the main looper whenever the state changes. */
    fun listen(callback: () -> Unit) { if (callback !in listeners) listeners.add(callback) }

    fun unlisten(callback: () -> Unit) { listeners.remove(callback) }

    /** Listens and keeps the state fresh (polls and follows network changes) until [unwatch]. */
    fun watch(ctx: Context, callback: () -> Unit) {
        prefs = Prefs(ctx)
        listen(callback)
        if (callback !in watchers) watchers.add(callback)
        if (net != null) return check(prefs!!, false)
        cm = ctx.getSystemService(ConnectivityManager::class.java)
        net = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { prefs?.let { check(it, true) } }
            override fun onLost(network: Network) { prefs?.let { check(it, true) } }
        }.also { cm!!.registerDefaultNetworkCallback(it) }
        main.removeCallbacks(poll); main.post(poll)
    }

    fun unwatch(callback: () -> Unit) {
        unlisten(callback); watchers.remove(callback)
        if (watchers.isNotEmpty()) return
        net?.let { cm?.unregisterNetworkCallback(it) }
        net = null; main.removeCallbacks(poll)
    }

    /** While [on] (recording), the watched state is checked every few seconds. */
    fun hurry(on: Boolean) {
        hurried = on
        if (net != null) { main.removeCallbacks(poll); main.post(poll) }
    }
}
