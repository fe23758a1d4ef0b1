/*
 * Reads the logged-in CompteClient from the application and fills the loyalty card screen. The
 * card picture, holder line and QR code go through showCard, which MegacarteOfflineActivity reuses
 * with stored values. The number, points and purse lines are filled only here. Without an account,
 * the screen closes at once.
 */
package fr.aldalio.app.controller.compte.megacarte;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.controller.scanner.QRCodeSetImage;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.helper.PriceHelper;
import fr.aldalio.app.model.account.CompteClient;
import fr.aldalio.app.model.account.Megacarte;
import fr.aldalio.app.model.account.MegacarteProperties;

/**
 * Loyalty card of the logged-in account: card picture, holder, QR code to scan in a shop, card
 * number, points and electronic purse balance.
 */
public class MegacarteActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity {

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_megacarte);

        setTitle(R.string.megacarte_screen_title);
        onCreateBackButton();

        CompteClient compte = ((Aldalio) getApplication()).compteClientGet();
        // With no account, the screen finishes. The return is needed because finish does not stop
        // the rest of onCreate, which would dereference the account.
        if (compte == null) {
            finish();
            return;
        }

        // The QR code falls back to the card number when the account has none.
        showCard(this, compte.getCarte(), compte.getPrenom(), compte.getNom(),
                compte.getQrCode() != null ? compte.getQrCode() : compte.getMegacarte());

        ((TextView) findViewById(R.id.tv_megacarte_numero)).setText(compte.getMegacarte());
        ((TextView) findViewById(R.id.tv_megacarte_points)).setText(compte.getPtsFidelite() + " " + getString(R.string.megacarte_screen_points));

        TextView pme = (TextView) findViewById(R.id.tv_megacarte_pme);
        try {
            // Double.valueOf throws on null or non-numeric text, and the catch below hides the
            // line. A balance of "12.5", for example, is shown through PriceHelper.
            pme.setText(getString(R.string.megacarte_screen_pme) + " " + PriceHelper.formatPriceForFrance(Double.valueOf(compte.getPme())));
        } catch (Exception e) {
            // No purse ("null" or missing balance).
            pme.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the views shared with MegacarteOfflineActivity. The QR code is drawn in the background.
     */
    static void showCard(BasicAppCompatActivityNotOnTopHierarchyActivity activity, String carte, String prenom, String nom, String qrValue) {
        ImageView card = (ImageView) activity.findViewById(R.id.iv_megacarte_card);
        // A null card skips the lookup. A lookup that returns no properties hides the picture as
        // well.
        MegacarteProperties properties = carte != null ? Megacarte.Companion.getMegacarteProperties(carte) : null;
        if (properties != null) {
            card.setImageResource(properties.getScanPortraitFilename());
        } else {
            card.setVisibility(View.GONE);
        }

        // Missing parts are left out; for example, first name "A" with no last name gives "A " and
        // is trimmed to "A", and both missing give an empty line.
        String holder = (prenom != null ? prenom + " " : "") + (nom != null ? nom : "");
        ((TextView) activity.findViewById(R.id.tv_megacarte_nom)).setText(holder.trim());

        ImageView qr = (ImageView) activity.findViewById(R.id.iv_megacarte_qr);
        ProgressBar pb = (ProgressBar) activity.findViewById(R.id.pb_megacarte_qr);
        // With no value, the QR view and its progress bar are both hidden, so no spinner is left
        // running.
        if (qrValue != null && qrValue.length() > 0) {
            new QRCodeSetImage(activity, qr, qrValue, pb).execute();
        } else {
            qr.setVisibility(View.GONE);
            pb.setVisibility(View.GONE);
        }
    }
}
