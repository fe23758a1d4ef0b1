/*
 * Shows one collapsible section per requested filter rule, each listing that rule's values as rows
 * that can be toggled, and returns the chosen values to the caller as extra URL parameters.
 * onCreate copies each rule's values from the application's shared filtres into an ordered map and
 * seeds an empty selection per rule. It then lays the selection from the intent or the saved state
 * over those, before setView builds the sections. A row tap toggles a value in selectedFiltres and
 * refreshes the row, the toolbar and the section counters. Effacer clears everything, and
 * Appliquer calls filter, which encodes the selection onto urlUsed and finishes with a result.
 */
package fr.aldalio.app.controller.catalogue;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.aldalio.app.BasicAppCompatActivity;
import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.view.ExpanableLayoutListener;
import fr.aldalio.app.view.ExpandableLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Filter picker with one expandable section per rule, listing that rule's values. Applying returns
 * the chosen values appended to urlUsed. Section i in support is paired with position i of the
 * keys of filtres by onClick and updateFilterCatState, so sections must be added in that order with no gaps.
 */
public class CatalogueFiltreActivity extends BasicAppCompatActivity implements View.OnClickListener, ExpanableLayoutListener {

    /**
     * Count of selected values at launch, taken once the incoming selection has been merged in
     * onCreate.
     */
    int nbFiltersLaunch;
    /**
     * Left toolbar action (Effacer) clears the selection and is hidden while nothing is selected;
     * the right one reads Fermer or Appliquer as decided by updateABText.
     */
    private TextView tvAbLeft;
    private TextView tvAbRight;
    /**
     * Rule key to its selectable values, in the order of rules. Its key order matches the order in
     * which sections are added to support. A value list may be null, which gives a section with no
     * rows.
     */
    private HashMap<String,List<String>> filtres;
    /**
     * Rule key to the values currently chosen. Every key of filtres has a non-null list here. Keys
     * carried in from AppliedFilters that are not rules are kept too, and getNbFilters counts
     * them.
     */
    private HashMap<String,List<String>> selectedFiltres;
    /**
     * Holds the sections; child i pairs with key i of filtres.
     */
    private LinearLayout support;
    private ArrayList<String> rules;
    /**
     * Base query URL received from the caller; filter appends the selection to it.
     */
    private String urlUsed;

