/*
 * Shows a searchable list of stores with each store's stock status for a product, inside the
 * ProduitStocks activity. onCreateView picks the base list: every store in the application's list,
 * or, when the activity's configTitle is "produit_panier_select_shop", a basket list of stores
 * reported in stock plus farther stores. A single adapter displays either the base list or a
 * query-filtered copy; onResume and the text watcher swap that copy in as the search text changes.
 * Tapping a row either requests that store's stock or opens its dialog, depending on whether a
 * status is already shown.
 */
package fr.aldalio.app.controller.catalogue;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.AldalioDatas;
import fr.aldalio.app.R;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.model.Magasin;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ProduitStocksListFragment extends Fragment implements AdapterView.OnItemClickListener, TextWatcher {

    private ListView list;
    private EditText edtSearch;

    /**
     * Same list object as the application's magasins field, so changes made elsewhere show here
     * after notifyDataSetChanged.
     */
    private List<Magasin> magasins;
    /**
     * Basket-mode base list; filled only in onCreateView when configTitle selects basket mode.
     */
    private List<Magasin> panierMagasins = new LinkedList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        magasins = ((Aldalio)getActivity().getApplication()).magasins;

        View view = inflater.inflate(R.layout.fragment_magasins_list, container, false);

        list = (ListView)view.findViewById(R.id.lv_magasins_list);

        // The mode is read from the activity on every use, so onCreateView, onResume and
        // onTextChanged must agree on the same configTitle value.
        if(((ProduitStocks)getActivity()).configTitle.equals("produit_panier_select_shop"))
        {
            for(Magasin magasin : magasins)
            {
                // A null result means no stock answer has arrived yet for this store, so it is
                // left out of the basket list.
                String str = ProduitStocks.getStockForMagasin(magasin.getId());
                if(str != null)
                {
                    if(str.equals("yes"))
                    {
                        panierMagasins.add(magasin);
                    }
                }
            }

            // Append stores farther away than the last store already in the list
            for(Magasin magasin : magasins)
            {
                // Stores with distance zero or below are never appended. The comparison is against
                // the list's current last element, which moves after each add: with a last
                // distance of 500 and stores at 800, 600, 1200 in that order, 800 is added, 600 is
                // skipped (not above 800), then 1200 is added. Nothing is appended when no store
                // was found in stock.
                if(magasin.getDistance() > 0)
                {
                    if(panierMagasins.size() > 0)
                    {
                        if(magasin.getDistance() > panierMagasins.get(panierMagasins.size() - 1).getDistance())
                        {
                            panierMagasins.add(magasin);
                        }
                    }
                }
            }

            list.setAdapter(new MagasinsListAdapter(panierMagasins));
        }
        else
        {
            list.setAdapter(new MagasinsListAdapter(magasins));
        }


        list.setOnItemClickListener(this);

        edtSearch = (EditText)view.findViewById(R.id.edt_magasins_list_search);
        edtSearch.addTextChangedListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplies the current search text to the adapter, so a query typed before the fragment
        // was paused still filters the list on return.
        if(((ProduitStocks)getActivity()).configTitle.equals("produit_panier_select_shop"))
        {
            if(edtSearch.getText().toString().length() == 0)
            {
                ((MagasinsListAdapter)list.getAdapter()).setCurrentList(panierMagasins);
            }
            else
            {
                ((MagasinsListAdapter)list.getAdapter()).setCurrentList(AldalioHelper.getMagasinByQuery(panierMagasins, edtSearch.getText().toString()));
            }
        }
        else
        {
            if(edtSearch.getText().toString().length() == 0)
            {
                ((MagasinsListAdapter)list.getAdapter()).setCurrentList(magasins);
            }
            else
            {
                ((MagasinsListAdapter)list.getAdapter()).setCurrentList(AldalioHelper.getMagasinByQuery(magasins, edtSearch.getText().toString()));
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // An empty query restores the full base list; any other text shows the result of
        // AldalioHelper.getMagasinByQuery on that base list.
        if(((ProduitStocks)getActivity()).configTitle.equals("produit_panier_select_shop"))
        {
            if(s.toString().length() == 0)
            {
                ((MagasinsListAdapter)list.getAdapter()).setCurrentList(panierMagasins);
            }
            else
            {
                ((MagasinsListAdapter)list.getAdapter()).setCurrentList(AldalioHelper.getMagasinByQuery(panierMagasins, s.toString()));
            }
        }
        else
        {
            if(s.toString().length() == 0)
            {
                ((MagasinsListAdapter)list.getAdapter()).setCurrentList(magasins);
            }
            else
            {
                ((MagasinsListAdapter)list.getAdapter()).setCurrentList(AldalioHelper.getMagasinByQuery(magasins, s.toString()));
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {}

    /**
     * Lets the activity redraw rows, for example after new stock answers arrive, since each row
     * reads its status when it is drawn.
     */
    public void notifyDataSetChanged()
    {
        ((MagasinsListAdapter)list.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The stock label is GONE only when getView found no stock answer for the store, so this
        // view state tells which action applies. Position indexes the adapter's current list,
        // which is the filtered one when a query is active, so the tapped row and the chosen store
        // match.
        if(view.findViewById(R.id.tv_magasin_stocks).getVisibility() == View.GONE)
        {
            // A one-element list is passed with the "tap" tag so that only the tapped store is
            // looked up.
            List<Magasin> lst = new ArrayList<>();
            lst.add(((MagasinsListAdapter)list.getAdapter()).getCurrentList().get(position));

            ((ProduitStocks)getActivity()).getStocksForMagasins(lst, "tap");
        }
        else
        {
            ((ProduitStocks)getActivity()).showMagasinDialog(((MagasinsListAdapter)list.getAdapter()).getCurrentList().get(position));
        }
    }

    /**
     * Holds a replaceable list reference; all row counts and lookups go through current, which is
     * never copied.
     */
    private class MagasinsListAdapter extends BaseAdapter {

        List<Magasin> current;

        MagasinsListAdapter(List<Magasin> lst)
        {
            current = lst;
        }

        /**
         * Swapping the reference and then notifying makes the ListView re-query getCount and
         * getView for the new contents.
         */
        void setCurrentList(List<Magasin> magasins)
        {
            current = magasins;
            notifyDataSetChanged();
        }

        List<Magasin> getCurrentList() { return current; }

        @Override
        public int getCount() {
            return current.size();
        }

        @Override
        public Object getItem(int position) {
            return current.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final LayoutInflater inflater = LayoutInflater.from(getActivity());

            // Recycled rows are reused as they are, so every view below is set explicitly on each
            // call to clear what the previous store left in it.
            if(convertView == null)
            {
                convertView = inflater.inflate(R.layout.list_item_magasins_stocks, parent, false);
            }

            TextView nom = (TextView)convertView.findViewById(R.id.tv_magasin_nom);
            TextView distance = (TextView)convertView.findViewById(R.id.tv_magasin_distance);

            Magasin magasin = current.get(position);

            nom.setText(magasin.getNom());

            // Zero or negative and Float.MAX_VALUE distances hide the label. Below 1000 the value
            // is shown in metres, otherwise in kilometres rounded to whole units: 750 gives "750
            // m" and 2345 gives "2 km". String.format uses the default locale.
            if(magasin.getDistance() > 0 && magasin.getDistance() < Float.MAX_VALUE)
            {
                String dist = "";
                if(magasin.getDistance() < 1000)
                {
                    dist += String.format("%.0f m", magasin.getDistance());
                }
                else
                {
                    dist += String.format("%.0f km", magasin.getDistance() * 0.001);
                }

                distance.setText(dist);
                distance.setVisibility(View.VISIBLE);
            }
            else
            {
                distance.setVisibility(View.GONE);
            }

            ImageView iv = (ImageView)convertView.findViewById(R.id.iv_magasins_list_fav);
            // The favourite icon is INVISIBLE rather than GONE, so it keeps its space and rows
            // stay aligned whether a preferred store exists or not.
            if(((Aldalio)getActivity().getApplication()).magasinPref != null)
            {
                if(magasin.getId().equals(((Aldalio)getActivity().getApplication()).magasinPref.getId()))
                {
                    iv.setVisibility(View.VISIBLE);
                }
                else
                {
                    iv.setVisibility(View.INVISIBLE);
                }
            }
            else
            {
                iv.setVisibility(View.INVISIBLE);
            }

            // A known status shows the coloured label and hides the search icon; with no answer
            // yet (null) the icon shows instead, which is also the state onItemClick checks.
            String stock = ProduitStocks.getStockForMagasin(magasin.getId());
            if(stock != null)
            {
                convertView.findViewById(R.id.tv_magasin_stocks).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.iv_magasin_stocks_search).setVisibility(View.GONE);

                switch(stock)
                {
                    case "yes":
                        ((TextView)convertView.findViewById(R.id.tv_magasin_stocks)).setText("Disponible");
                        ((TextView)convertView.findViewById(R.id.tv_magasin_stocks)).setTextColor(AldalioDatas.stocksGreen);
                        break;
                    case "limited":
                        ((TextView)convertView.findViewById(R.id.tv_magasin_stocks)).setText("Disponibilité limitée");
                        ((TextView)convertView.findViewById(R.id.tv_magasin_stocks)).setTextColor(AldalioDatas.stocksOrange);
                        break;
                    case "no":
                        ((TextView)convertView.findViewById(R.id.tv_magasin_stocks)).setText("Non disponible");
                        ((TextView)convertView.findViewById(R.id.tv_magasin_stocks)).setTextColor(AldalioDatas.stocksRed);
                        break;
                }
            }
            else
            {
                convertView.findViewById(R.id.tv_magasin_stocks).setVisibility(View.GONE);
                convertView.findViewById(R.id.iv_magasin_stocks_search).setVisibility(View.VISIBLE);
            }

            // Every store that has been drawn is added to the activity's shared static list, and
            // the contains check prevents repeats when a row is redrawn or scrolled back into
            // view.
            if(!ProduitStocks.magasinsWithStock.contains(magasin))
            {
                ProduitStocks.magasinsWithStock.add(magasin);
            }

            return convertView;
        }
    }
}
