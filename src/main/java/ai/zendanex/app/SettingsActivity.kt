package ai.zendanex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/** Asks to exempt the app from battery optimization, or opens the app
 *  settings if it already is exempt or the request can't be shown. */
fun battery(a: Activity) {
    val uri = Uri.parse("package:${a.packageName}")
    val hint = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, uri)
    val app = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
    // If the chosen screen can't be started, the app details screen is tried instead. A second
    // failure is ignored.
    if (runCatching { a.startActivity(if (batteryFree(a)) app else hint) }.isFailure)
        runCatching { a.startActivity(app) }
}

/** Battery optimization applies to phones/tablets, but not to TV. */
fun batteryUseful(ctx: Context) =
    Build.VERSION.SDK_INT >= 30 && !Tv.on(ctx)

/** Whether the app is exempt from battery optimization; false if that can't be told. */
fun batteryFree(ctx: Context) =
    runCatching {
        (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(ctx.packageName)
    }.getOrDefault(false)
