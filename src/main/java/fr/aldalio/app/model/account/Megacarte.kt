/*
 * Maps a card type string to a fixed set of display settings for that card. The settings cover
 * which drawables to show on the home screen and on the portrait and landscape scan screens, where
 * the text goes as fractions of the image, how the text is aligned and which text and background
 * colors to use. All settings are built once in the companion object and handed out by a single
 * lookup, so every caller asking for the same type gets the same instance.
 */
package fr.aldalio.app.model.account

import android.graphics.Color
import android.view.Gravity
import fr.aldalio.app.R

class Megacarte {

    companion object {
        private val blackColorInt = -16777216
        private val whiteColorInt = -1
        /**
         * Arguments follow the MegacarteProperties order: home drawable, portrait scan drawable,
         * landscape scan drawable, ratioX, ratioY, gravity, text color, background color. This
         * card and the star, premium and team cards share the text position (0.24, 0.74835), left
         * aligned, with white text and a white background.
         */
        private val blue = MegacarteProperties(R.drawable.megacarte_classic2019,
                R.drawable.megacarte_classic2019_notextzone_portrait,
                R.drawable.megacarte_classic2019_notextzone,
                0.24f, 0.74835f,
                Gravity.LEFT,
                Color.WHITE,
                Color.WHITE)

        private val star = MegacarteProperties(R.drawable.megacarte_star2019,
                R.drawable.megacarte_star2019_notextzone_portrait,
                R.drawable.megacarte_star2019_notextzone,
                0.24f, 0.74835f,
                Gravity.LEFT,
                Color.WHITE,
                Color.WHITE)

        private val premium = MegacarteProperties(R.drawable.megacarte_premium2019,
                R.drawable.megacarte_premium2019_notextzone_portrait,
                R.drawable.megacarte_premium2019_notextzone,
                0.24f, 0.74835f,
                Gravity.LEFT,
                Color.WHITE,
                Color.WHITE)

        /**
         * Both dock cards use one drawable for home and landscape scan, and centre black text on a
         * white background.
         */
        private val dockcarte = MegacarteProperties(R.drawable.megacarte_dockjaune,
                R.drawable.megacarte_dockjaune_portrait,
                R.drawable.megacarte_dockjaune,
                0.301f, 0.56063f,
                Gravity.CENTER,
                Color.BLACK,
                Color.WHITE)

        private val dockcartegold = MegacarteProperties(R.drawable.megacarte_dockgold,
                R.drawable.megacarte_dockgold_portrait,
                R.drawable.megacarte_dockgold,
                0.301f, 0.56063f,
                Gravity.CENTER,
                Color.BLACK,
                Color.WHITE)

        private val team = MegacarteProperties(R.drawable.megacarte_team2019,
                R.drawable.megacarte_team2019_notextzone_portrait,
                R.drawable.megacarte_team2019_notextzone,
                0.24f, 0.74835f,
                Gravity.LEFT,
                Color.WHITE,
                Color.WHITE)

        /**
         * Only the home image is specific to this card; its scan screens use the classic 2019
         * drawables.
         */
        private val clubfifa = MegacarteProperties(R.drawable.megacarte_fifa,
                R.drawable.megacarte_classic2019_notextzone_portrait, R.drawable.megacarte_classic2019_notextzone,
                0.05876f, 0.05016f,
                Gravity.LEFT,
                Color.WHITE,
                Color.WHITE)

        /**
         * ratioX is 0 here, while every other card has a positive value.
         */
        private val skylanders = MegacarteProperties(R.drawable.megacarte_skylanders,
                R.drawable.megacarte_skylanders_portrait,
                R.drawable.megacarte_skylanders,
                0.0f, 0.89291f,
                Gravity.CENTER,
                Color.WHITE,
                Color.WHITE)

        /**
         * The text color is parsed from a hex string, and the text is right aligned.
         */
        private val zing = MegacarteProperties(R.drawable.megacarte_zing,
                R.drawable.megacarte_zing_portrait,
                R.drawable.megacarte_zing,
                0.05876f, 0.05016f,
                Gravity.RIGHT,
                Color.parseColor("#55AB26"),
                Color.WHITE)

        /**
         * Matching is exact and case-sensitive. "pink" shares the blue settings, and any unlisted
         * string returns null, so callers must handle an unknown type.
         */
        fun getMegacarteProperties(typeString: String): MegacarteProperties? {
            return when (typeString) {
                "skylanders" -> skylanders
                "premium" -> premium
                "blue", "pink" -> blue
                "star" -> star
                "team" -> team
                "zing" -> zing
                "dockcarte" -> dockcarte
                "dockcartegold" -> dockcartegold
                "clubfifa" -> clubfifa
                else -> null
            }
        }
    }
}
