/*
 * Builds the catalogue as a tree of up to three levels from the application's choice list:
 * top-level collapsible sections, nested collapsible subsections, and plain rows. Every header and
 * row is recorded in links against its choice. Only leaves get this fragment as click listener:
 * headers without sub-choices and all third-level rows. A click turns the choice's target into
 * query parameters, stores them through OpenLinkingHelper and starts CatalogueSearchResultActivity
 * with the built URL. The expand and collapse callbacks animate the arrows, and opening a
 * top-level section closes the other open ones.
 */
package fr.aldalio.app.controller.catalogue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.AldalioDatas;
import fr.aldalio.app.R;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.helper.OpenLinkingHelper;
import fr.aldalio.app.model.product.ChoixCatalogue;
import fr.aldalio.app.view.ExpanableLayoutListener;
import fr.aldalio.app.view.ExpandableLayout;

import java.util.HashMap;
import java.util.List;

public class CatalogueFragment extends Fragment implements View.OnClickListener, ExpanableLayoutListener {

    /**
     * Maps each registered view, a header layout or a level-3 row, to its choice; lookups go by
     * the view instance passed to onClick.
     */
    private HashMap<View, ChoixCatalogue> links;
    /**
     * Tree read from the application in onCreate; null leaves the screen empty.
     */
    private List<ChoixCatalogue> choices;
    private LinearLayout llLevel1;
    /**
     * isClosing blocks further clicks after one launch until onStop; alreadyShown limits the
     * automatic first expand to once per fragment instance.
     */
    private boolean isClosing, alreadyShown;


    public static CatalogueFragment newInstance() {

        return new CatalogueFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        choices  = ((Aldalio)getActivity().getApplication()).choicesGet();
        isClosing = false;
        alreadyShown = false;
        links = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_catalogue, container, false);
        llLevel1 = (LinearLayout)view.findViewById(R.id.ll_catalogue_level1);

        setLevel1(inflater);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Opens the first top-level section on the first start only, and only if it is still
        // collapsed; an empty tree makes getChildAt(0) return null, which is checked.
        if(!alreadyShown){
            ExpandableLayout expandableLayout = (ExpandableLayout)llLevel1.getChildAt(0);
            if(expandableLayout != null && expandableLayout.getContentRelativeLayout().getVisibility() == View.GONE){
                expandableLayout.expand(expandableLayout.getContentRelativeLayout());
            }
            alreadyShown = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Re-enables clicks once the fragment stops, for example when the search screen covers it.
        isClosing = false;
    }

    private void setLevel1(LayoutInflater inflater){

        if(choices==null)
            return;

        // Each choice becomes a section. One with sub-choices fills its content with level-2
        // entries, and one without makes its header a direct link.
        for(ChoixCatalogue choixCatalogue : choices){
            ExpandableLayout eachPart = (ExpandableLayout)inflater.inflate(R.layout.catalogue_explayout_level1, llLevel1, false);

            TextView tvItem = (TextView)eachPart.getHeaderRelativeLayout().findViewById(R.id.tv_catalogue_level1);
            tvItem.setText(choixCatalogue.getChoix());
            links.put(eachPart.getHeaderRelativeLayout(), choixCatalogue);

            eachPart.setExpanableListener(this);

            if(choixCatalogue.getSubChoices()!=null){
                LinearLayout llSupport = (LinearLayout)eachPart.getContentRelativeLayout().findViewById(R.id.ll_catalogue_content_level1);
                for(ChoixCatalogue sub : choixCatalogue.getSubChoices()){
                    setLevel2(inflater, llSupport, sub);
                }

            }else{
                // Only a leaf header gets this listener, so onClick never receives a header whose
                // choice has sub-choices.
                eachPart.getHeaderRelativeLayout().setOnClickListener(this);
            }
            llLevel1.addView(eachPart);
        }
    }

    /**
     * Same scheme one level down: sub-choices become level-3 rows, otherwise the header itself is
     * the link.
     */
    private void setLevel2(LayoutInflater inflater, LinearLayout support, ChoixCatalogue choixCatalogue){
        ExpandableLayout eachPart = (ExpandableLayout)inflater.inflate(R.layout.catalogue_explayout_level2, support, false);

        TextView tvItem = (TextView)eachPart.getHeaderRelativeLayout().findViewById(R.id.tv_catalogue_level2);
        tvItem.setText(choixCatalogue.getChoix());
        eachPart.setExpanableListener(this);
        links.put(eachPart.getHeaderRelativeLayout(), choixCatalogue);

        if(choixCatalogue.getSubChoices()!=null){
            LinearLayout llSupport = (LinearLayout)eachPart.getContentRelativeLayout().findViewById(R.id.ll_catalogue_level2);
            for(ChoixCatalogue sub : choixCatalogue.getSubChoices()){
                setLevel3(inflater, llSupport, sub);
            }
        }else{
            eachPart.getHeaderRelativeLayout().setOnClickListener(this);
        }
        support.addView(eachPart);

    }

    private void setLevel3(LayoutInflater inflater, LinearLayout support, ChoixCatalogue choixCatalogue){
        RelativeLayout linearLayout = (RelativeLayout)inflater.inflate(R.layout.catalogue_item_level3, support, false);

        TextView tvLink = (TextView)linearLayout.findViewById(R.id.tv_catalogue_level3);
        tvLink.setText(choixCatalogue.getChoix());
        // Level-3 rows are always links, and their own sub-choices are not displayed.
        linearLayout.setOnClickListener(this);
        links.put(linearLayout, choixCatalogue);

        support.addView(linearLayout);
    }

