/*
 * Lists a product's downloadable contents and opens the full detail page of one when it is tapped.
 * The list arrives as a serialized List of Produit under "dlcListKey", and the adapter shows each
 * item's title, release date text and sale price. A tap looks the item up on the server by its
 * reference and builds a Produit from the first entry of the reply's products, together with its
 * editors, platforms and DLC links. It then starts ProduitDetailActivity with that product under
 * "produit".
 */
package fr.aldalio.app.controller.catalogue;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fr.aldalio.app.R;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.helper.PriceHelper;
import fr.aldalio.app.helper.UrlHelper;
import fr.aldalio.app.model.product.Produit;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProduitDetailDLCListActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity implements AdapterView.OnItemClickListener {

    /**
     * Shared by the adapter and the click handler; ListView positions index straight into it.
     */
    private List<Produit> dlcList;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prod_detail_dlc_list);

        setTitle(R.string.prod_detail_dlc_list_title);
        onCreateBackButton();

        dlcList = (List<Produit>) getIntent().getSerializableExtra("dlcListKey");

        Log.d("dlcList", String.valueOf(dlcList.size()));

        ListView lv = (ListView) findViewById(R.id.lv_prod_detail_dlc_list);
        lv.setAdapter(new ProduitDetailDLCListAdapter());
        lv.setOnItemClickListener(this);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the reference is taken from the list item. The full product is fetched again so the
        // detail page gets its editors, platforms and DLC links.
        Produit produitDlc = dlcList.get(position);

        Log.d("produitDlc : ", ""+produitDlc);
        getProduit(produitDlc.getRef());
    }

    private void getProduit(String ref) {
        // A progress dialog titled "Produit" covers the lookup. The failure handler is empty, so
        // on failure the user simply stays on the list.
        UrlHelper.with(this).withProgressDialog("Produit", null).getProductByRef(ref, getApplication(), new UrlHelper.UrlHelperListener() {
            @Override
            public void onFinish() {

            }

            @Override
            public void onFailure(Throwable error) {

            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);

                    // An invalid reply or an empty "produits" array opens nothing; a missing key
                    // throws JSONException, which is only printed.
                    if ( AldalioHelper.isJsonValid(json.getJSONObject("error")) ) {
                        JSONArray editors = json.getJSONArray("editeurs");
                        JSONArray platforms = json.getJSONArray("plateformes");
                        JSONArray dlcs = json.getJSONArray("linksDLC");

                        JSONArray productes = json.getJSONArray("produits");
                        if ( productes.length() > 0 ) {
                            // Only the first product in the reply is used, even if several come
                            // back.
                            Produit produit = new Produit(productes.getJSONObject(0), editors, platforms, dlcs);
                            Intent intent = new Intent(ProduitDetailDLCListActivity.this, ProduitDetailActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("produit", produit);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private class ProduitDetailDLCListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return dlcList.size();
        }

        @Override
        public Produit getItem(int position) {
            return dlcList.get(position);
        }

        /**
         * Every row reports id 0.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(ProduitDetailDLCListActivity.this);
            // A recycled row has all three text views set again, so no values from its previous
            // position remain.
            if ( convertView == null ) {
                convertView = inflater.inflate(R.layout.list_item_prod_detail_dlc, parent, false);
            }

            Produit produit = dlcList.get(position);

            Log.d("dlcList : ", ""+produit);

            TextView tv = (TextView) convertView.findViewById(R.id.tv_prod_detail_dlc_titre);
            tv.setText(produit.getTitre());

            TextView tv2 = (TextView) convertView.findViewById(R.id.tv_prod_detail_dlc_date);
            tv2.setText(produit.getDateDeSortieTxt());

            TextView tv3 = (TextView) convertView.findViewById(R.id.tv_prod_detail_dlc_prix);
            // The price is formatted by PriceHelper.formatPriceForFrance, the same helper the
            // reservation screen uses for its deposit amount.
            tv3.setText( PriceHelper.formatPriceForFrance(produit.getPrixVente()) );

            return convertView;
        }
    }
}
