/*
 * Lists the customer's DLC codes from the account object and fills in each code's title and cover
 * from a server request. updateDLC posts the DLC list. On a response whose error block is
 * accepted, addAndDisplayValue copies "titre" and "jaquette_url" from each product with the same
 * ref onto the DLC objects and then attaches the list adapter. Tapping a row opens a QR code
 * screen for that DLC's code, or shows a toast when there is no code.
 */
package fr.aldalio.app.controller.compte.dlc;

import android.annotation.SuppressLint;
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
import android.widget.Toast;

import com.koushikdutta.ion.Ion;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.helper.UrlHelper;
import fr.aldalio.app.model.product.DLC;
import fr.aldalio.app.view.QRCodeActivity;

import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DLCActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Taken from the account object and changed in place by addAndDisplayValue; the adapter and
     * the item click handler both index into it.
     */
    private List<DLC> dlcs;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_compte_dlc);
        setTitle(R.string.compte_codes_dlc_title);
        onCreateBackButton();

        dlcs = ((Aldalio) this.getApplication()).compteClientGet().getDlcs();

        updateDLC();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The row position i maps straight to the dlcs index, because the adapter serves dlcs in
        // order.
        DLC dlc = dlcs.get(i);
        showQR(dlc);
    }

    private void showQR(DLC dlc) {
        // The literal string "null" is treated like a missing code, so no QR screen opens for it.
        if (dlc.getDlc() != null && !dlc.getDlc().equals("null")) {
            Intent intent = new Intent(this, QRCodeActivity.class);
            Bundle b = new Bundle();
            b.putString("title", "DLC");
            b.putString("QRCode", dlc.getDlc());
            intent.putExtras(b);
            startActivity(intent);
        } else {
            Toast.makeText(getBaseContext(), R.string.dlc_toast_no_qr_Code, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * For each DLC, scans every product in the response; a product with a matching ref sets the
     * title and cover URL. If several products share a ref, the last one wins.
     */
    private void addAndDisplayValue(JSONArray products) {
        DLC currentDlc;
        for (int k = 0; k < dlcs.size(); k++) {
            currentDlc = dlcs.get(k);
            for (int j = 0; j < products.length(); j++) {
                try {
                    JSONObject currentProduct = products.getJSONObject(j);
                    String ref = currentProduct.getString("ref");

                    if (currentDlc.getRef().equals(ref)) {
                        currentDlc.setTitle(currentProduct.getString("titre"));
                        currentDlc.setJaquetteUrl(currentProduct.getString("jaquette_url"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The adapter and click listener are set only here, so when the request fails or the error
        // block is rejected, the list is never attached.
        ListView lvDlc = (ListView) findViewById(R.id.lv_compte_dlc);
        lvDlc.setAdapter(new DLCAdapter());
        lvDlc.setOnItemClickListener(this);
    }


    private void updateDLC() {
        UrlHelper.with(this)
                .withProgressDialog("DLC", null)
                .getContentForDLC(dlcs, new UrlHelper.UrlHelperListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONObject errorJSON = jsonObject.getJSONObject("error");
                            // A missing "error" or "produits" key throws JSONException, which is
                            // only logged; the screen then stays without a list.
                            if (AldalioHelper.isJsonValid(errorJSON)) {
                                JSONArray products = jsonObject.getJSONArray("produits");
                                addAndDisplayValue(products);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {

                    }

                    @Override
                    public void onFinish() {

                    }
                });
    }

    private class DLCAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return dlcs.size();
        }

        @Override
        public DLC getItem(int position) {
            return dlcs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(DLCActivity.this);
                v = inflater.inflate(R.layout.list_item_compte_dlc, parent, false);
            }
            DLC dlc = getItem(position);

            TextView tvTitle = (TextView) v.findViewById(R.id.tv_compte_dlc_title);
            tvTitle.setText(dlc.getTitle());

            // Formats the purchase date as two-digit day, two-digit month and four-digit year,
            // separated by hyphens.
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");

            TextView dateAchat = (TextView) v.findViewById(R.id.tv_compte_dlc_dateAchat);
            // A null purchase date hides the date line entirely with GONE, so it takes no space.
            if (dlc.getDateAchat() != null) {
                dateAchat.setText(getString(R.string.dlc_date_purchase) + formatter.format(dlc.getDateAchat()));
            } else {
                dateAchat.setVisibility(View.GONE);
            }

            TextView tvDlc = (TextView) v.findViewById(R.id.tv_compte_dlc_codeDLC);
            tvDlc.setText(dlc.getDlc());

            ImageView jaquette = (ImageView) v.findViewById(R.id.jaquette);
            // The cover view is loaded only when the row layout contains it; the URL is null for a
            // DLC that no product matched.
            if (jaquette != null) {
                Ion.with(jaquette).load(dlc.getJaquetteUrl());
            }
            return v;
        }
    }
}
