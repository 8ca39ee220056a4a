/*
 * Prints text as raster images on a 384-pixel-wide printer by drawing it with Android's text
 * layout. Line endings are normalised and one trailing newline is dropped. Each source line is
 * then laid out separately and wrapped at 384 pixels. Each laid-out line is cut into strips of at
 * most 128 pixels, the tallest EscPosRaster.encode accepts, and each strip is encoded and written
 * at once.
 */
package my.mivovan.kitchen

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.OutputStream
import kotlin.math.min

object PrinterText {
    private const val WIDTH = 384
    private const val STRIP_HEIGHT = 128

    fun write(
        output: OutputStream,
        text: String,
        centered: Boolean = false,
        doubleSize: Boolean = false
    ) {
        if (text.isEmpty()) return
        val paint = TextPaint().apply {
            color = Color.BLACK
            textSize = if (doubleSize) 48f else 24f
            typeface = Typeface.MONOSPACE
            isAntiAlias = true
        }
        /* Lay out one source line at a time and render it as raster strips of at most
           STRIP_HEIGHT pixels, translating the canvas for each strip. */
        val lines = text.replace("\r\n", "\n").replace('\r', '\n').removeSuffix("\n").split('\n')
        for (source in lines) {
            // An empty line becomes a space so it still takes up a line's height on paper.
            val line = source.ifEmpty { " " }
            val layout = StaticLayout.Builder.obtain(line, 0, line.length, paint, WIDTH)
                .setAlignment(
                    if (centered) Layout.Alignment.ALIGN_CENTER else Layout.Alignment.ALIGN_NORMAL
                )
                .setIncludePad(true)
                .setLineSpacing(0f, 1f)
                .build()
            var top = 0
            while (top < layout.height) {
                val height = min(STRIP_HEIGHT, layout.height - top)
                val bitmap = Bitmap.createBitmap(WIDTH, height, Bitmap.Config.ARGB_8888)
                try {
                    val canvas = Canvas(bitmap)
                    canvas.drawColor(Color.WHITE)
                    // Shifting the canvas up by top draws only this strip's slice. For example, a
                    // 300-pixel layout gives strips at 0, 128 and 256, with heights 128, 128 and
                    // 44.
                    canvas.translate(0f, -top.toFloat())
                    layout.draw(canvas)
                    val pixels = IntArray(WIDTH * height)
                    bitmap.getPixels(pixels, 0, WIDTH, 0, 0, WIDTH, height)
                    output.write(EscPosRaster.encode(WIDTH, height, pixels))
                } finally {
                    bitmap.recycle()
                }
                top += height
            }
        }
    }
}
