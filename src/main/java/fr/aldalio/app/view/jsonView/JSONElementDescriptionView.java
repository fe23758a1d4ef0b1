package fr.aldalio.app.view.jsonView;

import android.app.Activity;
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
        addText(text, 14, bold, color, 4);
    }
}
