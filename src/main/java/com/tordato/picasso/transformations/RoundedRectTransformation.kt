/*
 * Implements Picasso's Transformation by painting the source through a clamped bitmap shader into
 * a rounded rectangle on a new bitmap of the same size. key() gives Picasso a separate cache entry
 * for each radius.
 */
package com.tordato.picasso.transformations

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Picasso transformation that clips the image to a rectangle with corners of the given radius in pixels.
 */
class RoundedRectTransformation(private val cornerRadius: Float) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        // ARGB_8888 keeps an alpha channel, so the area outside the rounded corners stays
        // transparent.
        val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        val bounds = RectF(0f, 0f, source.width.toFloat(), source.height.toFloat())
        Canvas(output).drawRoundRect(bounds, cornerRadius, cornerRadius, paint)
        // Picasso requires a transformation that returns a new bitmap to recycle the source.
        source.recycle()
        return output
    }

    /**
     * Different radii give different keys, for example 8.0 and 12.0, so their results are never
     * mixed up in the cache.
     */
    override fun key(): String = "rounded_rect(radius=$cornerRadius)"
}
