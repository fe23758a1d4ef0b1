/*
 * Shows one image element of a JSON page: initView adds a full-width ImageView to this element and
 * hands it with the URL to DownloadImageTask. The ImageView is added before the download starts,
 * so the element holds its place in the page from the start.
 */
package fr.aldalio.app.view.jsonView;

import android.app.Activity;
import android.widget.ImageView;

import fr.aldalio.app.helper.DownloadImageTask;
import fr.aldalio.app.model.jsonView.JSONAction;

/**
 * An image of a JSON page, downloaded from its URL and shown at full width.
 */
public class JSONElementImageView extends JSONElementView {

    private final String imageUrl;

    public JSONElementImageView(Activity activity, JSONAction action, String imageUrl) {
        super(activity, action);
        this.imageUrl = imageUrl;
    }

    @Override
    public void initView() {
        ImageView imageView = new ImageView(activity);
        imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // With full width and WRAP_CONTENT height, adjustViewBounds lets the height follow the
        // image's ratio: an 800 x 400 image in a 360 px wide view is 180 px tall.
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView);
        // A null or empty URL starts no download and leaves the view empty.
        if (imageUrl != null && imageUrl.length() > 0) {
            new DownloadImageTask(imageView).execute(imageUrl);
        }
    }
}
