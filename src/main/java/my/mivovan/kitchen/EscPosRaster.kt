package my.mivovan.kitchen

/**
 * Builds a GS v 0 monochrome raster image command from ARGB pixels.
 *
 * Printer threshold convention:
 * - Bit 1: dark/prints black
 * - Bit 0: light/blank
 *
 * @param width   Image width in pixels; must be > 0 and <= 2048.
 * @param height  Image height in pixels; must be > 0 and <= 128.
 * @param pixels  Row-major ARGB pixels; length must be exactly [width] * [height].
 */
object EscPosRaster {
    fun encode(width: Int, height: Int, pixels: IntArray): ByteArray {
        require(width in 1..2048 && height in 1..128)
        require(pixels.size == width * height)
        // Rounds up to whole bytes, e.g. width 384 gives 48 and width 10 gives 2. Padding bits
        // stay 0, so they print blank.
        val bytesPerRow = (width + 7) / 8
        val out = ByteArray(8 + bytesPerRow * height)
        // Header is GS v 0 in normal mode, then bytes per row and height, each as a little-endian
        // low/high byte pair.
        byteArrayOf(
            0x1d,
            0x76,
            0x30,
            0,
            bytesPerRow.toByte(),
            (bytesPerRow shr 8).toByte(),
            height.toByte(),
            (height shr 8).toByte()
        ).copyInto(out)

        pixels.forEachIndexed { index, pixel ->
            val red = pixel shr 16 and 0xff
            val green = pixel shr 8 and 0xff
            val blue = pixel and 0xff
            // ITU-R BT.601 integer luminance; 0..127 is treated as dark.
            val luma = red * 299 + green * 587 + blue * 114
            // The weights sum to 1000, so this compares the weighted average to 128. The leftmost
            // pixel maps to bit 0x80. Alpha is ignored.
            if (luma < 128_000) out[8 + (index / width) * bytesPerRow + (index % width) / 8] =
                (out[8 + (index / width) * bytesPerRow + (index % width) / 8].toInt() or (0x80 ushr index % width % 8)).toByte()
        }
        return out
    }
}
