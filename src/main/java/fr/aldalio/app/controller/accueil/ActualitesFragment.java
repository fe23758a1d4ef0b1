/*
 * Shows the home news screen: a swipeable top box of images, stacked horizontal rows of news
 * modules, and for connected users a card panel that slides up over a dimming mask. getActualites
 * fills the shared fields actusTop, titleTop and modules from one download, then setTop and
 * setModules build the views. The two adapters and their tap handlers read those same fields when
 * they run. onStart downloads until actusObtained is set and afterwards only rebuilds after a
 * layout pass; onResume downloads again once a day has passed since lastUpdate. After the data
 * arrives, either a one-time message dialog or a pair of timer tasks shows the card panel and
 * hides it five seconds later.
 */
package fr.aldalio.app.controller.accueil;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.CirclePageIndicator;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.AldalioDatas;
import fr.aldalio.app.R;
import fr.aldalio.app.controller.MainActivityKT;
import fr.aldalio.app.controller.compte.megacarte.MegacarteActivity;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.helper.AldalioHelperKT;
import fr.aldalio.app.helper.OpenLinkingHelper;
import fr.aldalio.app.helper.TraceHelper;
import fr.aldalio.app.helper.UrlHelper;
import fr.aldalio.app.model.account.Megacarte;
import fr.aldalio.app.model.account.MegacarteProperties;
import fr.aldalio.app.model.accueil.Actualite;
import fr.aldalio.app.model.jsonView.JSONAction;
import fr.aldalio.app.model.product.Module;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment des actualités.
 * ---
 * Pour mémoire :
 * - les actualités du haut sont lues sous "homeTop"
 * - les autres sont lues sous "module"
 */
public class ActualitesFragment extends Fragment implements View.OnClickListener {

    /**
     * Liste des actus à afficher dans la box supérieure
     */
    private List<Actualite> actusTop = new LinkedList<>();

    /**
     * Liste des modules à afficher
     */
    private List<Module> modules = new LinkedList<>();

    /**
     * Box supérieure
     */
    private ViewPager top;

    /**
     * Container des actualitées (sauf box supérieure)
     */
    private LinearLayout llActus;

    /**
     * Titre de la box top
     */
    private String titleTop;

    /**
     * Booléen indiquant si la vue Megacarte a déjà été affichée
     */
    private boolean showedMegacarte = false;

    /**
     * Masque affiché devant les vues au premier plan
     */
    private View mask;

    /**
     * Permet de connaître la dernière mise à jour de la liste des Actualités
     */
    private long lastUpdate;

    /**
     * Booléen indiqquant si les actualités ont déjà été télécharger
     */
    private boolean actusObtained = false;

    /**
     * Booléen indiquant si le Personal Message Dialog a été affiché
     */
    private boolean showedPMD = false;

    /**
     * Orientation seen at creation or at the last rebuild; onStart compares it with the current
     * one to decide whether the news views must be rebuilt.
     */
    private int currentOrientation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // Baseline for the orientation check in onStart; it changes only when that check rebuilds
        // the views.
        currentOrientation = getResources().getConfiguration().orientation;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // The layout is inflated without attaching it, because onCreateView must hand the root
        // back for the framework to attach.
        View v = inflater.inflate(R.layout.fragment_actualites, container, false);
        llActus = v.findViewById(R.id.ll_actus);
        mask = v.findViewById(R.id.v_accueil_mask);
        top = v.findViewById(R.id.vp_actualites);
        // The card frame gets this listener for every user; a view with a click listener is
        // clickable, so taps on the frame stop there, and its case in onClick does nothing.
        v.findViewById(R.id.fl_actualites_megacarte).setOnClickListener(this);

