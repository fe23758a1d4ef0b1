/*
 * Shows a code string from the launching intent, both as text and as an 800x800 QR image with
 * black and white pixels. It saves the current screen brightness and raises it to full when the
 * hour is inside a configured interval. The home button restores the saved brightness before going
 * back.
 */
package fr.aldalio.app.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import fr.aldalio.app.MyConstants;
import fr.aldalio.app.R;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.helper.TimeHelper;

public class QRCodeActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity {

    private float brightness = 0;
    Window window;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);
        // Needs intent extras holding "title" and "QRCode".
        setTitle(getIntent().getExtras().getString("title"));
        onCreateBackButton();

        String valueQRCode = getIntent().getExtras().getString("QRCode");

        TextView tv_qr_code = (TextView) findViewById(R.id.tv_qr_code);
        tv_qr_code.setText(valueQRCode);

        QRCodeWriter writer = new QRCodeWriter();
        try {
            BitMatrix bitMatrix = writer.encode(valueQRCode, BarcodeFormat.QR_CODE, 800, 800);
            int width = bitMatrix.getWidth();
            // The real matrix size is read back because it drives both loops and the bitmap size.
            int height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];
            for (int i = 0; i < height; i++) {
                // Pixels are stored row by row, so column j of row i is at i*width+j. For example,
                // with width 800, row 2 column 5 is index 1605.
                int offset = i * width;
                for (int j = 0; j < width; j++) {
                    // Set bits become opaque black and unset bits opaque white.
                    pixels[offset + j] = bitMatrix.get(j, i) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            ImageView imageView = (ImageView) findViewById(R.id.iv_qr_code);
            imageView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            // If encoding fails, the image view gets no bitmap, but the text is still shown.
            e.printStackTrace();
        }

        window = getWindow();
        // Saved before any change so it can be restored on leaving.
        brightness = AldalioHelper.getScreenBrightness(window);
        // Brightness goes to 1f only when the current time is within the MIN to MAX brightness
        // hours.
        if(TimeHelper.Companion.isUserInTheInterval(MyConstants.MIN_BRIGHTNESS_HOUR,MyConstants.MAX_BRIGHTNESS_HOUR)) {
            AldalioHelper.setScreenBrightness(1f, window);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Restores the saved brightness before leaving this screen.
                AldalioHelper.setScreenBrightness(brightness, window);
                onBackPressed();
                return true;
        }
        // All other items go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
