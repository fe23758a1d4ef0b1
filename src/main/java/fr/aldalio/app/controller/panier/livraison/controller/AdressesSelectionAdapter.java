/*
 * Binds Address rows for the delivery address picker to the shared AdresseAdapter.ItemViewHolder
 * layout. The list is a raw ArrayList, and each item is cast to Address when bound. Every bind
 * loads the font, formats the phone number, builds a multi-line address block, looks up an alias
 * image by drawable name, and labels the address as default billing, default delivery or both.
 * Each visibility is set explicitly on every bind, because RecyclerView reuses holders across
 * rows.
 */
package fr.aldalio.app.controller.panier.livraison.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.aldalio.app.R;
import fr.aldalio.app.controller.compte.userInformation.adresse.View.AdresseAdapter;
import fr.aldalio.app.model.account.Address;

import java.util.ArrayList;

public class AdressesSelectionAdapter extends RecyclerView.Adapter<AdresseAdapter.ItemViewHolder>
{
    /**
     * Raw list shared with the caller. Items must be Address, or the cast in onBindViewHolder
     * fails.
     */
    private ArrayList data;
    private Context context;

    AdressesSelectionAdapter( Context context, ArrayList data )
    {
        this.data = data;
        this.context = context;
    }

    @Override
    public AdresseAdapter.ItemViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
    {
        View v = LayoutInflater.from( parent.getContext() )
            .inflate( R.layout.row_basketdelivery_address_selection, parent, false );

        return new AdresseAdapter.ItemViewHolder( v );
    }

    @Override
    public int getItemCount()
    {
        // A null list shows as zero rows.
        if( data == null)
        {
            return 0;
        }else
        {
            return data.size();
        }
    }

    @Override
    public void onBindViewHolder(final AdresseAdapter.ItemViewHolder holder, final int position)
    {
        // The typeface is created from assets again on every bind.
        final Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/SF_UI_Display_Semibold.otf");

        final Address currentItem = (Address) data.get( position );

        holder.aliasLabel.setText(currentItem.getAlias().getTitle());
        holder.aliasLabel.setTypeface(typeface);

        String phoneNumber = currentItem.getTelephone();

        // A number of 12 or more characters starting with '+' is split 3-1-2-2-2-2. For example,
        // "+33123456789" becomes "+33 1 23 45 67 89", and anything past the twelfth character is
        // dropped. A '+' number shorter than 12 matches neither branch and is shown unchanged.
        if (phoneNumber.length() >= 12 && phoneNumber.charAt(0) == '+') {
            phoneNumber = String.format("%s %s %s %s %s %s",
                    phoneNumber.substring(0, 3),
                    phoneNumber.substring(3,4),
                    phoneNumber.substring(4,6),
                    phoneNumber.substring(6,8),
                    phoneNumber.substring(8,10),
                    phoneNumber.substring(10,12));
        } else if (phoneNumber.length() >= 10 && phoneNumber.charAt(0) != '+') {
            phoneNumber = String.format("%s %s %s %s %s",
                    phoneNumber.substring(0, 2),
                    phoneNumber.substring(2,4),
                    phoneNumber.substring(4,6),
                    phoneNumber.substring(6,8),
                    phoneNumber.substring(8,10));
        }

        // Gives three lines: last and first name, then the street address followed by " - " and
        // postcode and city, then the phone.
        String adresseString = String.format( "%s %s\n%s - %s %s \n%s",
                currentItem.getNom(),
                currentItem.getPrenom(),
                currentItem.getAdressePostale(),
                currentItem.getCodePostal(),
                currentItem.getVille(),
                phoneNumber);

        holder.adresseLabel.setText( adresseString );

        // Set Alias image
        if (!currentItem.getAlias().getImageName().equals("")) {
            Bitmap aliasImage = BitmapFactory.decodeResource(context.getResources(),
                    context.getResources().getIdentifier(currentItem.getAlias().getImageName(), "drawable", context.getPackageName()));
            // Set even when decoding gave null, which also clears any image left from a reused
            // row.
            holder.aliasImage.setImageBitmap(aliasImage);
            // The space is shown only when a bitmap was actually decoded, so an unknown drawable
            // name hides it.
            if( aliasImage != null ){
                holder.imageAliasspace.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.imageAliasspace.setVisibility(View.GONE);
            }
        } else {
            holder.imageAliasspace.setVisibility(View.GONE);
        }

        // Set types of address
        holder.text_facturation_livraison.setVisibility(View.VISIBLE);
        // Both flags are checked first so that an address that is the default for both gets the
        // combined label rather than just one.
        if(currentItem.getInvoiceIsDefault() && currentItem.getLivraisonIsDefault())
        {
            holder.text_facturation_livraison.setText(context.getResources().getString(R.string.facturation_livraison_d));
        }
        else if(currentItem.getInvoiceIsDefault())
        {
            holder.text_facturation_livraison.setText(context.getResources().getString(R.string.facturation_d));
        }
        else if(currentItem.getLivraisonIsDefault())
        {
            holder.text_facturation_livraison.setText(context.getResources().getString(R.string.livraison_d));
        }
        else
        {
            holder.text_facturation_livraison.setVisibility(View.GONE);
        }

    }
}
