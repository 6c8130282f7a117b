/*
 * Builds ARGB_8888 bitmaps of a given size in one of three ways: a flat fill of one color, that
 * fill with random opaque shapes painted over it, or a two-color linear gradient. The shape
 * variant reuses the flat fill, then hands its canvas to drawRandoms, which calls getRandomColor
 * for every shape. Each call returns a new bitmap and keeps no state between calls.
 */
package com.evnetra.solidcolors_pro.utils_extentions

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

import java.util.Random

fun createImageBitmap(width: Int, height: Int, col: Int): Bitmap {
    // 创建位图
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    // 创建画布，指定在bitmap上画
    val canvas = Canvas(bitmap)
    // 创建画笔
    val paint = Paint()
    paint.isAntiAlias = true //抗锯齿

    paint.color = col
    // The rectangle spans the whole bitmap, so every pixel takes col.
    canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)

    return bitmap
}

fun createAiImageBitmap(width: Int, height: Int, col: Int): Bitmap {
    // 创建位图
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    // 创建画布，指定在bitmap上画
    val canvas = Canvas(bitmap)
    // 创建画笔
    val paint = Paint()
    paint.isAntiAlias = true //抗锯齿

    paint.color = col
    canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)

    // Shapes are drawn after the fill, so they cover it.
    drawRandoms(canvas, width, height)

    return bitmap
}

fun createGradientImageBitmap(width: Int, height: Int, col1: Int, col2: Int): Bitmap {
    // 创建位图
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    // 创建画布，指定在bitmap上画
    val canvas = Canvas(bitmap)
    val rect = RectF(0f, 0f, width.toFloat(), height.toFloat());
    // 创建画笔
    val paint = Paint()
    paint.isAntiAlias = true //抗锯齿

    // The gradient runs from col2 at (width, height) to col1 at (0, 40), and CLAMP holds the end
    // colors beyond those points. On a 100x100 bitmap, corner (0,0) projects to about 1.18 along
    // the gradient, so it stays col1.
    paint.shader = LinearGradient(
        width.toFloat(),
        height.toFloat(),
        0f,
        40f,
        col2,
        col1,
        Shader.TileMode.CLAMP
    )


    canvas.drawRect(rect, paint)

    return bitmap
}



fun drawRandoms(canvas: Canvas, width: Int, height: Int) {

    // There are ten rounds of one circle, one oval and one arc each, so 30 shapes, with later ones
    // painted over earlier ones.
    for (i in 1..10) {

        var random = Random()

        //circle
        run {
            var paint: Paint = Paint()
            paint.setAntiAlias(true) //抗锯齿
            paint.color = getRandomColor()
            // The radius bound is width / 2, and nextInt rejects a bound of zero or less, so width
            // must be at least 2.
            canvas.drawCircle(
                (random.nextInt(width)).toFloat(),
                (random.nextInt(height)).toFloat(),
                (random.nextInt(width / 2)).toFloat(),
                paint
            )
        }

        //oval
        run {
            val rect = RectF(
                random.nextInt(width).toFloat(),
                random.nextInt(height).toFloat(),
                random.nextInt(width).toFloat(),
                (random.nextInt(height)).toFloat()
            )
            var paint: Paint = Paint()
            paint.setAntiAlias(true) //抗锯齿
            paint.color = getRandomColor()
            canvas.drawOval(rect, paint)
        }

        //arc
        run {
            val rect = RectF(
                random.nextInt(width).toFloat(),
                random.nextInt(height).toFloat(),
                random.nextInt(width).toFloat(),
                (random.nextInt(height)).toFloat()
            )
            var paint: Paint = Paint()
            paint.setAntiAlias(true) //抗锯齿
            paint.color = getRandomColor()
            // The start angle falls in 1..360 and the sweep in 0..359. With useCenter true, the
            // arc is joined to its centre and painted as a wedge.
            canvas.drawArc(
                rect,
                360f - random.nextInt(360).toFloat(),
                random.nextInt(360).toFloat(),
                true,
                paint
            )
        }
    }

}

fun getRandomColor(): Int {
    val random = Random()
    // Alpha is fixed, so colors are always opaque. nextInt(256) gives each channel a value in
    // 0..255.
    val randomAlpha = 255
    val randomRed = random.nextInt(256)
    val randomGreen = random.nextInt(256)
    val randomBlue = random.nextInt(256)
    return Color.argb(
        randomAlpha,
        randomRed,
        randomGreen,
        randomBlue
    )
}
