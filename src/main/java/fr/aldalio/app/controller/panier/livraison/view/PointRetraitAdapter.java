/*
 * Binds the pickup points built by callAPIPoste to list rows. Each row shows the point's name, a
 * one-line address and a price formatted as euros in the French locale. The price is pricePoste
 * for points flagged by isPosteGet and priceCommercant for the rest. Flagged points also show a
 * logo, and the title is shifted right to make room for it. Points for which getInWater is true
 * show neither price nor logo. Rows are recycled, with their views cached in a ViewHolder tag.
 */
package fr.aldalio.app.controller.panier.livraison.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.aldalio.app.R;
import fr.aldalio.app.model.basket.PointRetraitAcheminement;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class PointRetraitAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private ArrayList<PointRetraitAcheminement> data;
    private Context context;
    /**
     * Both prices are fixed at construction; each row picks one of them according to its point's
     * flag.
     */
    private double pricePoste = 0.0;
    private double priceCommercant = 0.0;


    public PointRetraitAdapter(Context context, ArrayList<PointRetraitAcheminement> data, double pricePoste, double priceCommercant){
        this.data=data;

        layoutInflater = layoutInflater.from(context);
        this.context = context;
        this.pricePoste = pricePoste;
        this.priceCommercant = priceCommercant;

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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.row_placeselectioninbasket_pointretrait, null);
            holder = new ViewHolder();

            // Here the logo field maps to logo_point_retrait, while logo_pref is held separately
            // and always hidden.
            holder.logo = (ImageView) convertView.findViewById(R.id.logo_point_retrait);
            holder.logo_pref = (ImageView) convertView.findViewById(R.id.logo_pref);
            holder.title = (TextView) convertView.findViewById(R.id.title_pointretrait);
            holder.adresse = (TextView) convertView.findViewById(R.id.adresse_pointretrait);
            holder.prix = (TextView) convertView.findViewById(R.id.price_pointretrait);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
            // Clears the logo bitmap left over from the row's previous binding.
            holder.logo.setImageDrawable(null);
        }
        holder.logo_pref.setVisibility(View.GONE);

        PointRetraitAcheminement pointRetraitAcheminement = data.get(position);
        // Formats with the French currency pattern, e.g. 4.9 becomes "4,90 €".
        NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.FRANCE);

        // The title's margin is edited in place through this params object, and each branch below
        // sets it so that recycled rows never keep a stale margin.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.title.getLayoutParams();


        holder.adresse.setText(pointRetraitAcheminement.getAdresse1() + ", " + pointRetraitAcheminement.getCodePostal() + " " + pointRetraitAcheminement.getLocalite());
        holder.title.setText(pointRetraitAcheminement.getNom());
        holder.prix.setVisibility(View.VISIBLE);
        double price = 0.0;
        // Price and logo are hidden here; price stays 0.0 and is still formatted below into the
        // hidden view.
        if(pointRetraitAcheminement.getInWater()){
            holder.prix.setVisibility(View.GONE);
            params.leftMargin = 0;
            holder.logo.setVisibility(View.GONE);
        }
        else if (pointRetraitAcheminement.isPosteGet()) {
            // Flagged points get the logo and the aliasLabelLeft dimension as the title's left
            // margin, so the title sits clear of the logo.
            price = pricePoste;
            // The drawable is looked up by name at runtime and decoded again on every bind.
            Bitmap b = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("logo_laposte", "drawable", context.getPackageName()));
            holder.logo.setImageBitmap(b);
            params.leftMargin = (int)context.getResources().getDimension(R.dimen.aliasLabelLeft);
            holder.logo.setVisibility(View.VISIBLE);
        }
        else {
            // Unflagged points get the other price, no logo and no title offset.
            price = priceCommercant;
            params.leftMargin = 0;
            holder.logo.setVisibility(View.GONE);
        }

        // Runs for all three branches, so the text is always current even when the view is hidden.
        holder.prix.setText(nf.format(price));

        return convertView;
    }

    static class ViewHolder {
        ImageView logo;
        ImageView logo_pref;
        TextView title;
        TextView adresse;
        TextView prix;
    }


}
