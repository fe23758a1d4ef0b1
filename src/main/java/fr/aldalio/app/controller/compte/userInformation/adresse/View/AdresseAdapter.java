/*
 * RecyclerView adapter that shows each address in a row_adresse row: the alias title, the name and
 * postal address with a grouped phone number, an optional alias icon, and a label saying whether
 * the address is the default for invoicing, delivery or both. Items come from an untyped list and
 * are cast to Address when bound, so the list must hold only Address objects.
 */
package fr.aldalio.app.controller.compte.userInformation.adresse.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fr.aldalio.app.R;
import fr.aldalio.app.model.account.Address;

import java.util.ArrayList;

public class AdresseAdapter extends RecyclerView.Adapter<AdresseAdapter.ItemViewHolder>
{
    /**
     * Raw list of Address items; a null list counts as empty in getItemCount.
     */
    private ArrayList data;
    private Context context;

    public AdresseAdapter( Context context, ArrayList data)
    {
        this.data = data;
        this.context = context;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.row_adresse, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public int getItemCount()
    {
        return data == null ? 0 : data.size();
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, final int position)
    {
        Address originalPosition = (Address) data.get(position);
        holder.aliasLabel.setText(originalPosition.getAlias().getTitle());
        String tel = originalPosition.getTelephone();
        String temp = null;
        // Phone digits are grouped for display. With a leading '+', at least 12 characters are
        // needed, e.g. "+33612345678" becomes "+33 6 12 34 56 78". Otherwise at least 10 are
        // needed, e.g. "0612345678" becomes "06 12 34 56 78". Shorter text is shown as it is, and
        // characters beyond these are dropped.
        if (tel.length() >= (tel.startsWith("+") ? 12 : 10))
        {
            if (tel.charAt(0) == '+')
            {
                temp = String.format("%s %s %s %s %s %s",tel.substring(0, 3), tel.substring(3,4), tel.substring(4, 6), tel.substring(6, 8), tel.substring(8, 10), tel.substring(10, 12));
            } else
            {
                temp = String.format("%s %s %s %s %s",tel.substring(0, 2), tel.substring(2, 4), tel.substring(4, 6), tel.substring(6, 8), tel.substring(8, 10));
            }
        } else
        {
            temp = tel;
        }
        // The row text has three lines, e.g. "NOM PRENOM\nADRESSE - CP VILLE \nphone"; the middle
        // line ends with a space before the break.
        String adresse = String.format("%s %s\n%s - %s %s \n%s",originalPosition.getNom(),originalPosition.getPrenom() , originalPosition.getAdressePostale(),originalPosition.getCodePostal(),originalPosition.getVille(),temp);
        holder.adresseLabel.setText(adresse);

        // The icon is looked up by name among the app's drawables, and the spacer shows only when
        // a bitmap was decoded. Every branch sets the spacer's visibility because rows are reused
        // and may still carry the state of an earlier address.
        if (originalPosition.getAlias() != null)
        {
            if (!originalPosition.getAlias().getImageName().equals(""))
            {
                Bitmap image = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(originalPosition.getAlias().getImageName(), "drawable", context.getPackageName()));
                holder.aliasImage.setImageBitmap(image);

                // Mise a jour du layout si alias ajouter
                if (image != null)
                {
                    holder.imageAliasspace.setVisibility(View.VISIBLE);
                } else
                {
                    holder.imageAliasspace.setVisibility(View.GONE);
                }
            } else
            {
                holder.imageAliasspace.setVisibility(View.GONE);
            }
        } else {
            holder.imageAliasspace.setVisibility(View.GONE);
        }
        // Made visible first so that a recycled row, hidden for an earlier address, shows again;
        // the label is hidden only when the address is default for neither invoicing nor delivery.
        holder.text_facturation_livraison.setVisibility(View.VISIBLE);
        // The combined text for both defaults takes precedence over either default alone.
        if (originalPosition.getInvoiceIsDefault() && originalPosition.getLivraisonIsDefault())
        {
            holder.text_facturation_livraison.setText(context.getResources().getString(R.string.facturation_livraison_d));
        }else if(originalPosition.getInvoiceIsDefault()){
            holder.text_facturation_livraison.setText(context.getResources().getString(R.string.facturation_d));
        }
        else if(originalPosition.getLivraisonIsDefault()){
            holder.text_facturation_livraison.setText(context.getResources().getString(R.string.livraison_d)
            );
        }else{
            holder.text_facturation_livraison.setVisibility(View.GONE);
        }

    }

    /**
     * Finds the row's views once per inflated row, so binding does not search the layout again.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder
    {
        public final TextView aliasLabel;
        public final TextView adresseLabel;
        public final TextView text_facturation_livraison;
        public final ImageView aliasImage;
        public final View imageAliasspace;

        public ItemViewHolder(View v)
        {
            super(v);
            aliasLabel = (TextView) v.findViewById(R.id.textAlias);
            adresseLabel = (TextView) v.findViewById(R.id.adresse);
            text_facturation_livraison = (TextView) v.findViewById(R.id.text_facturation_livraison);
            aliasImage = (ImageView) v.findViewById(R.id.imageAlias);
            imageAliasspace = v.findViewById(R.id.imageAliasspace);
        }
    }
}
