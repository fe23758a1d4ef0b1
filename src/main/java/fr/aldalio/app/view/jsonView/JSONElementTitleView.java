package fr.aldalio.app.view.jsonView;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import fr.aldalio.app.helper.ColorHelper;
import fr.aldalio.app.model.jsonView.JSONAction;

/**
 * A title of a JSON page, in its colour (hex, '#' optional; black if none), bold or not.
 */
public class JSONElementTitleView extends JSONElementView {

    private final String title;
    private final boolean bold;
    private final String color;

    public JSONElementTitleView(Activity activity, JSONAction action, String title, boolean bold, String color) {
        super(activity, action);
        this.title = title;
        this.bold = bold;
        this.color = color;
    }

    @Override
    public void initView() {
        TextView textView = new TextView(activity);
        textView.setText(title);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textView.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
        textView.setTextColor(ColorHelper.Companion.parseColor(color));
        textView.setPadding(dp(16), dp(12), dp(16), dp(4));
        addView(textView);
    }
}
