package fr.aldalio.app.helper

import android.graphics.Color
import android.text.TextUtils

class ColorHelper {
    companion object {
        /**
         * Turns an optional hex color string into an int via Color.parseColor, which throws on
         * text it cannot parse; null or empty input becomes black.
         */
        fun parseColor(color: String?): Int {
            val intColor: String?

            intColor = if (color == null || TextUtils.isEmpty(color))
                "#000000"
            else{
                // A '#' anywhere counts, not only at the start; "FF0000" becomes "#FF0000".
                if(color.contains('#'))
                    color
                else
                    "#$color"
            }

            return Color.parseColor(intColor)
        }
    }
}
