package fr.aldalio.app.helper;

import android.widget.ImageView;

/**
 * Downloads the image at the given URL and shows it in imageView, with no loading view
 * (see ImageDownloaderInBackground).
 */
public class DownloadImageTask extends ImageDownloaderInBackground {

    public DownloadImageTask(ImageView imageView) {
        super(imageView);
    }
}
