/*
 * Starts a ZXing barcode scan from a button and routes the decoded text: contents containing "KDO"
 * are looked up as a gift card, and anything else as a product barcode. Both lookups go through
 * UrlHelper with a progress dialog and parse a JSON reply whose "error" object decides the
 * outcome. When AldalioHelper.isJsonValid accepts that object, a gift card opens
 * CarteCadeauActivity and a product opens ProduitDetailActivity; otherwise the error's "message"
 * is shown in a dialog. JSON parsing failures are only printed.
 */
package fr.aldalio.app.controller.scanner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import fr.aldalio.app.R;
import fr.aldalio.app.controller.catalogue.ProduitDetailActivity;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.helper.TraceHelper;
import fr.aldalio.app.helper.UrlHelper;
import fr.aldalio.app.model.product.Produit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScannerActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scanner);
        setTitle(R.string.scan_btn);
        onCreateBackButton();

        setupView();
    }

    private void setupView() {

        findViewById(R.id.fl_scan_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentIntegrator scanIntegrator = new IntentIntegrator(ScannerActivity.this);
                // Lets the scanner follow device rotation instead of staying in one orientation.
                scanIntegrator.setOrientationLocked(false);
                scanIntegrator.initiateScan();

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // A null result means the returned activity result did not come from the scanner, so it
        // goes to the default handling. A result with null contents means the user backed out of
        // the scan.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanningResult != null) {
            if (scanningResult.getContents() == null) {
                Log.d(TraceHelper.getMethodName(), "Cancelled");
            } else {
                Log.d(TraceHelper.getMethodName(),"Scanned");
                // The raw result data is passed on and parsed again inside handleScanResult,
                // rather than passing scanningResult.
                handleScanResult(requestCode, resultCode, data);

            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void handleScanResult(int requestCode, int resultCode, Intent data) {
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanningResult != null) {

            String cameraResult = scanningResult.getContents();

            if (cameraResult != null) {
                // This is a plain substring test anywhere in the text, so "ABC-KDO-42" is treated
                // as a gift card and "3760000000000" as a product barcode.
                if (cameraResult.contains("KDO")) {
                    checkGiftCard(cameraResult);
                } else {
                    getProduitByCB(cameraResult);
                }
            }
        } else {
            return;
        }
    }

    public void checkGiftCard(String kdo) {
        UrlHelper urlHelper = UrlHelper.with(this).withProgressDialog("Carte cadeau", null);

        urlHelper.getCarteCadeau(kdo, new UrlHelper.UrlHelperListener() {

            @Override
            public void onSuccess(String response) {

                try {
                    JSONObject json = new JSONObject(response);

                    // getJSONObject throws JSONException when "error" is missing or not an object,
                    // so such a reply ends in the catch below and nothing is shown.
                    JSONObject error = json.getJSONObject("error");

                    // The success branch is taken when AldalioHelper.isJsonValid accepts the
                    // "error" object. The "solde" and "date_validite" fields must then be present.
                    if (AldalioHelper.isJsonValid(error)) {

                        Intent intent = new Intent(ScannerActivity.this, CarteCadeauActivity.class);
                        intent.putExtra("Solde", json.getDouble("solde"));
                        intent.putExtra("DateValidite", json.getString("date_validite"));
                        startActivity(intent);
                    } else if (json.getJSONObject("error") != null) {
                        AlertDialog alertDialog = new AlertDialog.Builder(ScannerActivity.this).create();
                        alertDialog.setTitle("Erreur");
                        // A missing "message" field throws here, and the dialog is never shown.
                        alertDialog.setMessage(json.getJSONObject("error").getString("message"));
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    // The OK button only has to close the dialog, which
                                    // AlertDialog does by itself after a button click.
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        alertDialog.show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onFailure(Throwable error) {

            }
        });
    }


    private void getProduitByCB(String codesBarres) {

        UrlHelper urlHelper = UrlHelper.with(this).withProgressDialog();
        urlHelper.getProductByCB(codesBarres, getApplication(),new UrlHelper.UrlHelperListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    JSONObject error = json.getJSONObject("error");
                    if (AldalioHelper.isJsonValid(error)) {
                        // All four arrays must be present; a missing one throws and skips the
                        // product screen.
                        JSONArray editeurs = json.getJSONArray("editeurs");
                        JSONArray plateformes = json.getJSONArray("plateformes");
                        JSONArray linksDLC = json.getJSONArray("linksDLC");
                        JSONArray produits = json.getJSONArray("produits");
                        // Only the first product is used. An empty list opens nothing and shows no
                        // message.
                        if (produits.length() > 0) {
                            Produit produit = new Produit(produits.getJSONObject(0), editeurs, plateformes, linksDLC);
                            Intent intent = new Intent(ScannerActivity.this, ProduitDetailActivity.class);
                            intent.putExtra("produit", produit);
                            startActivity(intent);
                        }
                    } else if (json.getJSONObject("error") != null) {

                        JSONObject err = json.getJSONObject("error");

                        // Error handling matches the gift card lookup, built through the dialog
                        // builder chain; OK cancels the dialog.
                        new AlertDialog.Builder(ScannerActivity.this)
                                .setTitle("Erreur")
                                .setMessage(err.getString("message"))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .create()
                                .show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onFailure(Throwable httpClientError) {

            }
        });
    }

}
