/*
 * Shows the bonuses offered with a product: a singular or plural title, the bonus title and
 * description, then one row per bonus with an image and a label. onCreate inflates the rows
 * straight into a LinearLayout, each reading the "imageURL" and "title" entries of its bonus map,
 * and Ion loads each image into its ImageView. The inner adapter binds the same row layout from
 * the same keys.
 */
package fr.aldalio.app.controller.catalogue;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import fr.aldalio.app.R;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.model.product.Produit;

import java.util.HashMap;

public class ProduitDetailBonusActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity implements AdapterView.OnItemClickListener {

    private Produit produit;
    private ListView lv;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_produit_detail_bonus);

        produit = (Produit) getIntent().getSerializableExtra("BonusDetail");

        // Exactly one bonus gives "BONUS OFFERT"; any other count, zero included, gives the plural
        // form.
        setTitle( ((produit.getBonusElements().size() == 1)?"BONUS OFFERT : ":"BONUS OFFERTS : ") + produit.getTitre() );
        onCreateBackButton();

        TextView title = (TextView) findViewById(R.id.tv_produit_detail_bonus_title);
        title.setText(produit.getBonusTitle());

        TextView descr = (TextView) findViewById(R.id.tv_produit_detail_bonus_descr);
        descr.setText(produit.getBonusDescr());

        LinearLayout ll = (LinearLayout) findViewById(R.id.ll_produit_detail_bonus);
        LayoutInflater inflater = LayoutInflater.from(this);
        for ( HashMap<String, String> bonus : produit.getBonusElements() ) {
            // Inflated with the container as parent but not attached, so the container's layout
            // params apply and addView attaches the row once.
            View item = inflater.inflate(R.layout.list_item_produit_detail_bonus, ll, false);

            ImageView iv = (ImageView) item.findViewById(R.id.iv_produit_detail_bonus);
            Ion.with(iv).load(bonus.get("imageURL"));

            TextView tv = (TextView) item.findViewById(R.id.tv_produit_detail_bonus);
            tv.setText(bonus.get("title"));

            ll.addView(item);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }


    /**
     * Serves the product's bonus list by index. getItemId always returns 0, so item ids do not
     * tell rows apart.
     */
    private class ProduitDetailBonusAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return produit.getBonusElements().size();
        }

        @Override
        public HashMap<String, String> getItem(int position) {
            return produit.getBonusElements().get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(ProduitDetailBonusActivity.this);
            // Reuses a recycled row when one is given and sets both its image and its label again
            // for the new position.
            if ( convertView == null ) {
                convertView = inflater.inflate(R.layout.list_item_produit_detail_bonus, parent, false);
            }

            HashMap<String, String> bonus = getItem(position);

            ImageView iv = (ImageView) convertView.findViewById(R.id.iv_produit_detail_bonus);
            Ion.with(iv).load(bonus.get("imageURL"));

            TextView tv = (TextView) convertView.findViewById(R.id.tv_produit_detail_bonus);
            tv.setText(bonus.get("title"));

            return convertView;
        }
    }
}
