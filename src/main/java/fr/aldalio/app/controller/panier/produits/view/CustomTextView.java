/*
 * A compat TextView that reads a font file name from its XML attributes and loads that font from
 * the app's assets. It keeps the default typeface when the name is absent or the load fails.
 */
package fr.aldalio.app.controller.panier.produits.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import fr.aldalio.app.R;
import fr.aldalio.app.helper.Log;

public class CustomTextView extends android.support.v7.widget.AppCompatTextView {

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout editor preview skips the asset lookup and keeps the default font.
        if (isInEditMode()) {
            return;
        }
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
        String fontName = styledAttrs.getString(0);
        styledAttrs.recycle();
        setTypeFace(fontName);
    }

    public void setTypeFace(String name) {
        if (name != null) {
            try {
                // A name such as "Roboto.ttf" is read from assets/fonts/Roboto.ttf; any exception
                // is logged and the current typeface stays.
                Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + name);
                setTypeface(myTypeface);
            } catch (Exception e) {
                Log.e("FONT", name + " not found", e);
            }
        }
    }
}
