/*
 * Binds each Search entry to a row_search row that shows its text and a clock icon. A row is
 * inflated only when the list has none to recycle, and its two child views are found once and kept
 * in a holder stored in the row's tag.
 */
package fr.aldalio.app.controller.catalogue.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.aldalio.app.R;

import java.util.List;

public class SearchAdapter extends ArrayAdapter<Search> {

    public SearchAdapter(Context context, List<Search> data) {
        super(context,0,data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Search data = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_search,parent,false);
        }
        
        // A freshly inflated row has no tag yet, so the holder is built and attached here; a
        // recycled row returns the holder made for it earlier, which skips the findViewById
        // lookups.
        SearchViewHolder viewHolder = (SearchViewHolder) convertView.getTag();
        if (viewHolder == null){
            viewHolder = new SearchViewHolder();
            viewHolder.search = (TextView)convertView.findViewById(R.id.search_item);
            viewHolder.clock = (ImageView)convertView.findViewById(R.id.clock);
            convertView.setTag(viewHolder);
        }

        viewHolder.search.setText(data.getSearch());
        viewHolder.clock.setImageResource(R.drawable.ic_clock);

        return convertView;
    }
    
    
    private class SearchViewHolder{
        public TextView search;
        public ImageView clock;
    }

}
