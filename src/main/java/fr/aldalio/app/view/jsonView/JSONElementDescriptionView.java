package fr.aldalio.app.view.jsonView;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import fr.aldalio.app.helper.ColorHelper;
import fr.aldalio.app.model.jsonView.JSONAction;

/**
 * A paragraph of a JSON page, in its colour (hex, '#' optional; black if none), bold or not.
 */
public class JSONElementDescriptionView extends JSONElementView {

    private final String text;
    private final boolean bold;
    private final String color;

    public JSONElementDescriptionView(Activity activity, JSONAction action, String text, boolean bold, String color) {
        super(activity, action);
        this.text = text;
        this.bold = bold;
        this.color = color;
    }

    @Override
    public void initView() {
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
        textView.setTextColor(ColorHelper.Companion.parseColor(color));
        textView.setPadding(dp(16), dp(4), dp(16), dp(4));
        addView(textView);
    }
}
