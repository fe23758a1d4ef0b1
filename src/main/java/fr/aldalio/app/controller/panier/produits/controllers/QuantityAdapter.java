package fr.aldalio.app.controller.panier.produits.controllers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.aldalio.app.R;
import fr.aldalio.app.model.basket.Quantity;

import java.util.List;

// quantity to display in listview (to buid combo quantity)
class QuantityAdapter extends ArrayAdapter<Quantity> {

    /**
     * Resource 0 is unused, since getView inflates row_quantity_product.
     */
    QuantityAdapter(Context context, List<Quantity> quantities){
        super(context, 0, quantities);
    }

    private class QuantityViewProduct{
        public TextView label;
    }

    /**
     * Items must be non-null, because getLabel is called without a check.
     */
    @NonNull
    public View getView(int position, View currentView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        Quantity rowItem = getItem(position);

        if(currentView == null)
            currentView = LayoutInflater.from(getContext()).inflate(R.layout.row_quantity_product, parent, false);

        // The holder in the tag keeps findViewById to the first use of each row view.
        QuantityViewProduct viewProduct = (QuantityViewProduct) currentView.getTag();
        if (viewProduct == null) {
            viewProduct = new QuantityViewProduct();
            viewProduct.label = (TextView) currentView.findViewById(R.id.label_quantity);
            currentView.setTag(viewProduct);
        }

        // Populate the data into the template view using the data object
        viewProduct.label.setText(rowItem.getLabel());

        // Return the completed view to render on screen
        return currentView;
    }
}
