/*
 * Scales a bitmap so its longer side equals maxSize while keeping the aspect ratio.
 */
package fr.aldalio.app.helper

import android.graphics.Bitmap

class ImageUtils {

    companion object {
        fun getResizedBitmap(image: Bitmap, maxSize: Int): Bitmap {
            val width = image.width
            val height = image.height

            val bitmapRatio = width.toFloat() / height.toFloat()

            var w = 0
            var h = 0

            // A ratio above 1 means wider than tall, and square images take the else branch.
            // Example: 400x200 with maxSize 100 gives ratio 2, so 100x50.
            if (bitmapRatio > 1) {
                // landscape
                w = maxSize
                h = (w / bitmapRatio).toInt()
            } else {
                // portrait
                h = maxSize
                w = (h * bitmapRatio).toInt()
            }

            return Bitmap.createScaledBitmap(image, w, h, true)
        }
    }
}
