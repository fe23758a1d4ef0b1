/*
 * Formats prices as currency text, either in the device's default locale or in French formatting,
 * with a variant that shows a word for free instead of a zero amount.
 */
package fr.aldalio.app.helper;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;

import java.text.NumberFormat;
import java.util.Locale;

public class PriceHelper {

    public static String formatPriceWithLocale(double price) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        return format.format(price);
    }

    public static String formatPriceForFrance(double price) {
        NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("fr", "FR"));
        return format.format(price);
    }

    public static String formatPriceForFranceWithGratis(double price, boolean female, boolean plural) {
        String value;
        // Only an exact zero takes this branch; plural and female then pick one of four string
        // resources, e.g. female true, plural false gives R.string.gratuite.
        if(price == 0)  {
            if(plural) {
                if (female) value = Aldalio.getContext().getString(R.string.gratuites);
                else value = Aldalio.getContext().getString(R.string.gratuits);
            } else {
                if (female) value = Aldalio.getContext().getString(R.string.gratuite);
                else value = Aldalio.getContext().getString(R.string.gratuit);
            }
        } else value = formatPriceForFrance(price);
        return value;
    }
}
