/*
 * Turns an image file into ESC/POS raster bands for BluetoothPrinterManager. The image is decoded,
 * scaled to the configured printer width and thresholded into a packed 1-bit buffer, which is then
 * repacked into 24-dot vertical bands. The returned list begins with a line-spacing command, holds
 * one band per 24 rows and ends with a command that restores the default spacing, so it must be
 * written in order.
 */
package com.brivevex.printerserver

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.roundToInt

object EscPosImage {

    fun bandBytes(context: Context, file: File): List<ByteArray> {
        val original = BitmapFactory.decodeFile(file.absolutePath) ?: error("Imagen invalida")
        val bitmap = scaleToPrinterWidth(context, original)
        // Rows are padded to whole bytes: width 384 gives 48 bytes per row, width 385 gives 49.
        val widthBytes = (bitmap.width + 7) / 8
        val imageBytes = ByteArray(widthBytes * bitmap.height)

        // Threshold the luminance, on white paper, into a 1-bit row-major bitmap.
        for (y in 0 until bitmap.height) {
            for (x in 0 until bitmap.width) {
                val color = bitmap.getPixel(x, y)
                val gray = (Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114).roundToInt()
                // Gray is blended over white by alpha before comparing with 180: gray 100 at alpha
                // 255 is 100 (black), any gray at alpha 0 is 255 (white), and gray 0 at alpha 128
                // is 255 - 128 = 127 (black).
                if (255 - (255 - gray) * Color.alpha(color) / 255 < 180) {
                    val index = y * widthBytes + x / 8
                    // The leftmost pixel of each byte sits in the most significant bit.
                    imageBytes[index] = (imageBytes[index].toInt() or (0x80 shr (x % 8))).toByte()
                }
            }
        }

        val bands = mutableListOf<ByteArray>()
        // ESC 3 24 sets line spacing to 24 dots, so each band's line feed advances exactly one
        // band height.
        bands.add(byteArrayOf(27, 51, 24))

        // Each band covers 24 rows, sent column by column as 3 vertical bytes.
        var top = 0
        // Height 50 gives bands starting at rows 0, 24 and 48; rows past the bottom of the last
        // band are sent as white.
        while (top < bitmap.height) {
            val output = ByteArrayOutputStream()
            val bandHeight = 24

            // ESC * 33 selects 24-dot double-density mode, followed by the width in dots as low
            // byte then high byte (384 gives 0x80, 0x01).
            output.write(byteArrayOf(27, 42, 33))
            output.write(
                byteArrayOf(
                    (bitmap.width and 0xff).toByte(),
                    ((bitmap.width shr 8) and 0xff).toByte()
                )
            )

            for (x in 0 until bitmap.width) {
                // Each column holds three bytes stacked top to bottom, with the topmost dot in the
                // high bit; a 384-wide band is 5 + 1152 + 1 = 1158 bytes.
                for (column in 0 until 3) {
                    var value = 0
                    for (bit in 0 until 8) {
                        val y = top + column * 8 + bit
                        if (y < bitmap.height && isBlack(imageBytes, widthBytes, x, y)) {
                            value = value or (0x80 shr bit)
                        }
                    }
                    output.write(value)
                }
            }

            // Line feed prints the band and advances the paper by the 24-dot spacing set above.
            output.write(10)
            bands.add(output.toByteArray())
            top += bandHeight
        }

        bands.add(byteArrayOf(27, 50))
        return bands
    }

    private fun isBlack(imageBytes: ByteArray, widthBytes: Int, x: Int, y: Int): Boolean {
        val index = y * widthBytes + x / 8
        return imageBytes[index].toInt() and (0x80 shr (x % 8)) != 0
    }

    /**
     * Scales up or down to the exact printer width while keeping the aspect ratio: 576×900 becomes
     * 384×600 at width 384. maxOf guards against zero width and zero height.
     */
    private fun scaleToPrinterWidth(context: Context, original: Bitmap): Bitmap {
        val printerWidthPx = Preferences.printerWidthPx(context)
        if (original.width == printerWidthPx) return original

        val ratio = printerWidthPx.toFloat() / maxOf(1, original.width)
        val height = maxOf(1, (original.height * ratio).roundToInt())
        return Bitmap.createScaledBitmap(original, printerWidthPx, height, true)
    }
}
