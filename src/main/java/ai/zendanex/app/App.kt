/*
 * On startup, installs DevMode, registers the Taps and Tv screen callbacks, and on TV calls
 * RecognizeActivity.offOnTv.
 */
package ai.zendanex.app

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        DevMode.install(this)
        registerActivityLifecycleCallbacks(Taps.Screens)
        registerActivityLifecycleCallbacks(Tv.Screens)
        if (Tv.on(this)) RecognizeActivity.offOnTv(this)
    }
}
