// Stand-in for the simplepanorama library's view (com.cymevik.simplepanorama.view.SphericalView):
// a plain View (no OpenGL) that shows the panorama bitmap it is given, flat, scaled to fit.
// Driver hook: getPanorama().
package com.cymevik.simplepanorama.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class SphericalView extends View {

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect destination = new Rect();
    private Bitmap panorama;
    private boolean resumed;

    public SphericalView(Context context) {
        this(context, null);
    }

    public SphericalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the bitmap; with recyclePrevious the bitmap shown before is recycled. */
    public void setPanorama(Bitmap bitmap, boolean recyclePrevious) {
        if (recyclePrevious && panorama != null && panorama != bitmap && !panorama.isRecycled()) {
            panorama.recycle();
        }
        panorama = bitmap;
        invalidate();
    }

    public Bitmap getPanorama() {
        return panorama;
    }

    public void onResume() {
        resumed = true;
        invalidate();
    }

    public void onPause() {
        resumed = false;
    }

    public void onDestroy() {
        resumed = false;
        panorama = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!resumed || panorama == null || panorama.isRecycled()) return;
        float scale = Math.min((float) getWidth() / panorama.getWidth(), (float) getHeight() / panorama.getHeight());
        int w = Math.round(panorama.getWidth() * scale);
        int h = Math.round(panorama.getHeight() * scale);
        int left = (getWidth() - w) / 2;
        int top = (getHeight() - h) / 2;
        destination.set(left, top, left + w, top + h);
        canvas.drawBitmap(panorama, null, destination, paint);
    }
}
