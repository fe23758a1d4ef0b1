package fr.aldalio.app.view.jsonView;

import android.app.Activity;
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
        addText(title, 20, bold, color, 12);
    }
}
