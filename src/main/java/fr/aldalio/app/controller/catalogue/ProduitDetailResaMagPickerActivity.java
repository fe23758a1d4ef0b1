/*
 * Lets the user pick one store from the app-wide store list, with a live text filter, and returns
 * the choice to the caller. onCreate copies the application's stores into a local list, shows them
 * through the inner adapter and preselects any store passed in the "ResaMag" extra. Typing
 * replaces the adapter's current list with a filtered one. A row tap records the store and redraws
 * the rows so the highlight moves. The submit button sends the selection back with result code 12
 * under the same "ResaMag" key. The adapter reads the selected store when it styles each row, so
 * the two share that field.
 */
package fr.aldalio.app.controller.catalogue;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.model.Magasin;

import java.util.ArrayList;
import java.util.List;

public class ProduitDetailResaMagPickerActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity implements TextWatcher, AdapterView.OnItemClickListener, View.OnClickListener {

    private ListView lvMagasins;

    private List<Magasin> magasins;

    private Magasin magasinSelected;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prod_detail_resa_mag);

        setTitle(R.string.prod_detail_resa_mag_title);
        onCreateBackButton();

        this.magasins = new ArrayList<>();
        // Copied into a new list so that filtering never changes the application's list.
        this.magasins.addAll(((Aldalio) getApplication()).magasins);

        EditText edtSearch = (EditText) findViewById(R.id.edt_prefs_magasins_list_search);

        this.lvMagasins = (ListView) findViewById(R.id.lv_prefs_magasins_list);
        this.lvMagasins.setAdapter(new MagasinsListAdapter(this.magasins));
        this.lvMagasins.setOnItemClickListener(this);

        edtSearch.addTextChangedListener(this);

        findViewById(R.id.fl_prod_detail_resa_mag_submit).setOnClickListener(this);

        if (getIntent().hasExtra("ResaMag")){
            // The caller's earlier choice is preselected, so it shows highlighted when the picker
            // reopens.
            magasinSelected = (Magasin) getIntent().getSerializableExtra("ResaMag");
        }

        // Focus is cleared and the keyboard is hidden so the store list is visible on entry.
        edtSearch.clearFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_prod_detail_resa_mag_submit:
                Intent i = new Intent();
                // magasinSelected is still null if nothing was tapped and no extra was passed, and
                // it is returned as is.
                i.putExtra("ResaMag", this.magasinSelected);
                // The caller gets code 12 in onActivityResult, not RESULT_OK.
                setResult(12, i);
                super.onBackPressed();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position indexes the adapter's current list, which may be filtered, not magasins;
        // reading it from the adapter keeps taps correct while a search is active. The redraw
        // clears the old highlight.
        this.magasinSelected = ((MagasinsListAdapter) lvMagasins.getAdapter()).getCurrentList().get(position);
        ((MagasinsListAdapter) lvMagasins.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // An empty query restores the full copy. Otherwise the filter always starts from the full
        // copy, so each keystroke filters afresh instead of narrowing the previous result.
        if (charSequence.toString().length() == 0){
            ((MagasinsListAdapter) lvMagasins.getAdapter()).setCurrentList(this.magasins);
        } else {
            List<Magasin> newCurrent = AldalioHelper.getMagasinByQuery(this.magasins, charSequence.toString());
            ((MagasinsListAdapter) lvMagasins.getAdapter()).setCurrentList(newCurrent);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    private class MagasinsListAdapter extends BaseAdapter{

        /**
         * The list on screen, either magasins or a filtered result, replaced through
         * setCurrentList.
         */
        List<Magasin> current;

        public MagasinsListAdapter(List<Magasin> current) {
            this.current = current;
        }

        @Override
        public int getCount() {
            return this.current.size();
        }

        @Override
        public Object getItem(int i) {
            return this.current.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are unused; selection relies on position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            LayoutInflater inflater = LayoutInflater.from(ProduitDetailResaMagPickerActivity.this);

            // Rows are recycled, so the styling below sets background, icon and text colour on
            // every pass.
            if (convertView == null){
                view = inflater.inflate(R.layout.list_item_pref, parent, false);
            }

            Magasin m = this.current.get(position);

            TextView tvNom = (TextView) view.findViewById(R.id.tv_prefs_item);
            tvNom.setText(m.getNom());

            // Until a store is selected, rows keep the layout's default look. Once set, the
            // selection never goes back to null here, so every later row is styled.
            if (magasinSelected != null){
                // Compared by id, because a preselected store comes deserialized from the intent
                // and need not be the same object as the list entry.
                if (magasinSelected.getId().equals(m.getId())){
                    view.setBackgroundColor(getResources().getColor(R.color.aldalio_grey));
                    ((ImageView) view.findViewById(R.id.iv_prefs_item)).setImageDrawable(getResources().getDrawable(R.drawable.ic_prefs_item_sel));
                    ((TextView) view.findViewById(R.id.tv_prefs_item)).setTextColor(getResources().getColor(R.color.aldalio_light_blue));
                } else {
                    view.setBackgroundColor(Color.WHITE);
                    ((ImageView) view.findViewById(R.id.iv_prefs_item)).setImageDrawable(getResources().getDrawable(R.drawable.ic_prefs_item));
                    ((TextView) view.findViewById(R.id.tv_prefs_item)).setTextColor(getResources().getColor(R.color.aldalioDarkBlueText));
                }
            }

            return view;
        }

        public void setCurrentList(List<Magasin> newCurrent){
            // Keeps the reference it is given, without copying, and triggers a redraw.
            this.current = newCurrent;
            notifyDataSetChanged();
        }

        public List<Magasin> getCurrentList(){
            return this.current;
        }

    }
}
