/*
 * Shows the basket's QR code, which QRCodeSetImage generates off the main thread while a progress
 * bar is visible. Depending on the time of day it may raise the screen to full brightness. The
 * original brightness is saved first and restored when the toolbar home button is used to leave.
 */
package fr.aldalio.app.controller.scanner;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.MyConstants;
import fr.aldalio.app.R;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.helper.TimeHelper;

public class GenerateQRCodeActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity {

    Context context;
    Window window;
    private float brightness=0;
    ProgressBar progressBar;
    ImageView imageView_qr_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generate_qr_code);
        context = this.getApplicationContext();
        setTitle(getString(R.string.panier));
        onCreateBackButton();

        progressBar = (ProgressBar) findViewById(R.id.progressBar2);
        window = getWindow();
        // This is read before any change, so the home handler can put it back.
        brightness = AldalioHelper.getScreenBrightness(window);
        // Full brightness (1f) is applied only when TimeHelper reports the current time inside the
        // MIN_BRIGHTNESS_HOUR to MAX_BRIGHTNESS_HOUR window; otherwise brightness is left as it
        // was.
        if(TimeHelper.Companion.isUserInTheInterval(MyConstants.MIN_BRIGHTNESS_HOUR, MyConstants.MAX_BRIGHTNESS_HOUR)){
            AldalioHelper.setScreenBrightness(1f, window);
        }

        imageView_qr_code = (ImageView) findViewById(R.id.imageView_qr_code);

        String qrCodeValue = ((Aldalio)getApplication()).basketManagerGet().getQRcodeValue();
        QRCodeSetImage qr = new QRCodeSetImage(context,imageView_qr_code,qrCodeValue,progressBar);
        qr.execute();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId){
            case android.R.id.home:
                // Restoring before onBackPressed returns the window to the saved level before the
                // activity finishes.
                AldalioHelper.setScreenBrightness(brightness, window);
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
