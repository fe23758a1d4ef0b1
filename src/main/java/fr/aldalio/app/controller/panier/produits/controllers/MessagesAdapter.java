/*
 * Fills list rows for basket header messages, each showing its text in the colour given by the
 * message. Rows are inflated from row_messages only when no recycled view is given. The text view
 * is looked up once and cached in a holder kept as the view's tag. Each bind sets both the text
 * and the colour, so recycled rows never keep the previous row's values.
 */
package fr.aldalio.app.controller.panier.produits.controllers;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.aldalio.app.R;
import fr.aldalio.app.model.basket.MessageHeader;

import java.util.List;

//message to display in listview
class MessagesAdapter extends ArrayAdapter<MessageHeader> {
    /**
     * Set from the constructor; getView takes its inflater context from getContext instead.
     */
    public Context context;

    MessagesAdapter(Context context, List<MessageHeader> alertButtons){
        super(context, 0, alertButtons);
        this.context = context;
    }

    private class MessageViewProduct{
        public TextView message;
    }

    @NonNull
    public View getView(int position, View currentView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        MessageHeader rowItem = getItem(position);

        // Reuses a recycled row when the list supplies one.
        if(currentView == null)
            currentView = LayoutInflater.from(getContext()).inflate(R.layout.row_messages, parent, false);

        // A missing tag means the row was just inflated and its holder still has to be built.
        MessageViewProduct viewProduct = (MessageViewProduct) currentView.getTag();
        if (viewProduct == null) {
            viewProduct = new MessageViewProduct();
            viewProduct.message = (TextView) currentView.findViewById(R.id.label_message);
            currentView.setTag(viewProduct);
        }

        // Populate the data into the template view using the data object
        viewProduct.message.setText(  (rowItem != null )? rowItem.getText() : "");
        // getTextColor is expected to be bare hex such as FF0000, which becomes #FF0000;
        // parseColor accepts only #RRGGBB or #AARRGGBB and throws IllegalArgumentException for
        // anything else.
        viewProduct.message.setTextColor(Color.parseColor("#"+  ((rowItem != null )? rowItem.getTextColor() : "")));

        // Return the completed view to render on screen
        return currentView;
    }
}
