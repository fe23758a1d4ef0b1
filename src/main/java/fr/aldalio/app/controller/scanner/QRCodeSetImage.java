/*
 * Builds a QR code bitmap for a string on a background thread, then on the main thread hides the
 * progress bar and puts the bitmap into the image view. Either kind of encoding error ends with a
 * null bitmap, which still hides the progress bar and clears the image view.
 */
package fr.aldalio.app.controller.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import fr.aldalio.app.R;

public class QRCodeSetImage extends AsyncTask<Object, Void, Bitmap> {



    private Context context;
    private String url;
    /**
     * This is the requested side in pixels for both dimensions; the QR writer returns a matrix at
     * least this large.
     */
    private static final int QRcodeWidth = 500 ;
    public ImageView imageView = null;
    private ProgressBar progressBar;

    public QRCodeSetImage(Context context, ImageView imageView, String qrCodeValue, ProgressBar progressBar) {
        this.context = context;
        this.imageView = imageView;
        this.url = qrCodeValue;
        this.progressBar = progressBar;
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        try {

            return TextToImageEncode(url);

        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        progressBar.setVisibility(View.GONE);
        imageView.setImageBitmap(result);
    }

    Bitmap TextToImageEncode(String Value) throws WriterException {
        BitMatrix bitMatrix;
        try {
            bitMatrix = new MultiFormatWriter().encode(Value, BarcodeFormat.DATA_MATRIX.QR_CODE, QRcodeWidth, QRcodeWidth, null);

        } catch (IllegalArgumentException illegalArgumentException) {
            // An empty or otherwise rejected value makes the writer throw
            // IllegalArgumentException, which becomes a null bitmap here.
            return null;
        }

        int bitMatrixWidth = bitMatrix.getWidth();

        int bitMatrixHeight = bitMatrix.getHeight();

        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];

        for (int y = 0; y < bitMatrixHeight; y++) {
            int offset = y * bitMatrixWidth;
            for (int x = 0; x < bitMatrixWidth; x++) {

                // Set modules take the black colour resource and clear ones the white one, written
                // row by row at offset y * width.
                pixels[offset + x] = bitMatrix.get(x, y) ?
                        context.getResources().getColor(R.color.black):context.getResources().getColor(R.color.white);
            }
        }
        // ARGB_4444 stores two bytes per pixel, so a 500 by 500 code takes 500,000 bytes.
        Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_4444);

        bitmap.setPixels(pixels, 0, QRcodeWidth, 0, 0, bitMatrixWidth, bitMatrixHeight);

        return bitmap;
    }
}
