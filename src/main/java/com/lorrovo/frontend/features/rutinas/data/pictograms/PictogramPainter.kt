/*
 * Draws a pictogram bitmap stretched to the draw area. With an outline colour, it first draws four
 * shifted copies tinted in that colour, then the untinted image on top of them.
 */
package com.lorrovo.frontend.features.rutinas.data.pictograms

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

/** Draws the pictogram; with an outline colour, its silhouette is first drawn around it in that colour. */
class PictogramPainter(private val image: ImageBitmap, private val outline: Color?) : Painter() {
    /**
     * The bitmap's pixel size, which layouts use when they give no size of their own.
     */
    override val intrinsicSize: Size
        get() = Size(image.width.toFloat(), image.height.toFloat())

    override fun DrawScope.onDraw() {
        // Rounded to whole pixels because drawImage takes an IntSize as the destination.
        val target = IntSize(size.width.roundToInt(), size.height.roundToInt())
        outline?.let { color ->
            val tint = ColorFilter.tint(color, BlendMode.SrcIn)
            // Each copy is moved 2 px left, right, up or down; SrcIn keeps only the image's opaque
            // shape in the outline colour.
            listOf(IntOffset(-2, 0), IntOffset(2, 0), IntOffset(0, -2), IntOffset(0, 2)).forEach { shift ->
                drawImage(image, dstOffset = shift, dstSize = target, colorFilter = tint)
            }
        }
        // Drawn last, so it covers the middle and leaves a rim about 2 px wide.
        drawImage(image, dstSize = target)
    }
}
