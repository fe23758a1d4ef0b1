package fr.aldalio.app.view.jsonView;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.aldalio.app.helper.ColorHelper;
import fr.aldalio.app.model.jsonView.ActionHomeType;
import fr.aldalio.app.model.jsonView.JSONAction;

/**
 * Base of the views of a JSON page: each element shows its content, built by initView(), and a tap
 * fires its action, if it has one.
 */
public abstract class JSONElementView extends LinearLayout {

    protected final Activity activity;
    protected final JSONAction action;

    public JSONElementView(Activity activity, JSONAction action) {
        super(activity);
        this.activity = activity;
        this.action = action;
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        if (action != null && action.typeGet() != ActionHomeType.NONE && activity instanceof AppCompatActivity) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONElementView.this.action.fireAction((AppCompatActivity) JSONElementView.this.activity);
                }
            });
        }
    }

    /**
     * Builds the element's content.
     */
    public abstract void initView();

    /**
     * Adds a text in its colour (hex, '#' optional; black if none), bold or not.
     */
    protected void addText(String text, int sizeSp, boolean bold, String color, int topDp) {
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
        textView.setTextColor(ColorHelper.Companion.parseColor(color));
        textView.setPadding(dp(16), dp(topDp), dp(16), dp(4));
        addView(textView);
    }

    protected int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
