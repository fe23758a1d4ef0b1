/*
 * Shows a scanned gift card's balance and expiry date, both passed in as intent extras by
 * ScannerActivity.
 */
package fr.aldalio.app.controller.scanner;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.widget.TextView;

import fr.aldalio.app.R;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;

public class CarteCadeauActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity {

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_carte_cadeau );
        setTitle("Carte Cadeau");
        onCreateBackButton();
        double solde = this.getIntent().getDoubleExtra("Solde",0);
        String dateValidite = this.getIntent().getStringExtra("DateValidite");
        TextView sommeview = (TextView) findViewById(R.id.tv_scan_carte_cadeau_solde);
        // The amount has two decimals in the device's default locale, so 12.5 shows as "12.50 €",
        // or "12,50 €" in a French locale. A missing "Solde" extra reads as 0 and shows "0.00 €".
        sommeview.setText(String.format("%.2f",solde)+ " €");

        TextView dateView = (TextView) findViewById(R.id.tv_scan_carte_cadeau_date);
        dateView.setText("Jusqu'au "+dateValidite);
    }
}
