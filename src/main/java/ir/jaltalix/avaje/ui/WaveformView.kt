/*
 * Draws the recent amplitudes of a take (0 to 32767, one per recorder poll) as bars, the newest
 * on the right, each as tall as its share of the loudest possible value.
 */
package ir.jaltalix.avaje.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import ir.jaltalix.avaje.R

class WaveformView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val levels = ArrayDeque<Float>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(R.color.white) }

    fun addAmplitude(amplitude: Int) {
        levels.addLast(amplitude.coerceIn(0, MAX_AMPLITUDE) / MAX_AMPLITUDE.toFloat())
        if (levels.size > MAX_BARS) levels.removeFirst()
        invalidate()
    }

    fun clear() {
        levels.clear()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val step = width / MAX_BARS.toFloat()
        val middle = height / 2f
        levels.forEachIndexed { i, level ->
            // Silence still leaves a thin line, so the view shows that recording runs.
            val half = maxOf(1f, level * middle)
            val left = width - (levels.size - i) * step
            canvas.drawRect(left, middle - half, left + step * 0.6f, middle + half, paint)
        }
    }

    companion object {
        private const val MAX_AMPLITUDE = 32767
        private const val MAX_BARS = 40
    }
}