    @SuppressLint("NewApi") @Override protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_produit_catalogue_filtre);

        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);

        TextView tvTitle = (TextView)toolbar.findViewById(R.id.tv_ab_title);
        tvTitle.setText(getResources().getString(R.string.catalogue_filtre_titre));

        tvAbLeft = (TextView)toolbar.findViewById(R.id.tv_ab_left);
        tvAbRight = (TextView)toolbar.findViewById(R.id.tv_ab_right);

        tvAbLeft.setText("Effacer");
        tvAbRight.setText("Appliquer");

        tvAbLeft.setOnClickListener(this);
        tvAbRight.setOnClickListener(this);

        filtres = new LinkedHashMap<>();
        selectedFiltres = new HashMap<>();
        support = (LinearLayout)findViewById(R.id.ll_produit_catalogue_filtre_support);

        // getExtras is dereferenced directly, so the launching intent must carry extras; a missing
        // rules list yields no sections.
        rules = getIntent().getExtras().getStringArrayList("rules");
        urlUsed = getIntent().getExtras().getString("urlUsed");
        Log.d("filter : ", "" + getIntent().getExtras().getStringArrayList("rules"));

        if (rules != null) {

            //check all filtres according to the rules given
            for(String rule : rules){

                // Without the application's filter data no rule is registered, so the screen shows
                // no sections.
                if(((Aldalio) CatalogueFiltreActivity.this.getApplication()).filtres == null)
                    continue;

                Log.d("filtre", "size : " + (((Aldalio) CatalogueFiltreActivity.this.getApplication()).filtres.get(rule) == null ? 0 : ((Aldalio) CatalogueFiltreActivity.this.getApplication()).filtres.get(rule).size()) + " rule : " + rule);

                // Stores whatever the application holds for the rule, possibly null. A rule
                // repeated in rules keeps its first position and gets a fresh empty selection.
                filtres.put(rule, ((Aldalio) CatalogueFiltreActivity.this.getApplication()).filtres.get(rule));
                selectedFiltres.put(rule, new ArrayList<String>());

            }
        }

        // Incoming selection from the caller. After recreation the saved copy replaces it, so
        // toggles made before a configuration change are restored.
        HashMap<String,List<String>> appliedFilters = (HashMap<String,List<String>>)getIntent().getExtras().getSerializable("AppliedFilters");
        if(savedInstanceState != null && savedInstanceState.containsKey("AppliedFilters")) {
            appliedFilters = (HashMap<String,List<String>>)savedInstanceState.getSerializable("AppliedFilters");
        }

        if(appliedFilters != null) {
            // Each incoming list replaces the empty one seeded above, keyed by rule; keys outside
            // filtres are added as well.
            for(String key : appliedFilters.keySet()) {
                selectedFiltres.put(key, appliedFilters.get(key));
            }
        }

        nbFiltersLaunch = getNbFilters();
        // Called with opening=true and change=false, so the right action reads Fermer, and Effacer
        // shows only if the merged selection is non-empty.
        updateABText(true,false);

        //set filter view
        setView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        try {

            // Stored before super so the Bundle carries the selection; any exception is logged and
            // dropped.
            outState.putSerializable("AppliedFilters", selectedFiltres);

            super.onSaveInstanceState(outState);

        } catch (Exception e) {
            Log.d("Exception", "" + e);
        }

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.tv_ab_left :
                clearFilters();
                break;
            case R.id.tv_ab_right :
                filter();
                break;
            default :
                // Every other click comes from a value row. Four getParent steps climb from the
                // row to its ExpandableLayout, which holds only while the row and section layouts
                // keep that nesting.
                ExpandableLayout expandableLayout = (ExpandableLayout)view.getParent().getParent().getParent().getParent();
                int index = support.indexOfChild(expandableLayout);
                // The first child of the content area is the LinearLayout the rows were added to
                // in setView.
                LinearLayout llContent = (LinearLayout)expandableLayout.getContentRelativeLayout().getChildAt(0);

                int indexItem = llContent.indexOfChild(view);
                // The section index is mapped back to a key by its position in the keys of filtres,
                // and the row index to a value by its position in filtres.
                String elem = filtres.get(filtres.keySet().toArray()[index]).get(indexItem);
                List<String> list = selectedFiltres.get(filtres.keySet().toArray()[index]);
                // Tapping a chosen value removes it and restores the plain look; otherwise the
                // value is added and highlighted.
                if(list.contains(elem)){
                    setItemApparence(false, view);
                    list.remove(elem);
                }else{
                    setItemApparence(true, view);
                    list.add(elem);
                }

                updateABText(false, true);
                updateFilterCatState();
                break;
        }
    }


    @Override
    public void expandStarted(ExpandableLayout expandableLayout, long duration) {
        Animation rotationAnim = AnimationUtils.loadAnimation(CatalogueFiltreActivity.this, R.anim.catalogue_level1_expand);
        rotationAnim.setDuration(duration);
        ImageView imgArrow = (ImageView)expandableLayout.findViewById(R.id.iv_produit_catalogue_filtre_header_arrow);
        imgArrow.startAnimation(rotationAnim);
    }

    @Override
    public void expandEnded(ExpandableLayout expandableLayout) {
        ImageView imgArrow = (ImageView)expandableLayout.findViewById(R.id.iv_produit_catalogue_filtre_header_arrow);
        if(imgArrow.getAnimation()!=null){
            imgArrow.clearAnimation();
            imgArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_up_white));
        }
    }

    @Override
    public void collapseStarted(ExpandableLayout expandableLayout, long duration) {
        Animation rotationAnim = AnimationUtils.loadAnimation(CatalogueFiltreActivity.this, R.anim.catalogue_level1_collapse);
        rotationAnim.setDuration(duration);
        ImageView imgArrow = (ImageView)expandableLayout.findViewById(R.id.iv_produit_catalogue_filtre_header_arrow);
        imgArrow.startAnimation(rotationAnim);
    }

    @Override
    public void collapseEnded(ExpandableLayout expandableLayout) {
        ImageView imgArrow = (ImageView)expandableLayout.findViewById(R.id.iv_produit_catalogue_filtre_header_arrow);
        if(imgArrow.getAnimation()!=null){
            imgArrow.clearAnimation();
            imgArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down_white));
        }
    }

    /**
     * Sums the sizes of all selection lists: two values under one rule and one under another give
     * 3.
     */
    private int getNbFilters() {

        int nb = 0;

        for (String key : selectedFiltres.keySet()) {

            List<String> filterSelected = selectedFiltres.get(key);

            nb += filterSelected.size();
        }

        return nb;
    }

    /**
     * Effacer is hidden whenever the total is 0. The right action reads Appliquer whenever change
     * is true, and Fermer when change is false and opening is true.
     */
    private void updateABText (boolean opening, boolean change) {

        int nbFilters = getNbFilters();

        if (nbFilters == 0) {
            tvAbLeft.setVisibility(View.INVISIBLE);
            if (change) {
                tvAbRight.setText("Appliquer");
            } else {
                tvAbRight.setText("Fermer");
            }
        } else {
            tvAbLeft.setVisibility(View.VISIBLE);
            if (change) {
                tvAbRight.setText("Appliquer");
            } else {
                tvAbRight.setText((opening) ? "Fermer" : "Appliquer");
            }
        }
    }

    /**
     * Builds one section per key of filtres, in key order, so the child index in support equals
     * the key's position. A section is added even when its values are null, which keeps that
     * pairing intact.
     */
    private void setView() {

        LayoutInflater inflater = LayoutInflater.from(this);

        for(String k : filtres.keySet()){
            List<String> values = filtres.get(k);

            ExpandableLayout eachPart = (ExpandableLayout)inflater.inflate(R.layout.produit_catalogue_filtre_exp_layout, support, false);

            //set the key
            try {
                TextView tvItem = (TextView)eachPart.getHeaderRelativeLayout().findViewById(R.id.tv_produit_catalogue_filtre_header_titre);
                // If the header label can't be formatted from json_filtres, the exception is
                // printed and the section keeps the layout's default title.
                tvItem.setText(AldalioHelper.formatFilterKey(k, ((Aldalio) CatalogueFiltreActivity.this.getApplication()).json_filtres));
            }catch (JSONException e){
                e.printStackTrace();
            }

            eachPart.setExpanableListener(this);

            LinearLayout llFiltersSupport = (LinearLayout)eachPart.getContentRelativeLayout().findViewById(R.id.ll_produit_catalogue_filtre_content);

            if(values != null) {
                for(String v : values){
                    View view = inflater.inflate(R.layout.list_item_produit_catalogue_filtre, llFiltersSupport, false);

                    TextView tvItem = (TextView)view.findViewById(R.id.tv_produit_catalogue_filtre_item);
                    tvItem.setText(v);
                    view.setOnClickListener(this);

                    // Rows start highlighted when their value is already in the merged selection.
                    List<String> keyValues = selectedFiltres.get(k);

                    setItemApparence(keyValues.contains(v),view);
                    llFiltersSupport.addView(view);
                }
            }


            support.addView(eachPart);

        }
        // Fills each header's counter from the initial selection.
        updateFilterCatState();
    }


    /**
     * Sets background, icon and text colour together for the chosen or the plain look, so a row
     * can be switched either way repeatedly.
     */
    private void setItemApparence(boolean selected, View view){
        if(selected){
            view.setBackgroundColor(getResources().getColor(R.color.aldalio_grey));
            ImageView imgItemFiltre = (ImageView)view.findViewById(R.id.iv_produit_catalogue_filtre_item);
            imgItemFiltre.setImageDrawable(getResources().getDrawable(R.drawable.ic_prefs_item_sel));
            TextView tvItem = (TextView)view.findViewById(R.id.tv_produit_catalogue_filtre_item);
            tvItem.setTextColor(getResources().getColor(R.color.aldalio_light_blue));

        }else{
            view.setBackgroundColor(Color.WHITE);
            ImageView imgItemFiltre = (ImageView)view.findViewById(R.id.iv_produit_catalogue_filtre_item);
            imgItemFiltre.setImageDrawable(getResources().getDrawable(R.drawable.ic_prefs_item));
            TextView tvItem = (TextView)view.findViewById(R.id.tv_produit_catalogue_filtre_item);
            tvItem.setTextColor(getResources().getColor(R.color.aldalioDarkBlueText));
        }
    }

    /**
     * Collects the rules with at least one chosen value, in filtres order. result is keyed by
     * formatted name and keysFrService holds the raw key, so the same position ties both lists.
     */
    private void filter(){
        boolean found = false;
        // insertion order must match keysFrService, which is read by position below
        HashMap<String,List<String>> result = new LinkedHashMap<>();
        List<String> keysFrService = new ArrayList<>();
        for(String k : filtres.keySet()){
            List<String> keyValues = selectedFiltres.get(k);
            if(keyValues.size()>0){
                result.put(AldalioHelper.formatFilterKey(k), selectedFiltres.get(k));
                keysFrService.add(k);
                found = true;
            }
        }
        String url;
        if(found){
            // For each kept rule, appends '&', the target name and '=', then each mapped value
            // followed by a comma, and finally drops the last comma. With urlUsed 'u?x=1', a rule
            // mapped to 'c' and values mapped to 'a' and 'b', the result is 'u?x=1&c=a,b'.
            StringBuilder filtredUrl = new StringBuilder(urlUsed);
            int position = 0;
            for(String elem: result.keySet()){

                // If a name or value can't be mapped, the literal text null is written in its
                // place and the error is only logged.
                String key = "null";
                try {
                    key = AldalioHelper.getTargetCategorie(keysFrService.get(position), ((Aldalio) CatalogueFiltreActivity.this.getApplication()).json_filtres);
                }catch (Exception e){
                    Log.d("getTargetInfos ", "" + e);
                }

                filtredUrl.append("&").append(key).append("=");
                for(String value : result.get(elem)){

                    String fValue = "null";

                    try {
                        fValue = AldalioHelper.getTargetValue(keysFrService.get(position), value, ((Aldalio) CatalogueFiltreActivity.this.getApplication()).json_filtres);
                    }catch (Exception e){
                        Log.d("getTargetInfos ", "" + e);
                    }

                    filtredUrl.append(fValue).append(",");

                }
                filtredUrl = new StringBuilder(filtredUrl.substring(0, filtredUrl.length()-1));
                position++;
            }
            url = filtredUrl.toString();

            Log.d("URL FILTRES", url);

            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("filteredUrl", url);
            // Result code 42 carries the URL and the whole selection map, including keys outside
            // filtres.
            bundle.putSerializable("AppliedFilters", selectedFiltres);
            intent.putExtras(bundle);
            setResult(42, intent);
        }else{
            // -1 equals Activity.RESULT_OK, sent with no data when nothing is selected.
            setResult(-1, null);
        }

        // Leaves through the inherited back handling once the result is set.
        super.onBackPressed();
    }

    private void clearFilters() {

        // The new map holds only keys of filtres, so selections carried in for other keys are
        // dropped.
        selectedFiltres = new HashMap<>();

        for(String k : filtres.keySet()){
            selectedFiltres.put(k, new ArrayList<String>());
        }

        // Resets every row of every section to the plain look without rebuilding views.
        for(int i=0; i<support.getChildCount(); i++){
            if(support.getChildAt(i) instanceof ExpandableLayout){
                ExpandableLayout expandableLayout = (ExpandableLayout)support.getChildAt(i);
                LinearLayout llContent = (LinearLayout)expandableLayout.getContentRelativeLayout().getChildAt(0);

                for(int j=0; j<llContent.getChildCount(); j++){
                    View view = llContent.getChildAt(j);
                    setItemApparence(false, view);
                }
            }
        }
        updateFilterCatState();
        // Afterwards Effacer is hidden and the right action reads Appliquer.
        updateABText(false, true);
    }

    /**
     * Writes each header's counter: 1 gives '1 filtre', 3 gives '3 filtres', and 0 clears the
     * text.
     */
    private void updateFilterCatState(){

        for(int i = 0; i < support.getChildCount(); i++){
            if(support.getChildAt(i) instanceof ExpandableLayout){
                // Child index i maps to position i of the keys of filtres, the same pairing as onClick.
                List<String> list = selectedFiltres.get(filtres.keySet().toArray()[i]);
                ExpandableLayout expandableLayout = (ExpandableLayout)support.getChildAt(i);
                TextView textView = (TextView)expandableLayout.getHeaderRelativeLayout().findViewById(R.id.tv_produit_catalogue_filtre_header_state);
                int size = list.size();

                if(size ==1){
                    textView.setText(list.size() + " filtre");
                }else if(size > 1){
                    textView.setText(list.size() + " filtres");
                }else if(size == 0){
                    textView.setText("");
                }
            }
        }
    }
}
