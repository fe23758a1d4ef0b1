/*
 * Keeps the user's past searches in memory, newest first, and mirrors them to a private internal
 * file as JSON. The constructor loads that file through retrieveOldSearches. addElement and purge
 * change the list and then rewrite the whole file from toString. setLabelSearch shows or hides the
 * history list, a status label and an empty-state image in the given view, according to how many
 * entries are held.
 */
package fr.aldalio.app.controller.catalogue.search;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.aldalio.app.R;

import java.io.IOException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchManager {

    /** The searches */
    private List<Search> searchs;

    /** The format date **/
    final String formatDate = "yyyy-MM-dd HH:mm:ss";

    /** The file name save **/
    final String filename_save = "old-searchs.json";

    /**
     * Used for internal file access; view is the layout whose status widgets setLabelSearch looks
     * up.
     */
    private Context context;

    private View view;

    /**
     * Starts empty and reloads the saved history at once, so the list matches the file before any
     * other call.
     */
    public SearchManager(Context context, View view) {
        this.searchs = new ArrayList<>();
        this.context = context;
        this.view = view;
        retrieveOldSearches();
    }

    /**
     * Adding an element
     * @param data
     */
    public void addElement(Search data){
        // Entries with the same search text count as one: the first match is removed and the new
        // entry goes to the front, so [b, a, c] plus a new a gives [a, b, c] with the new entry's
        // date. The break is needed because after remove the list is shorter than count, and the
        // loop would otherwise run past its end.
        int count = this.searchs.size();
        for(int i = 0; i < count; i ++){
            if(this.searchs.get(i).getSearch().equals(data.getSearch())){
                this.searchs.remove(i);
                break;
            }
        }
        this.searchs.add(0,data);
        saveOldSearches();
    }

    /**
     * Erase all items in the list
     */
    public void purge(){
        this.searchs.clear();
        saveOldSearches();
    }

    /**
     * Save old searches
     */
    private void saveOldSearches (){
        // A write failure is only printed, so the in-memory list and the file can differ
        // afterwards.
        Utils utils = new Utils();

        try {
            utils.saveInterne(context, this.filename_save, this.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Retrieve old searches
     */
    public void retrieveOldSearches(){

        // Clearing first makes a reload replace the list instead of appending to it; if the file
        // is missing, the list stays empty.
        this.searchs.clear();

        SimpleDateFormat sdf = new SimpleDateFormat(this.formatDate);
        Utils utils = new Utils();

        if(!utils.fileExists(context, this.filename_save)) return;

        try {

            // Expects an object with a searchs array whose items hold URL-encoded date and search
            // strings. An IO, JSON or date error stops the loop and is printed, and the entries
            // read before it stay in the list.
            StringBuffer datax = utils.readInterne(context, this.filename_save);
            String dataString = datax.toString();
            JSONObject jObject = new JSONObject(dataString);

            JSONArray searchs = jObject.getJSONArray("searchs");
            int count = searchs.length();

            for(int i=0; i<count; i++) {
                JSONObject s = searchs.getJSONObject(i);
                String d = s.getString("date");
                d = URLDecoder.decode(d.toString(),"UTF-8");
                String se = s.getString("search");
                se = URLDecoder.decode(se.toString(),"UTF-8");
                // The date must match formatDate, for example 2000-01-31 14:05:00, or a
                // ParseException ends the load.
                Date date = sdf.parse(d);
                Search old_search = new Search(date, se);
                this.searchs.add(old_search);
            }
        } catch (IOException e){
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Zero entries shows the empty-state text and image and hides the list. One or more entries
     * shows the list and the status label, with a different label string for a single entry.
     */
    public void setLabelSearch() {
        TextView label_statutsearch = (TextView) view.findViewById(R.id.label_statutsearch);
        TextView label_statutsearchNone = (TextView) view.findViewById(R.id.label_statutsearchNone);
        ImageView image_statutsearchNone = (ImageView) view.findViewById(R.id.image_statutsearchNone);

        ListView listView = (ListView) view.findViewById(R.id.oldsearchlistview);

        if (this.searchs.size() == 0){
            listView.setVisibility(View.INVISIBLE);
            label_statutsearchNone.setText(R.string.search_label_default);
            label_statutsearch.setVisibility(View.INVISIBLE);
            label_statutsearchNone.setVisibility(View.VISIBLE);
            image_statutsearchNone.setVisibility(View.VISIBLE);
        } else if (this.searchs.size() == 1) {
            listView.setVisibility(View.VISIBLE);
            label_statutsearchNone.setVisibility(View.INVISIBLE);
            image_statutsearchNone.setVisibility(View.INVISIBLE);
            label_statutsearch.setVisibility(View.VISIBLE);
            label_statutsearch.setText(R.string.search_label_display_one);
        } else {
            listView.setVisibility(View.VISIBLE);
            label_statutsearchNone.setVisibility(View.INVISIBLE);
            image_statutsearchNone.setVisibility(View.INVISIBLE);
            label_statutsearch.setVisibility(View.VISIBLE);
            label_statutsearch.setText(R.string.search_label_display_one);
            label_statutsearch.setText(R.string.search_label_display);
        }
    }

    /**
     * If setting the string resource throws, for instance because the id does not resolve, the
     * label is emptied instead.
     */
    public void setLabelSearchWithMessage(int message, TextView label){
        try{
            label.setText(message);
        } catch (Exception e){
            label.setText("");
        }
    }

    /**
     * Builds the saved JSON by hand from each entry's toString with a shared date format, joined
     * by commas. Two entries give {"searchs":[e1,e2]}, and none gives {"searchs":[]}.
     */
    public String toString() {
        SimpleDateFormat sdf = new SimpleDateFormat(this.formatDate);
        int count = this.searchs.size();
        String data = "{\"searchs\":[";
        for(int i = 0; i < count ; i++){
            data += this.searchs.get(i).toString(sdf);
            if(i == count - 1){
                // we do nothing
            } else {
                data += ",";
            }
        }
        return data + "]}";
    }

    public List<Search> getSearchs() {
        return searchs;
    }

    /**
     * Replaces the list with the caller's own instance and does not save it, so the file changes
     * only on the next addElement or purge.
     */
    public void setSearchs(ArrayList<Search> searchs) {
        this.searchs = searchs;
    }
}
