/*
 * Adapts a list of plain strings to list rows: each row is inflated from row_result and its
 * result_item text is set to the string at that position.
 */
package fr.aldalio.app.controller.catalogue.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.aldalio.app.R;

import java.util.List;

public class ResultAdapter extends ArrayAdapter<String> {

    public ResultAdapter(Context context, List<String> data) {
        super(context,0,data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String data = getItem(position);

        // Only a null convertView causes inflation; a recycled row keeps its old text until it is
        // overwritten below.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_result,parent,false);
        }

        ((TextView)convertView.findViewById(R.id.result_item)).setText(data);

        return convertView;
    }
    
    
    private class SearchViewHolder{
        public TextView result;
    }

}
