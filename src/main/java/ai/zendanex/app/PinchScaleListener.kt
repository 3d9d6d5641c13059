package ai.zendanex.app

import android.view.ScaleGestureDetector

/** Щипок: меняет масштаб текста переводов (0.8–3) и сохраняет его в настройках */
class PinchScaleListener(private val activity: TranslatorActivity) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(d: ScaleGestureDetector): Boolean {
        // The gesture factor multiplies the stored scale; 2.5 × 1.5 = 3.75 is clamped to 3.
        val s = (activity.prefs.trTextScale * d.scaleFactor).coerceIn(0.8f, 3f)
        activity.prefs.trTextScale = s
        activity.applyTextScale(s)
        return true
    }
}
