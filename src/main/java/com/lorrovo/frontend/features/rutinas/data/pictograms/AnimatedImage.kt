package com.lorrovo.frontend.features.rutinas.data.pictograms

/**
 * True for an animated PNG (an acTL chunk before the image data) or an animated WebP (VP8X with
 * the animation flag). JPEG is never animated.
 */
internal fun isAnimatedImage(bytes: ByteArray, mime: String?): Boolean = when (mime) {
    "image/png" -> {
        var offset = 8
        var animated = false
        while (offset + 8 <= bytes.size) {
            val length = (0 until 4).fold(0L) { acc, i -> (acc shl 8) or (bytes[offset + i].toLong() and 0xff) }
            if (length > bytes.size) break
            val type = String(bytes, offset + 4, 4, Charsets.US_ASCII)
            if (type == "acTL") { animated = true; break }
            if (type == "IDAT" || type == "IEND") break
            offset += 12 + length.toInt()
        }
        animated
    }
    "image/webp" -> bytes.size > 20 &&
        String(bytes, 12, 4, Charsets.US_ASCII) == "VP8X" && (bytes[20].toInt() and 0x02) != 0
    else -> false
}
