/*
 * Shows an error screen whose title, message and button label come from the launching intent's
 * extras. When the intent carries "errorUrl", the main button hands that URL to whatever app
 * handles ACTION_VIEW. Without it, the button restarts SplashScreenActivity and closes this
 * screen. Both paths check connectivity first and show AldalioHelper's connection error when
 * offline. A second button opens the offline megacarte screen, but only when StorageHelper returns
 * a stored CompteMin.
 */
package fr.aldalio.app.controller.splashscreen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import fr.aldalio.app.BasicAppCompatActivity;
import fr.aldalio.app.R;
import fr.aldalio.app.controller.compte.megacarte.MegacarteOfflineActivity;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.helper.StorageHelper;
import fr.aldalio.app.model.account.CompteMin;

public class ErrorActivity extends BasicAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

        // Declared final so the click listener below can read it; a missing extra gives null,
        // which selects the relaunch branch instead of the link branch.
        final String url = getIntent().getStringExtra("errorUrl");
        String title = getIntent().getStringExtra("errorTitle");
        String msg = getIntent().getStringExtra("message");
        String btn = getIntent().getStringExtra("errorBtn");

        setTitle(title);

        ((TextView) findViewById(R.id.tv_error_msg)).setText(msg);

        ((TextView) findViewById(R.id.tv_error_btn)).setText(btn);
        findViewById(R.id.fl_error_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (url != null) {
                    if (AldalioHelper.isOnline(ErrorActivity.this)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } else {
                        AldalioHelper.showConnectionError(ErrorActivity.this);
                    }

                } else {
                    if (AldalioHelper.isOnline(ErrorActivity.this)) {
                        ProgressDialog progressDialog = ProgressDialog.show(ErrorActivity.this, "Lancement", "Chargement..", true, false);
                        // Starting the splash screen and then calling finish() removes this error
                        // screen from the back stack, so Back does not return to it.
                        Intent intent = new Intent(ErrorActivity.this, SplashScreenActivity.class);
                        startActivity(intent);
                        progressDialog.dismiss();
                        finish();
                    } else {
                        AldalioHelper.showConnectionError(ErrorActivity.this);
                    }
                }
            }
        });

        final View megacarteButton = findViewById(R.id.fl_error_megacarte);
        final CompteMin compte = StorageHelper.getCompteMin(ErrorActivity.this);
        // With no stored account there is nothing to open offline, so the button is removed from
        // the layout with GONE rather than just hidden.
        if (compte == null) {
            megacarteButton.setVisibility(View.GONE);
        } else {
            megacarteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMegacarteActivity(compte);
                }
            });
        }
    }

    private void startMegacarteActivity(CompteMin compte) {
        Intent intent = new Intent(ErrorActivity.this, MegacarteOfflineActivity.class);
        // The account travels under the "account" key, so MegacarteOfflineActivity must read it
        // back with that same key.
        intent.putExtra("account", compte);
        startActivity(intent);
    }
}
