/*
 * Lists the application's stores with a search box, the distance from the user and a favourite
 * marker, and opens a store's detail on tap. On first creation it connects LocationsServices. When
 * the connection is reported, it requests location permission if that is denied, or runs
 * MagasinsDistanceTask if it is granted. The task copies the shared store list on the main thread,
 * sets each store's distance and sorts the copy in the background, then writes the new order back
 * into the shared list, refreshes the adapter and disconnects location services. The adapter shows
 * either the whole shared list or the subset matching the search text, and clicks are resolved
 * against whichever list is shown.
 */
package fr.aldalio.app.controller.magasins;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.helper.AKPermission;
import fr.aldalio.app.helper.AKPermissionService;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.helper.TraceHelper;
import fr.aldalio.app.helper.location.LocationServiceObserver;
import fr.aldalio.app.helper.location.LocationsServices;
import fr.aldalio.app.model.Magasin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MagasinsListFragment extends Fragment implements AdapterView.OnItemClickListener, TextWatcher, LocationServiceObserver {

    /**
     * True from onLocationServiceConnected until a disconnect or failure. The distance task reads
     * the user's location only while it is true.
     */
    private boolean lsIsConnected;
    /**
     * Created in onCreate only on first creation and set to null once disconnected. A null value
     * tells later code there is nothing to release.
     */
    private LocationsServices ls;

    //Objects
    private EditText edtSearch;
    private ListView list;
    private List<Magasin> magasins;

    public static MagasinsListFragment newInstance() {
        return new MagasinsListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        lsIsConnected = false;
        // When recreated from saved state, no LocationsServices is created, so this instance gets
        // no connection callback and no distance task from it.
        if(savedInstanceState == null) {
            ls = new LocationsServices(getActivity());
            ls.setLocationServicesObserver(this);
            ls.connect();
        }

    }

    //______________________________________________________________________________________________________________________________
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        // This is the application-wide list, shared rather than copied. The distance task writes
        // distances into it and reorders it on the main thread, and every other holder of this list
        // sees that order.
        magasins = ((Aldalio) getActivity().getApplication()).magasins;

        View v = inflater.inflate(R.layout.fragment_magasins_list, container, false);

        list = v.findViewById(R.id.lv_magasins_list);
        list.setAdapter(new MagasinsListAdapter(magasins));
        list.setOnItemClickListener(this);

        edtSearch = v.findViewById(R.id.edt_magasins_list_search);
        edtSearch.addTextChangedListener(this);
        return v;
    }
    //______________________________________________________________________________________________________________________________

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        refreshList();
    }

    /**
     * Needs edtSearch and list from onCreateView. An empty search shows the shared list itself;
     * otherwise the matches from AldalioHelper.getMagasinByQuery are shown.
     */
    public void refreshList() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        if(edtSearch.getText().toString().length() == 0) {
            ((MagasinsListAdapter)list.getAdapter()).setCurrentList(magasins);
        }
        else {
            List<Magasin> subMagasins = AldalioHelper.getMagasinByQuery(magasins, edtSearch.getText().toString());
            ((MagasinsListAdapter)list.getAdapter()).setCurrentList(subMagasins);
        }
    }

    //______________________________________________________________________________________________________________________________
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Same choice as refreshList, made from the text passed in so the list follows each
        // keystroke.
        if(s.toString().length() == 0) {
            ((MagasinsListAdapter)list.getAdapter()).setCurrentList(magasins);
        }
        else {
            List<Magasin> subMagasins = AldalioHelper.getMagasinByQuery(magasins, s.toString());
            ((MagasinsListAdapter)list.getAdapter()).setCurrentList(subMagasins);
        }
    }
    //______________________________________________________________________________________________________________________________

    //______________________________________________________________________________________________________________________________
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the adapter's current list, which may be the filtered subset rather
        // than magasins.
        Magasin selectedMagasin = ((MagasinsListAdapter)list.getAdapter()).getCurrentList().get(position);
        MagasinDetailActivity.startMagasinDetail(selectedMagasin, getActivity());
    }
    //______________________________________________________________________________________________________________________________


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }
    @Override
    public void afterTextChanged(Editable s) {

    }
    //______________________________________________________________________________________________________________________________



    //______________________________________________________________________________________________________________________________
    class MagasinsDistanceTask extends AsyncTask<Void, Void, Void> {
        /**
         * Runs onPreExecute and onPostExecute on the main thread and doInBackground on a
         * background thread. These fields carry the data between those stages.
         */
        Location current;
        Magasin pref;
        List<Magasin> sorted;
        @Override
        protected void onPreExecute() {
            // The favourite store, or null when the fragment has no activity.
            pref = getActivity() != null ? ((Aldalio) getActivity().getApplication()).magasinPref : null;
            // A new list holding the same Magasin objects. Sorting it leaves the shared list's
            // order alone, but distance updates change the shared stores themselves.
            sorted = new ArrayList<>(magasins);
            // Without a context the permission counts as UNDEFINED, so current stays null.
            AKPermission permission = getContext() != null ? AKPermissionService.Companion.permissionForLocation(getContext()) : AKPermission.UNDEFINED;
            if (lsIsConnected && permission == AKPermission.GRANTED) {
                current = AldalioHelper.getUserLocation();
            }
        }

        @Override
        protected Void doInBackground(Void ... params){

            // Without a location, distances keep their earlier values, and the copy is still
            // sorted and reordered using them.
            if(current != null) {
                for(Magasin thisMagasin : sorted) {
                    float[] results = new float[1];
                    // distanceBetween writes the distance in metres into results[0].
                    Location.distanceBetween(current.getLatitude(), current.getLongitude(), thisMagasin.getLat(), thisMagasin.getLng(), results);
                    thisMagasin.setDistance(results[0]);
                }


                // The application's favourite object is updated as well. An empty id is treated as
                // no favourite, both here and for the reorder below.
                if(pref != null && pref.getId().length() > 0) {
                    float[] results = new float[1];
                    Location.distanceBetween(current.getLatitude(), current.getLongitude(), pref.getLat(), pref.getLng(), results);
                    pref.setDistance(results[0]);
                }


            }
            // Orders the copy by Magasin's own comparison.
            Collections.sort(sorted);
            if(pref != null && pref.getId().length() > 0) {
                AldalioHelper.reorderMagasinsList(pref, sorted);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Clearing and refilling keeps the same list object, so the application and the
            // adapter, which holds it by reference when no search is active, see the new order.
            magasins.clear();
            magasins.addAll(sorted);
            refreshList();
            // Location services are released after one run. A later run in this instance, such as
            // from onRequestPermissionsResult, finds lsIsConnected false and reads no user
            // location.
            if (ls != null) {
                ls.disconect();
                lsIsConnected = false;
                ls = null;
            }
        }
    }
    //______________________________________________________________________________________________________________________________

    //______________________________________________________________________________________________________________________________
    @Override
    public void onLocationServiceConnected() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        lsIsConnected = true;
        // With no activity there is nothing to request permission from, so the task runs at once
        // and sorts by the distances already stored.
        if (getActivity() == null || getActivity().getApplicationContext() == null) {
            new MagasinsDistanceTask().execute();
            refreshList();
            return;
        }
        AKPermission permission = AKPermissionService.Companion.permissionForLocation(getContext());
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName() + " " + permission.name());
        // DENIED starts the runtime request with code 101. Any result other than DENIED or GRANTED
        // starts neither, leaving only the list refresh below.
        if (permission == AKPermission.DENIED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    101);
        }
        else if (permission == AKPermission.GRANTED) {
            new MagasinsDistanceTask().execute();
        }
        refreshList();
    }
    //______________________________________________________________________________________________________________________________

    //______________________________________________________________________________________________________________________________
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        // Only request code 12 starts the distance task. Any other code is only passed on to
        // super.
        switch (requestCode) {
            case 12:
                new MagasinsDistanceTask().execute();
                break;
        }
    }

    //______________________________________________________________________________________________________________________________
    @Override
    public void onConnectionFailed() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        // Drops the connection so no user location is read. Expects ls to be non-null when this is
        // called.
        lsIsConnected = false;
        ls.disconect();
        ls = null;
    }

    //______________________________________________________________________________________________________________________________
    @Override
    public void onProvidersControlsFailed() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
    }
    //______________________________________________________________________________________________________________________________

    //______________________________________________________________________________________________________________________________
    @Override
    public void onStop() {
        super.onStop();
        // Hides any keyboard the search box opened when the fragment stops.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onDestroy() {
        // Releases location services if the distance task has not already done so.
        if (ls != null) {
            ls.disconect();
            lsIsConnected = false;
            ls = null;
        }
        super.onDestroy();
    }
    //______________________________________________________________________________________________________________________________

        ////******************************************///
    //******************************************//
    //******************************************//
    //PRIVATE CLASS
    //******************************************//
    //******************************************//
    //******************************************//
    private class MagasinsListAdapter extends BaseAdapter {
        //******************************************//
        //Attr
        List<Magasin> current;

        //______________________________________________________________________________________________________________________________
        MagasinsListAdapter(List<Magasin> magasins) {
            // Keeps the given list by reference, so changes made to it in place show up after
            // notifyDataSetChanged.
            current = magasins;
        }
        //______________________________________________________________________________________________________________________________

        //**********************//
        //Getters & Setters
        //**********************//
        //______________________________________________________________________________________________________________________________
        void setCurrentList (List<Magasin> magasins) {
            // Replaces the shown list by reference and redraws the rows. getCount, getItem and
            // onItemClick all follow it.
            current = magasins;
            notifyDataSetChanged();
        }
        //______________________________________________________________________________________________________________________________

        //______________________________________________________________________________________________________________________________
        List<Magasin> getCurrentList() {
            return current;
        }
        //______________________________________________________________________________________________________________________________

        //**********************//
        //Basics Methods
        //**********************//
        @Override
        public int getCount() {
            return current.size();
        }
        //______________________________________________________________________________________________________________________________

        //______________________________________________________________________________________________________________________________
        @Override
        public Object getItem(int position) {
            return current.get(position);
        }
        //______________________________________________________________________________________________________________________________

        //______________________________________________________________________________________________________________________________
        @Override
        public long getItemId(int position) {
            // Every row reports id 0. Clicks are resolved by position instead.
            return 0;
        }
        //______________________________________________________________________________________________________________________________

        //______________________________________________________________________________________________________________________________
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            // Rows are recycled, so every view below is set for each position, both visibility
            // states included, to clear what the previous store left.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_magasins, parent, false);
            }

            TextView tvTitle = convertView.findViewById(R.id.tv_magasin_nom);
            TextView tvSubTitle = convertView.findViewById(R.id.tv_magasin_cp_ville);
            TextView tvDist = convertView.findViewById(R.id.tv_magasin_dist);

            Magasin magasin = current.get(position);

            tvTitle.setText(magasin.getNom());
            tvSubTitle.setText(magasin.getCodePostal() + " " + magasin.getVille());

            // A distance of 0 or Float.MAX_VALUE hides the label.
            if(magasin.getDistance() > 0 && magasin.getDistance() < Float.MAX_VALUE) {
                String txtString = "";
                if(magasin.getDistance() < 1000) {
                    // distance rounded to the nearest ten metres
                    long distance = Math.round(magasin.getDistance() / 10.0);
                    // Example: 437.6 m gives 43.76, rounded to 44, shown as "440 m". 996 m is
                    // shown as "1000 m".
                    txtString += String.format("%d m", distance * 10);
                }
                else {
                    // Kilometres with no decimals, rounded half up: 1499 m gives "1 km" and 1500 m
                    // gives "2 km".
                    txtString += String.format("%.0f km", (double)magasin.getDistance() * 0.001);
                }
                tvDist.setText(txtString);
                tvDist.setVisibility(View.VISIBLE);
            }
            else {
                tvDist.setVisibility(View.GONE);
            }

            ImageView favImage = convertView.findViewById(R.id.iv_magasins_list_fav);
            // The star shows only for the store whose id equals the application's favourite.
            // INVISIBLE keeps its space in the row.
            if(((Aldalio) getActivity().getApplication()).magasinPref != null && magasin.getId().equals(((Aldalio) getActivity().getApplication()).magasinPref.getId())) {
                favImage.setVisibility(View.VISIBLE);
            }
            else {
                favImage.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }
    }
    //******************************************//
}
