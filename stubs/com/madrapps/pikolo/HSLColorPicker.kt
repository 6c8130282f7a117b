// Stand-in for the colour picker library's view, which no registry here serves: a square of
// hues (left to right) and lightness (top to bottom); a touch picks the colour under it.
package com.madrapps.pikolo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.support.v4.graphics.ColorUtils
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.madrapps.pikolo.listeners.SimpleColorSelectionListener

class HSLColorPicker(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val hsl = floatArrayOf(0f, 1f, 0.5f)
    private val paint = Paint()
    private val marker = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }
    private var listener: SimpleColorSelectionListener? = null

    fun setColor(color: Int) {
        ColorUtils.colorToHSL(color, hsl)
        invalidate()
    }

    fun setColorSelectionListener(listener: SimpleColorSelectionListener) {
        this.listener = listener
    }

    private fun colorAt(hue: Float, lightness: Float) =
        ColorUtils.HSLToColor(floatArrayOf(hue, 1f, lightness))

    override fun onDraw(canvas: Canvas) {
        for (x in 0 until width) {
            val hue = 360f * x / width
            paint.shader = LinearGradient(
                0f, 0f, 0f, height.toFloat(),
                intArrayOf(Color.WHITE, colorAt(hue, 0.5f), Color.BLACK), null,
                Shader.TileMode.CLAMP
            )
            canvas.drawRect(x.toFloat(), 0f, x + 1f, height.toFloat(), paint)
        }
        marker.color = if (hsl[2] > 0.5f) Color.BLACK else Color.WHITE
        canvas.drawCircle(hsl[0] / 360f * width, (1 - hsl[2]) * height, 12f, marker)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (width == 0 || height == 0) return false
        hsl[0] = 360f * (event.x / width).coerceIn(0f, 0.999f)
        // Saturation is always reset to 1 here, unlike the library's picker, which also lets the
        // user change saturation.
        hsl[1] = 1f
        hsl[2] = 1 - (event.y / height).coerceIn(0f, 1f)
        invalidate()
        listener?.onColorSelected(colorAt(hsl[0], hsl[2]))
        return true
    }
}