    @Override
    public void onClick(View view) {
        // Only the first click is handled until onStop resets the flag, so a burst of taps opens a
        // single search screen.
        if(!isClosing){
            isClosing = true;
            ChoixCatalogue choixCatalogue = links.get(view);
            String magList = AldalioHelper.getMagListByLocation("recherche_mot_clef", AldalioHelper.getUserLocation(), getActivity().getApplication());
            HashMap<String,String> target = choixCatalogue.getTarget();
            StringBuilder params = new StringBuilder();

            // Joins the target entries as key=value&..., in HashMap iteration order; for example
            // {cat=12} gives 'cat=12&' before trimming.
            for(String key : target.keySet()){
                params.append(key).append("=").append(target.get(key)).append("&");
            }

            // Drops the trailing '&'.
            params.setLength(params.length()-1);

            OpenLinkingHelper.Companion.rubriqueSet(getContext(), params.toString());

            // The URL is getCatalogue plus '&' and the params, then '&maglist=' and the list when
            // one is found for the user's location. 'cat=12' with list 'm1' gives getCatalogue
            // followed by '&cat=12&maglist=m1'.
            StringBuilder url = new StringBuilder(AldalioDatas.getCatalogue);
            url.append("&").append(params);

            if(magList!=null)
                url.append("&maglist=").append(magList);

            Intent intent = new Intent(getActivity(), CatalogueSearchResultActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("choixCatalogue", choixCatalogue);
            bundle.putString("urlUsed", url.toString());
            bundle.putString("title", choixCatalogue.getChoix());
            intent.putExtras(bundle);
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void expandStarted(ExpandableLayout expandableLayout, long duration) {

        // The level is told apart by the id of the inflated layout. Opening a top-level section
        // rotates its arrow and collapses every other top-level section still visible, so one
        // stays open.
        if(expandableLayout.getId() == R.id.el_catalogue_level1){
            Animation rotationAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.catalogue_level1_expand);
            rotationAnim.setDuration(duration);
            ImageView imgArrow = (ImageView)expandableLayout.findViewById(R.id.iv_arrow_up_down_level1);
            imgArrow.startAnimation(rotationAnim);

            for (int i = 0; i<llLevel1.getChildCount(); i++){
                if(i!=llLevel1.indexOfChild(expandableLayout)){
                    //close expandable layout
                    ExpandableLayout expLayoutToClose = (ExpandableLayout)llLevel1.getChildAt(i);
                    if(expLayoutToClose.getContentRelativeLayout().getVisibility() == View.VISIBLE)
                        expLayoutToClose.collapse(expLayoutToClose.getContentRelativeLayout());
                }
            }

        }else if(expandableLayout.getId() == R.id.el_catalogue_level2){
            // Level-2 sections only rotate their own arrow; their siblings stay as they are.
            Animation rotationAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.catalogue_level2_expand);
            rotationAnim.setDuration(duration);
            ImageView imgArrow = (ImageView)expandableLayout.findViewById(R.id.iv_arrow_right_down_level2);
            imgArrow.startAnimation(rotationAnim);
        }
    }

    @Override
    public void expandEnded(ExpandableLayout expandableLayout) {

        // Once the animation ends, the drawable is swapped to match the rotated end state: up for
        // level 1, down for level 2.
        if(expandableLayout.getId() == R.id.el_catalogue_level1){
            ImageView imgArrow = (ImageView)expandableLayout.findViewById(R.id.iv_arrow_up_down_level1);
            if(imgArrow.getAnimation()!=null){
                imgArrow.clearAnimation();
                imgArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_up_white));
            }

        }else if(expandableLayout.getId() == R.id.el_catalogue_level2){
            ImageView imgArrow = (ImageView)expandableLayout.findViewById(R.id.iv_arrow_right_down_level2);
            if(imgArrow.getAnimation()!=null){
                imgArrow.clearAnimation();
                imgArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down_white));
            }
        }
    }

    @Override
    public void collapseStarted(ExpandableLayout expandableLayout, long duration) {
        // Mirrors expandStarted with the collapse rotations, without touching other sections.
        if(expandableLayout.getId() == R.id.el_catalogue_level1){
            Animation rotationAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.catalogue_level1_collapse);
            rotationAnim.setDuration(duration);
            ImageView imgArrow = (ImageView)expandableLayout.findViewById(R.id.iv_arrow_up_down_level1);
            imgArrow.startAnimation(rotationAnim);
        }else if(expandableLayout.getId() == R.id.el_catalogue_level2){
            Animation rotationAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.catalogue_level2_collapse);
            rotationAnim.setDuration(duration);
            ImageView imgArrow = (ImageView)expandableLayout.findViewById(R.id.iv_arrow_right_down_level2);
            imgArrow.startAnimation(rotationAnim);
        }
    }

    @Override
    public void collapseEnded(ExpandableLayout expandableLayout) {
        // Collapsed end states: down arrow for level 1, right arrow for level 2.
        if(expandableLayout.getId() == R.id.el_catalogue_level1){
            ImageView imgArrow = (ImageView)expandableLayout.findViewById(R.id.iv_arrow_up_down_level1);
            if(imgArrow.getAnimation()!=null){
                imgArrow.clearAnimation();
                imgArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down_white));
            }
        }else if(expandableLayout.getId() == R.id.el_catalogue_level2){
            ImageView imgArrow = (ImageView)expandableLayout.findViewById(R.id.iv_arrow_right_down_level2);
            if(imgArrow.getAnimation()!=null){
                imgArrow.clearAnimation();
                imgArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_right_arrow_white));
            }
        }
    }
}
