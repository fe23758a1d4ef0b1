/*
 * Fills list rows for basket advantage messages, each row showing the message text beside a check
 * icon. A row layout is inflated only when the list has no recycled view to reuse. Its text and
 * image views are then looked up once and kept in a holder stored as the view's tag. Later binds
 * reuse that holder and only set the text and icon.
 */
package fr.aldalio.app.controller.panier.produits.controllers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.aldalio.app.R;
import fr.aldalio.app.model.basket.MessageAdvantage;

import java.util.List;

// advantage to display in listview
class AdvantagesAdapter extends ArrayAdapter<MessageAdvantage> {
    /**
     * Kept so getContext returns exactly the context given to the constructor.
     */
    private Context context;

    AdvantagesAdapter(Context context, List<MessageAdvantage> messages) {
        // Resource id 0 because getView inflates row_advantages itself and never relies on the
        // default row creation of ArrayAdapter.
        super(context, 0, messages);
        this.context = context;
    }

    private class AdvantageViewProduct {
        public TextView message;
        public ImageView check;
    }

    @NonNull
    @Override
    public Context getContext() {
        return this.context;
    }

    @NonNull
    public View getView(int position, View currentView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        MessageAdvantage rowItem = getItem(position);

        // A non-null currentView is a recycled row that already has the right layout.
        if(currentView == null)
            currentView = LayoutInflater.from(getContext()).inflate(R.layout.row_advantages, parent, false);

        // The tag holds the cached views, so findViewById runs once per inflated row, not on every
        // bind.
        AdvantageViewProduct viewProduct = (AdvantageViewProduct) currentView.getTag();
        if (viewProduct == null) {
            viewProduct = new AdvantageViewProduct();
            viewProduct.message = (TextView) currentView.findViewById(R.id.label_advantage);
            viewProduct.check = (ImageView) currentView.findViewById(R.id.imageView5);
            currentView.setTag(viewProduct);
        }

        // Populate the data into the template view using the data object
        viewProduct.message.setText((rowItem != null )? rowItem.getMessage() : "");

        // Every row gets the same icon, so a recycled row needs no reset before it is reused.
        viewProduct.check.setImageResource(R.drawable.ic_box_inside_check);

        // Return the completed view to render on screen
        return currentView;
    }
}