        // Card details are filled only for a connected user; guests keep the bare layout.
        if (((Aldalio)getActivity().getApplication()).userIsConnected()) {

            // A reduced account returns here, before the card image gets its click listener, so
            // for it the card image never opens MegacarteActivity from this screen.
            if(((Aldalio)getActivity().getApplication()).compteClientGet().isReduced() == true) {
                return v;
            }

            LinearLayout linearLayout = v.findViewById(R.id.ll_actualites_megacarte_infos);
            ViewGroup.LayoutParams llParams = linearLayout.getLayoutParams();
            // getLayoutParams returns the same params object as llParams, seen here with margins
            // so setLayoutParams can place the name block over the card image.
            ViewGroup.MarginLayoutParams llmParams = (ViewGroup.MarginLayoutParams) linearLayout.getLayoutParams();
            TextView tvPrenom = v.findViewById(R.id.tv_actualites_megacarte_prenom);
            TextView tvNom = v.findViewById(R.id.tv_actualites_megacarte_nom);

            // The card type from the client account selects the image, text color, alignment and
            // position ratios; when no properties are found, the image and names stay as laid out.
            MegacarteProperties properties = Megacarte.Companion.getMegacarteProperties(((Aldalio)getActivity().getApplication()).compteClientGet().getCarte());
            if (properties != null) {
                ((ImageView) v.findViewById(R.id.iv_actualites_megacarte)).setImageResource(properties.getHomeFileName());
                int color = properties.getTextColor();
                // Margins come from the card's ratios and the card dimensions; setLayoutParams
                // shows a worked example.
                setLayoutParams(llmParams, properties.getRatioX(), properties.getRatioY());
                linearLayout.setGravity(properties.getTextAlignment());
                // Setting the params again makes the layout apply the new margins.
                linearLayout.setLayoutParams(llmParams);
                linearLayout.setLayoutParams(llParams);
                // First and last names come from the client account and take the card's text
                // color.
                tvPrenom.setText(((Aldalio)getActivity().getApplication()).compteClientGet().getPrenom());
                tvNom.setText(((Aldalio)getActivity().getApplication()).compteClientGet().getNom());
                tvPrenom.setTextColor(color);
                tvNom.setTextColor(color);
            }
            // Opening the full card screen is wired for connected, non-reduced accounts, whether
            // or not properties were found.
            v.findViewById(R.id.iv_actualites_megacarte).setOnClickListener(this);
        }

        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // The pager's height is only known after the first layout pass, so it is set then from the
        // fl_actu_top box.
        top.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Removed on the first call so the resize runs once and does not repeat with the
                // layout it triggers.
                top.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                FrameLayout.LayoutParams llParams = ((FrameLayout.LayoutParams) top.getLayoutParams());
                // The pager takes the height of the box that holds it, and width -1, which is
                // MATCH_PARENT.
                llParams.height = v.findViewById(R.id.fl_actu_top).getHeight();
                llParams.width = -1;
                top.setLayoutParams(llParams);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // Until a download has finished, each start asks for the news; afterwards the data held in
        // the fields is reused.
        if(!actusObtained) {
            getActualites();
        } else {

            if (getView() != null) {

                // The rebuild waits for a layout pass so that setModules can measure the fragment
                // and the top box.
                getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        // The news view may be gone before this layout comes (another tab
                        // replaced the fragment): then there is nothing to rebuild.
                        if (getView() == null) {
                            return;
                        }

                        // Removed before rebuilding so the layouts caused by setModules and setTop
                        // do not call it again.
                        getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        // Rebuilds when the device was rotated since the last build, or when the
                        // rows container is empty, as in a freshly inflated view while the data
                        // stayed in the fields.
                        if (getResources().getConfiguration().orientation != currentOrientation || llActus.getChildCount() == 0 ) {
                            currentOrientation = getResources().getConfiguration().orientation;
                            // Modules go first; setTop then reattaches a pager adapter to the kept
                            // top list.
                            setModules();
                            setTop();
                        }
                    }
                });
            }

        }

    }

    @Override
    public void onResume() {
        super.onResume();

        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // When the base URL contains this marker, a long toast shows the matching string resource
        // on every resume.
        if(AldalioDatas.URL_BASE.contains("ursof")) {
            Toast.makeText(getActivity(), R.string.accueil_message_to_display_for_preprod, Toast.LENGTH_LONG).show();
        }

        // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms. lastUpdate starts at 0 and is set back
        // to 0 on failure, so the check passes then; right after onStart downloaded, the
        // difference is near 0 and no second request goes out.
        if (System.currentTimeMillis() - lastUpdate >= 24 * 60 * 60 * 1000) {
            getActualites();
        }
    }

    /**
     * Permet d'afficher la vue Megacarte sous forme d'onglet
     */
    private void showMegacarteView() {

        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // A timer task may reach here after the view is gone; nothing is animated then.
        if (getView() == null) {
            return;
        }

        final FrameLayout viewMegacarte = getView().findViewById(R.id.fl_actualites_megacarte);
        // The frame is pushed down by its own measured height, then slid back up by the same
        // amount over 500 ms, so it rises into view from below.
        viewMegacarte.setY(viewMegacarte.getY() + viewMegacarte.getMeasuredHeight());
        viewMegacarte.animate().yBy(-viewMegacarte.getMeasuredHeight()).setDuration(500).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Made visible only as the slide begins, so it is not seen before it starts
                // moving.
                viewMegacarte.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).start();

        // The mask fades in to half opacity over the same 500 ms, dimming the boxes behind the
        // card.
        mask.animate().alpha(0.5f).setDuration(500).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                mask.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).start();
        // A clickable mask takes the taps meant for the boxes below and closes the card instead.
        mask.setClickable(true);
        mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMegacarteView();
            }
        });

        // Set after the animations start; ShowMegacarteTask reads it to schedule the hide, and
        // getActualites reads it so later downloads do not schedule the card again.
        showedMegacarte = true;
    }

    /**
     * Permet de cacher l'affichage Megacarte animé
     * ainsi que le fond opaque devant les box d'accueil
     */
    private void hideMegacarteView() {

        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        if (getView() == null) {
            return;
        }

        // The mask stops catching taps at once, before its fade ends, so the boxes below respond
        // again right away.
        mask.setClickable(false);
        mask.setOnClickListener(null);

        final FrameLayout viewMegacarte = getView().findViewById(R.id.fl_actualites_megacarte);
        // Slides the frame down by its height over 500 ms and makes it invisible when the slide
        // ends.
        viewMegacarte.animate().yBy(viewMegacarte.getMeasuredHeight()).setDuration(500).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if(viewMegacarte != null) {
                    viewMegacarte.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).start();

        // The mask fades to fully transparent and is then set to GONE so it takes no space or
        // touches.
        mask.animate().alpha(0f).setDuration(500).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mask.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).start();
    }

    /**
     * Méthode permettant de télécharger les données des actualités
     */
    private void getActualites() {

        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // The stamp is taken before the request is sent. A failed request clears it, so the next
        // resume tries again.
        lastUpdate = System.currentTimeMillis();
        // Any exception thrown while starting the request is caught here so it does not leave this
        // method.
        try {
            UrlHelper.with(getActivity()).getActualites(new UrlHelper.UrlHelperListener() {
                @Override
                public void onSuccess(String responseData) {

                    try {
                        // The response is a JSON object with error, titleTop, homeTop, module and
                        // an optional message; a missing required key throws JSONException, which
                        // stops parsing where it occurs.
                        JSONObject jsonObject = new JSONObject(responseData);

                        // Nothing is replaced or shown unless AldalioHelper.isJsonValid accepts
                        // the error object.
                        if(AldalioHelper.isJsonValid(jsonObject.getJSONObject("error"))) {

                            // A new list replaces the field rather than clearing the old one; the
                            // pager adapter and its tap handlers read the field when they run, so
                            // they see the new list.
                            actusTop = new LinkedList<>();
                            titleTop = jsonObject.getString("titleTop");
                            JSONArray actuTopList = jsonObject.getJSONArray("homeTop");
                            Log.d("actu_bonusList : ",""+actuTopList);
                            for (int i = 0; i < actuTopList.length(); i++) {
                                JSONObject json = actuTopList.getJSONObject(i);
                                // Top entries need a positive height and width; an entry with
                                // width 0, or with no height key, is skipped.
                                if(json.has("height") && json.getInt("height") > 0 && json.has("width") && json.getInt("width") > 0) {
                                    final Actualite actu = new Actualite(json);
                                    actusTop.add(actu);
                                }
                            }
                            // The top box is built before the modules are parsed, so a later parse
                            // error still leaves it filled.
                            setTop();

                            // Event OL
                            if (getContext() != null) {
                                OpenLinkingHelper.Companion.sendPromotionsPrinted(getContext(), actusTop);
                            }

                            // Parcours modules
                            modules = new LinkedList<>();
                            // Modules keep response order, and setModules lays them out top to
                            // bottom in that order.
                            JSONArray moduleList = jsonObject.getJSONArray("module");
                            for (int i = 0; i < moduleList.length(); i++) {
                                Module module = new Module(moduleList.getJSONObject(i));

                                modules.add(module);

                                // Event OL
                                if (getContext() != null) {
                                    OpenLinkingHelper.Companion.sendPrintedActualites(getContext(), module.content, module.title);
                                }
                            }
                            // setModules clears the rows container; the rows are added after the
                            // next layout of the top box.
                            setModules();

                            // isNull is true for an absent key as well as a null value, so either
                            // falls through to the card branch; a present message is shown at most
                            // once per fragment instance.
                            if (!jsonObject.isNull("message") && !showedPMD) {
                                final PersonalMessageDialog pmd = PersonalMessageDialog.getInstance(jsonObject.getJSONObject("message"));
                                Log.d("dialog", "getInstance");
                                pmd.setListener(new PersonalMessageDialog.PersonalMessageDialogListener() {
                                    @Override
                                    public void clickCancel() {
                                        pmd.dismiss();
                                        // Closing the message leads on to the card: it is
                                        // scheduled one second later only for a connected,
                                        // non-reduced user who has not yet seen it.
                                        if (!showedMegacarte && ((Aldalio) getActivity().getApplication()).userIsConnected()) {

                                            if(((Aldalio)getActivity().getApplication()).compteClientGet().isReduced() == true) {
                                                return;
                                            }

                                            Timer t = new Timer();
                                            // The Timer runs ShowMegacarteTask on its own
                                            // background thread after 1000 ms; the task switches
                                            // to the UI thread itself.
                                            t.schedule(new ShowMegacarteTask(), 1000);
                                        }
                                    }

                                    // The action close only dismisses; any other action goes to
                                    // the host activity, which is cast to MainActivityKT.
                                    @Override
                                    public void clickAction(String linkAction, String data) {

                                        // Gère les liens contextuels spécifiques de l'application
                                        if (!linkAction.equals("close")) {
                                            ((MainActivityKT) getActivity()).handleUrlSchemeActions(linkAction, data);
                                        }

                                        // The dialog is dismissed after every action, close
                                        // included.
                                        pmd.dismiss();
                                    }
                                });

                                try
                                {
                                    // getFragmentManager can be null when the fragment is no
                                    // longer attached, and then the dialog is skipped; any
                                    // exception from show is logged instead of thrown.
                                    FragmentManager fm = getFragmentManager();
                                    if (fm != null) {
                                        pmd.show(fm, "");
                                        Log.d("dialog", "show");
                                    }
                                }
                                catch (Exception getFragmentManagerE){
                                    Log.d("Exception : ", ""+getFragmentManagerE);
                                }

                                // Set even when the dialog could not be shown, so later daily
                                // downloads do not offer the message again.
                                showedPMD = true;
                            } else {

                                // The response may arrive after the fragment left its activity;
                                // the card branch below needs the activity to read the account.
                                if (getActivity() == null) {
                                    return;
                                }

                                if (!showedMegacarte && ((Aldalio) getActivity().getApplication()).userIsConnected()) {

                                    if(((Aldalio)getActivity().getApplication()).compteClientGet().isReduced() == true) {
                                        return;
                                    }

                                    // Same one-second delay as after closing the message dialog.
                                    Timer t = new Timer();
                                    t.schedule(new ShowMegacarteTask(), 1000);
                                }
                            }

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    // Clearing the stamp makes the next onResume see more than a day elapsed and
                    // download again.
                    lastUpdate = 0;
                }

                @Override
                public void onFinish() {

                    // Once set, onStart stops downloading and only rebuilds views from the stored
                    // lists.
                    actusObtained = true;
                }
            });
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Positionne les informations de la Megacarte sur l'image
     * selon les ratios de la carte
     *
     * @param parameters layout parameters du LinearLayout contenant les informations de la Megacarte
     * @param ratioX     ratio en x
     * @param ratioY     ratio en y
     */
    private void setLayoutParams(ViewGroup.MarginLayoutParams parameters, float ratioX, float ratioY) {

        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        float actualitesMegacarteHeight = getActivity().getResources().getDimension(R.dimen.actualites_megacarte_height);
        float actualitesMegacarteWidth = getActivity().getResources().getDimension(R.dimen.actualites_megacarte_width);
        // The left margin is ratioX times the card width and the top margin is ratioY times the
        // card height plus 20 dp. With ratioX 0.1, a 300 px width, ratioY 0.5, a 200 px height and
        // density 2, the margins are 30 px and 100 + 40 = 140 px; right and bottom stay 0.
        parameters.setMargins((int) (ratioX * actualitesMegacarteWidth), (int) (ratioY * actualitesMegacarteHeight + 20 * metrics.density), 0, 0);
    }

    /**
     * Permet d'afficher les actualités du haut (box du haut)
     */
    private void setTop() {

        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // setTop can run from the network callback after the view is destroyed; it then only logs.
        if (getView() == null) {
            Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName() + "getView is null");
            return;
        }

        // With no top entries the pager keeps whatever adapter it already had, possibly none.
        if (actusTop.size() > 0) {
            top.setAdapter(new ActualitesPageAdapter());
            CirclePageIndicator circlePageIndicator = getView().findViewById(R.id.cpi_accueil_top);
            // The circle indicator follows the pager's pages and is bound after the adapter is
            // set.
            circlePageIndicator.setViewPager(top);
        }
    }

    /**
     * Permet d'afficher tous les modules d'actus (autres que ceux du haut)
     */
    private void setModules() {

        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        if (getView() == null) {
            Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName() + "getView is null");
            return;
        }
        // Old rows are removed at once, while new ones are added only after the next layout of the
        // top box.
        llActus.removeAllViews();

        final View vTop = getView().findViewById(R.id.fl_actu_top);
        // Row height depends on the measured heights of the fragment and of the top box, which
        // hold their values only after layout.
        vTop.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

                try{
                    // Before Jelly Bean only the older removal method exists; the listener is
                    // removed on its first call so the rows are added once.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        vTop.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        vTop.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    // Half the space left under the top box, minus 8 times the density truncated
                    // to an integer. With a 1600 px view, a 600 px top box and density 2: (1600 -
                    // 600) / 2 - 16 = 484 px.
                    int height = (getView().getHeight() - vTop.getHeight()) / 2 - (int) getActivity().getResources().getDisplayMetrics().density * 8;
                    // Below 250 px the height becomes 250 dp; at density 2 that is 500 px.
                    if (height < 250) {
                        height = (int) (250 * getActivity().getResources().getDisplayMetrics().density);
                    }
                    // Each module becomes one row of the same height, added in list order.
                    for (Module module : modules) {
                        ActualitesFragment.this.setModule(height, module);
                    }
                }
                catch (Exception e)
                {
                    // Any exception while measuring or building rows is logged, leaving the rows
                    // added so far in place.
                    Log.d("Exception : ", ""+e);
                }

            }
        });
    }

    /**
     * Ajout d'un seul module d'actus ainsi que la liste d'actus
     *
     * @param height  hauteur maximale de la vue module
     * @param module  Module à créer dans la vue
     */
    private void setModule(final int height, final Module module) {

        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // Spacing is minus ten times the display density; at density 2 it is -20 px, handed to
        // HorizontalSpaceItemDecoration.
        int mEdgeLength = (int) (getActivity().getResources().getDisplayMetrics().density * -10);
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.item_actualite, llActus, false);
        // Each row spans the container width (-1 is MATCH_PARENT) and is exactly the height
        // computed in setModules.
        v.setLayoutParams(new LinearLayout.LayoutParams(-1, height));
        TextView tvTitle = v.findViewById(R.id.tv_actus_title);
        tvTitle.setText(module.title);
        RecyclerView rv = v.findViewById(R.id.rv_actus);
        // The adapter gets the same height so it can scale each item's width to it.
        RecyclerView.Adapter adapter = new ModuleAdapter(module, height);
        rv.setAdapter(adapter);
        rv.addItemDecoration(new HorizontalSpaceItemDecoration(mEdgeLength));
        // Items scroll horizontally inside the row, in module order.
        rv.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        llActus.addView(v);
    }

    /**
     * Définit l'espacement à droite de chaque élément de la liste, sauf le dernier
     */
    public class HorizontalSpaceItemDecoration extends RecyclerView.ItemDecoration {

        /**
         * Espacement horizontal entre deux éléments de la liste d'actus
         */
        private final int horizontalSpace;

        /**
         * Any value is accepted; the one passed from setModule is negative.
         */
        HorizontalSpaceItemDecoration(int horizontalSpace) {
            this.horizontalSpace = horizontalSpace;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Every item except the last gets the right offset; a negative offset draws the next
            // item over the previous one, and nothing is added after the final item.
            if (parent.getChildAdapterPosition(view) != parent.getAdapter().getItemCount() - 1) {
                outRect.right = horizontalSpace;
            }
        }
    }

    /**
     * Pages of the top box, one per entry in actusTop, read from the field each time the pager
     * asks.
     */
    private class ActualitesPageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return actusTop.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as its key, so the test is equality
            // with that view.
            return view.equals(o);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.view_actualites_detail, container, false);
            // The detail layout's root is an ImageView; the cast depends on that.
            ImageView iv = (ImageView) v;

            // A position past the list end leaves the image empty instead of failing.
            if (position < actusTop.size()) {
                AldalioHelperKT.Companion.loadImageIntoImageView(iv, actusTop.get(position).getImgUrl());
            }

            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The entry is looked up by position when tapped, not when the page was built,
                    // and titleTop is passed as the module title.
                    Actualite actualite = actusTop.get(position);
                    handleClick(actualite, titleTop);

                    // Event OL
                    OpenLinkingHelper.Companion.sendPromotionSelected(getContext(), actualite);
                }
            });

            // The pager needs the page added to its container before the page object is returned.
            container.addView(v);

            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem returned as the key.
            container.removeView((View) object);
        }
    }

    /**
     * Binds a module's news to images of fixed row height whose width keeps each image's aspect
     * ratio.
     */
    private class ModuleAdapter extends RecyclerView.Adapter<ModuleAdapter.ModuleHolder> {
        private int height;
        private Module module;

        ModuleAdapter(Module module, int height) {
            this.module = module;
            this.height = height;
        }

        @Override
        public ModuleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_actus_module, parent, false);
            return new ModuleHolder(v);
        }

        @Override
        public void onBindViewHolder(ModuleHolder holder, final int position) {

            Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

            final Actualite actu = module.content.get(position);
            int width = RecyclerView.LayoutParams.WRAP_CONTENT;
            if (height > 0 && actu.getHeight() > 0) {
                // Width is row height divided by item height times item width; for a 484 px row
                // and an item 300 high and 600 wide, 484 / 300 × 600 = 968 px. If either height is
                // 0, the item wraps its content.
                width = (int) ((double) height / actu.getHeight() * actu.getWidth());
            }
            // Height -1 (MATCH_PARENT) fills the row.
            holder.v.setLayoutParams(new RecyclerView.LayoutParams(width, -1));
            AldalioHelperKT.Companion.loadImageIntoImageView(holder.iv, actu.getImgUrl());
            holder.v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The module title goes to handleClick along with the tapped item.
                    handleClick(actu, module.title);

                    // Event OL
                    OpenLinkingHelper.Companion.sendSelectedActualite(getContext(), actu, position, module.title);
                }
            });
            // Recycled holders keep old state, so the bonus badge is set visible or gone on every
            // bind.
            holder.ivBonus.setVisibility(actu.isBonus() ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onViewDetachedFromWindow(ModuleHolder holder) {
            super.onViewDetachedFromWindow(holder);
            // Clears any animation left on the item when it scrolls off, so a recycled holder does
            // not carry it over.
            holder.clearAnimation();
        }

        private void setAnimation(View v) {
            try {
                v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.actus_module));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return module.content.size();
        }

        /**
         * Holds the item root and its two image views, found once per holder rather than on every
         * bind.
         */
        class ModuleHolder extends RecyclerView.ViewHolder {
            View v;
            ImageView iv, ivBonus;

            ModuleHolder(View v) {
                super(v);
                this.v = v;
                this.iv = v.findViewById(R.id.iv_actus_module);
                this.ivBonus = v.findViewById(R.id.iv_actus_module_bonus);
            }

            void clearAnimation() {
                v.clearAnimation();
            }
        }
    }

    /**
     * Runs on the Timer thread, so the view work is posted to the activity's UI thread.
     */
    private class ShowMegacarteTask extends TimerTask {

        @Override
        public void run() {
            // Skips the card when the fragment has no view by then.
            if (getView() != null) {
                getActivity().runOnUiThread(new Runnable() {

                    public void run() {

                        showMegacarteView();
                        // showMegacarteView sets showedMegacarte unless it returned early for lack
                        // of a view; only then is the hide scheduled 5000 ms later.
                        if (showedMegacarte) {
                            Timer t = new Timer();
                            t.schedule(new HideMegacarteTask(), 5000);
                        }
                    }
                });
            }
        }
    }

    private class HideMegacarteTask extends TimerTask {

        @Override
        public void run() {

            // The view is checked on the Timer thread and again on the UI thread, since it can be
            // destroyed between the two.
            if (getView() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (getView() != null) {
                            hideMegacarteView();
                        }
                    }
                });

            }
        }
    }

    private void handleClick(Actualite actu, String moduleTitle) {

        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // Taps on items without an action do nothing.
        if(actu == null){
            return;
        }

        if(actu.getAction() == null){
            return;
        }

        // An action fires only when online and when the host is an AppCompatActivity; offline, a
        // connection error is shown instead.
        if (AldalioHelper.isOnline(this.getActivity())) {
            JSONAction jsonAction = actu.getAction();
            FragmentActivity activity = getActivity();
            if (activity instanceof AppCompatActivity) {
                jsonAction.fireAction((AppCompatActivity) activity);
            }
        } else {
            AldalioHelper.showConnectionError(getActivity());
        }
    }

    @Override
    public void onClick(View v) {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // Only the card image opens MegacarteActivity, and its listener is set in onCreateView for
        // connected, non-reduced users.
        switch (v.getId()) {
            case R.id.fl_actualites_megacarte:

                break;

            case R.id.iv_actualites_megacarte:
                Intent mIntent = new Intent(getActivity(), MegacarteActivity.class);
                startActivity(mIntent);
                break;

            default:
                break;
        }
    }

    /**
     * Creates the fragment with no arguments; all of its content comes from the download.
     */
    public static ActualitesFragment newInstance() {
        return new ActualitesFragment();
    }

}
