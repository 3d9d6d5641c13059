package ai.zendanex.app

import android.view.View

/**
 * Name tags for views. `tap` marks buttons that get pressed,
 * `area` marks text and space that is only read.
 */

fun <T : View> T.tap(name: String): T = apply { setTag(R.id.tap_name, name) }
/**
 * Both return the same view, so tags chain inside builder calls.
 */
fun <T : View> T.area(name: String): T = apply { setTag(R.id.tap_area, name) }
