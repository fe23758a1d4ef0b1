/*
 * Binds a list of stores (Magasin) to the row layout that pickup points also use. Each row shows
 * the store name and a two-line address. The price and both logos are always hidden. The one-hour
 * pickup badge appears only when the BasketDelivery passed in says this store qualifies. Rows are
 * recycled, and their views are looked up once and cached in a ViewHolder stored as the row's tag.
 */
package fr.aldalio.app.controller.panier.livraison.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.aldalio.app.R;
import fr.aldalio.app.model.Magasin;
import fr.aldalio.app.model.basket.BasketDelivery;

import java.util.List;

public class MagasinAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private List<Magasin> data;
    private Context context;
    /**
     * Consulted on every bind to decide whether the one-hour badge is shown.
     */
    private BasketDelivery basketDelivery;

    public MagasinAdapter(Context context, List<Magasin> data, BasketDelivery basketDelivery){
        this.context = context;
        this.data=data;
        this.basketDelivery = basketDelivery;

        layoutInflater = layoutInflater.from(context);
    }
    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the list position, not the store's own id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // A newly inflated row gets its views looked up once and cached in the holder, so
            // recycled rows skip findViewById.
            convertView = layoutInflater.inflate(R.layout.row_placeselectioninbasket_pointretrait, null);
            holder = new ViewHolder();

            holder.logo = (ImageView) convertView.findViewById(R.id.logo_pref);
            holder.title = (TextView) convertView.findViewById(R.id.title_pointretrait);
            holder.adresse = (TextView) convertView.findViewById(R.id.adresse_pointretrait);
            holder.prix = (TextView) convertView.findViewById(R.id.price_pointretrait);
            holder.logop = (ImageView) convertView.findViewById(R.id.logo_point_retrait);
            holder.retrait1h_logo = (LinearLayout) convertView.findViewById(R.id.delivery_retrait1h_ll);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
            // Clears any image left from the row's previous binding.
            holder.logo.setImageDrawable(null);
        }

        Magasin magasin = data.get(position);

        // Java string concatenation prints any null part as the text "null".
        holder.adresse.setText(magasin.getAdresse1() + " " + magasin.getAdresse2() + "\n" + magasin.getCodePostal() + " " + magasin.getVille());
        holder.title.setText(magasin.getNom());
        // Hidden on every bind because the shared layout's price and logo slots have no use for
        // stores.
        holder.prix.setVisibility(View.GONE);
        holder.logo.setVisibility(View.GONE);
        holder.logop.setVisibility(View.GONE);


        // The badge shows when store stock is the only available delivery mode, or when this
        // store's id is reported compatible with one-hour delivery.
        if(basketDelivery.modeMagasinStockIsTheOnlyAvailableMode() || basketDelivery.modeMagasinStockIsMagasinInParameterCompatibleFor1HDelivery(magasin.getId())){
            holder.retrait1h_logo.setVisibility(View.VISIBLE);
        }
        else {
            // GONE is set explicitly because a recycled row may still be VISIBLE from an earlier
            // store.
            holder.retrait1h_logo.setVisibility(View.GONE);
        }


        return convertView;
    }

    /**
     * Caches the row's child views; the instance travels with the row through setTag and getTag.
     */
    static class ViewHolder {
        ImageView logo;
        ImageView logop;
        TextView title;
        TextView adresse;
        TextView prix;
        LinearLayout retrait1h_logo;
    }
}
