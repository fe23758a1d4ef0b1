/*
 * Shows the account's purchase vouchers in a list and opens a voucher's code as a QR code when it
 * is tapped. The voucher list comes from the account held by the application object and is stored
 * in one field. The inner adapter renders rows from that list, and the click handler indexes the
 * same list, so a row position maps straight to a voucher. When the account has not opted into
 * paperless vouchers, a tap can first show a dialog. Answering yes there sends the opt-in request
 * through `demat()` and opens the QR screen.
 */
package fr.aldalio.app.controller.compte.bonsAchats;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.helper.PriceHelper;
import fr.aldalio.app.helper.UrlHelper;
import fr.aldalio.app.model.account.BonAchat;
import fr.aldalio.app.view.QRCodeActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the purchase vouchers of the account held by the Aldalio application object. Tapping an
 * unused voucher that has a code opens it as a QR code.
 */
public class BonsAchatsActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity implements AdapterView.OnItemClickListener {

    private ListView lv;
    /**
     * Shared by the adapter and `onItemClick`, so it must not be replaced or reordered while the
     * list is shown; otherwise positions would no longer match rows.
     */
    private List<BonAchat> bons;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compte_bons_achats);
        setTitle("Bons d'achat");
        onCreateBackButton();

        // The list is taken from the account as is and is not reloaded here, so it reflects
        // whatever the application object held when the screen was created.
        bons = ((Aldalio) getApplication()).compteClientGet().getBonsAchat();

        lv = (ListView) findViewById(R.id.lv_compte_bons_achats);
        lv.setAdapter(new BonsAchatsAdapter());
        lv.setOnItemClickListener(this);

        // Guards `get(0)`, which would throw on an empty list; the first voucher's state is only
        // logged.
        if (!bons.isEmpty()) {
            Log.d("bons", bons.get(0).getEtat());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final BonAchat selected = bons.get(position);
        // Only unused vouchers (no usage date) with a code other than the literal string "null"
        // react to a tap; used or codeless rows do nothing.
        if (selected.getDateUtilisation() == null && !selected.getCode().equals("null")) {
            // A paperless account goes straight to the QR screen; otherwise the opt-in dialog is
            // offered only while the static flag is still false.
            if (((Aldalio) getApplication()).compteClientGet().isDemat()) {
                if (!selected.getCode().equals("null")) {
                    showQR(selected);
                }
            } else if (!Aldalio.dematAlertShown) {
                // Saying no only dismisses the dialog and leaves the flag unchanged, so the dialog
                // is offered again on the next tap.
                new AlertDialog.Builder(this).setTitle("Bons d'achat")
                                             .setMessage("Souhaitez-vous opter pour la dématérialisation de vos bons d'achat afin de les recevoir par mail et les consulter sur l'application mobile ?")
                                             .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                                                 public void onClick(DialogInterface dialog, int which) {
                                                     // `demat()` is asynchronous, so `showQR` runs at
                                                     // once without waiting for the server's answer.
                                                     demat();
                                                     showQR(selected);
                                                 }
                                             })
                                             .setNegativeButton("Non", new DialogInterface.OnClickListener() {
                                                 public void onClick(DialogInterface dialog, int which) {
                                                     dialog.dismiss();
                                                 }
                                             })
                                             .create()
                                             .show();
            }
        }
    }

    private void showQR(BonAchat achat) {
        // Both a null code and the literal string "null" count as "no code", and in either case
        // nothing is started.
        if (achat.getCode() != null && !achat.getCode().equals("null")) {
            Intent intent = new Intent(this, QRCodeActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("title", "Bon d'achat");
            bundle.putString("QRCode", achat.getCode());
            intent.putExtras(bundle);

            startActivity(intent);
        }
    }

    /**
     * Sends the opt-in request keyed by the account's card number. On a response whose "error"
     * object passes `isJsonValid`, it sets the static flag and marks the account paperless, so
     * later taps open the QR screen directly. Any other "error" object goes to `handleJsonErrors`,
     * and a malformed body only prints its stack trace.
     */
    private void demat() {
        UrlHelper.with(this).setInfosCompteDemat(((Aldalio) getApplication()).compteClientGet().getMegacarte(),
                                                 new UrlHelper.UrlHelperListener() {
                                                     @Override
                                                     public void onSuccess(String response) {
                                                         JSONObject object;
                                                         try {
                                                             object = new JSONObject(response);
                                                             if (AldalioHelper.isJsonValid(object.getJSONObject(
                                                                     "error"))) {
                                                                 Aldalio.dematAlertShown = true;
                                                                 ((Aldalio) getApplication()).compteClientGet()
                                                                                                .setDemat(true);
                                                             } else {
                                                                 AldalioHelper.handleJsonErrors(object.getJSONObject(
                                                                         "error"), BonsAchatsActivity.this);
                                                             }
                                                         } catch (JSONException e) {
                                                             e.printStackTrace();
                                                         }
                                                     }

                                                     @Override
                                                     public void onFailure(Throwable e) {

                                                     }

                                                     @Override
                                                     public void onFinish() {

                                                     }
                                                 });
    }

    /**
     * Reads the activity's `bons` field directly, so its row count and items always follow that
     * list.
     */
    private class BonsAchatsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return bons.size();
        }

        @Override
        public BonAchat getItem(int position) {
            return bons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so each branch below must reset every view it touches. Otherwise
            // a recycled row would keep the previous voucher's icon or colour.
            if (convertView == null) {
                convertView = LayoutInflater.from(BonsAchatsActivity.this)
                                            .inflate(R.layout.list_item_compte_bons_achats, parent, false);
            }

            BonAchat item = getItem(position);
            TextView validite = (TextView) convertView.findViewById(R.id.tv_compte_bons_validite);
            ImageView ivUsed = (ImageView) convertView.findViewById(R.id.iv_compte_bons_achat_used);
            // The badge colour is chosen in this order: used means green with the "used" icon;
            // else an expired validity date means red; else blue.
            if (item.getDateUtilisation() != null) {
                validite.setBackgroundColor(getResources().getColor(R.color.compte_green));
                ivUsed.setImageResource(R.drawable.ic_compte_bons_achat_used);
            } else {
                // Clears any icon left on a recycled row before the QR icon is set for vouchers
                // that have a code.
                ivUsed.setImageBitmap(null);
                if (!item.getCode().equals("null")) {
                    ivUsed.setImageResource(R.drawable.ic_qr_aldalio);
                }

                // Expiry is compared with the current moment, so a voucher becomes red as soon as
                // its validity date is in the past.
                if (item.getDateValidite().before(Calendar.getInstance(Locale.getDefault()).getTime())) {
                    validite.setBackgroundColor(getResources().getColor(R.color.compte_red));
                } else if (item.getDateUtilisation() == null) {
                    validite.setBackgroundColor(getResources().getColor(R.color.compte_blue));
                } else {
                    validite.setBackgroundColor(getResources().getColor(R.color.compte_blue));
                }
            }


            validite.setText(item.getEtat());

            // The date format pins the French locale, so the emission date always prints as
            // day/month/year, whatever the device language.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);
            ((TextView) convertView.findViewById(R.id.tv_compte_bons_montant)).setText(String.valueOf(PriceHelper.formatPriceForFrance(
                    item.getValeur())));
            ((TextView) convertView.findViewById(R.id.tv_compte_bons_date_emission)).setText("Emis le " + sdf.format(
                    item.getDateEmission()));

            return convertView;
        }

    }

}
