/*
 * Shows the details of one shop passed in as a serialized extra: a collapsing header with an image
 * pager, opening hours, address, phone, a favourite toggle and optional 360° views. The app bar
 * height is set once after layout, from the screen width and the image's ratio. Scrolling the app
 * bar switches between the big title and the toolbar title and shows or hides the itinerary menu
 * action. Clicks open the dialer, a full-screen map or navigation, or make this shop the favourite
 * on the Aldalio application object and save it.
 */
package fr.aldalio.app.controller.magasins;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.aldalio.app.BasicAppCompatActivity;
import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.helper.PhoneNumberFormatter;
import fr.aldalio.app.model.Magasin;

import java.util.List;
import java.util.Locale;

public class MagasinDetailActivity extends BasicAppCompatActivity implements AppBarLayout.OnOffsetChangedListener, View.OnClickListener {

    /**
     * Extra key shared by startMagasinDetail and onCreate; both must use it for the shop to
     * arrive.
     */
    private static final String KEY = "magasin";

    private Magasin magasin;
    private Toolbar toolbar;
    private CollapsingToolbarLayout ctl;
    private ImageView ivFav;
    /**
     * Set by onOffsetChanged and read by onCreateOptionsMenu to decide whether the itinerary
     * action shows.
     */
    private boolean showAction;
    private TextView tvTitle;

    public static void startMagasinDetail(Magasin magasin, Context context){
        Log.d("START_MAGASIN", "start magasin");

        // onCreate reads the shop back with getSerializableExtra under KEY, so a launch without
        // this extra leaves magasin null and its first getNom call throws.
        Intent intent = new Intent(context, MagasinDetailActivity.class);
        intent.putExtra(KEY, magasin);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_magasin_detail);
        final Context context = getApplicationContext();

        // on récupére le magasin depuis l'intent
        magasin = (Magasin)getIntent().getSerializableExtra(KEY);

        // on crée l'action bar
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(magasin.getNom());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // le nom du magasin au dessus de la map
        tvTitle = (TextView)findViewById(R.id.tv_magasin_detail_title);
        tvTitle.setText(magasin.getNom());

        // on récupére la collapsing toolbar
        ctl = (CollapsingToolbarLayout)findViewById(R.id.toolbar_layout);

        // on récupére l'app bar
        final AppBarLayout abl = (AppBarLayout)findViewById(R.id.app_bar);
        abl.addOnOffsetChangedListener(this);

        // on dimmensionne l'app bar en rapport à la largeur de l'écran et au ratio de l'image
        abl.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the height is computed only on the first
                // layout pass; otherwise setting new layout params would trigger another layout
                // and run it again.
                abl.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // The header scales the image to full screen width: a 1080 px screen and a 540 ×
                // 300 image give coef 2.0 and a 600 px high app bar.
                double coef = AldalioHelper.getScreenWidth(MagasinDetailActivity.this)/magasin.getImageWidth();
                int layoutHeight = (int)(magasin.getImageHeight()*coef);

                CoordinatorLayout.LayoutParams rl = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.FILL_PARENT, layoutHeight);
                abl.setLayoutParams(rl);

            }
        });


        // zing corner visible ou pas
        String cornerZing = magasin.getCornerZing();
        LinearLayout cornerZingLayout = (LinearLayout)findViewById(R.id.iv_magasin_detail_cornerZing);
        // With a null value the layout keeps the visibility set in XML; only the exact text "true"
        // shows it, and any other value hides it.
        if (cornerZing != null) {
            try {
                if (cornerZing.equals("true")) {
                    cornerZingLayout.setVisibility(View.VISIBLE);
                }
                else {
                    cornerZingLayout.setVisibility(View.GONE);
                }
            }
            catch (Exception ex){
                cornerZingLayout.setVisibility(View.GONE);
            }
        }

        List<String> imagesTabURL = magasin.getImagesTabURLAsList();

        // on récupére le view pager
        ViewPager ivTop = (ViewPager)findViewById(R.id.iv_magasin_detail_top_ViewPager);

        // on crée et on associe l'adapter
        MagasinDetailImagesViewPagerAdapter mivpa = new MagasinDetailImagesViewPagerAdapter(context, imagesTabURL);
        ivTop.setAdapter(mivpa);

        // on récupére le layout pour dessiner les points
        TabLayout tabLayout = (TabLayout)findViewById(R.id.iv_magasin_detail_tab_layout);

        // on associe le tablayout au view pager
        tabLayout.setupWithViewPager(ivTop, true);

        // s'il n'y a qu'une image on efface les points
        if (imagesTabURL.size() < 2){
            tabLayout.setVisibility(View.GONE);
        }

        // le FAB et son listener
        FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itinerary();
            }
        });

        // on met à jour l'image de fav
        ivFav = (ImageView)findViewById(R.id.iv_magasin_detail_fav);
        setIvFavImage();

        // horaires
        TextView tvOuverture = (TextView)findViewById(R.id.tv_magasin_detail_ouverture);
        tvOuverture.setText(magasin.getHorairesOuverture());

        // adresse
        String adress = magasin.getAdresse1();
        // getAdresse2 and getOuverturesSpeciales must be non-null since length() is called on
        // them. A second line is added only when it is non-empty, so A, "", P and V give "A\nP V".
        if (magasin.getAdresse2().length() > 0){
            adress += "\n" + magasin.getAdresse2();
        }
        adress += "\n" + String.format("%s %s", magasin.getCodePostal(), magasin.getVille());
        TextView tvAdr = (TextView)findViewById(R.id.tv_magasin_detail_adr);
        tvAdr.setText(adress);

        // ouverture speciales
        TextView tvOuvertureSpeciales = (TextView)findViewById(R.id.tv_magasin_detail_ouverture_spec);
        if (magasin.getOuverturesSpeciales().length() > 0){
            tvOuvertureSpeciales.setVisibility(View.VISIBLE);
            tvOuvertureSpeciales.setText(magasin.getOuverturesSpeciales());
        }
        else{
            tvOuvertureSpeciales.setVisibility(View.GONE);
        }

        // téléphone
        TextView tvTel = (TextView)findViewById(R.id.tv_magasin_detail_appeler);
        // The number shown here goes through PhoneNumberFormatter, while call() dials the
        // AldalioHelper.formatTel form of the same value.
        String tel = PhoneNumberFormatter.formatPhoneNumber(magasin.getTel());
        tvTel.setText(tel);

        // coloration des icones
        ((ImageView)findViewById(R.id.iv_magasin_detail_tel)).setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        ivFav.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        ((ImageView)findViewById(R.id.iv_magasin_detail_map)).setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        ((ImageView)findViewById(R.id.iv_magasin_detail_horaire)).setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        ((ImageView)findViewById(R.id.iv_magasin_detail_adr)).setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        ((ImageView)findViewById(R.id.iv_magasin_detail_appeler)).setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);

        // on met à jour les listeners
        findViewById(R.id.ll_magasin_detail_appeler).setOnClickListener(this);
        findViewById(R.id.ll_magasin_detail_fav).setOnClickListener(this);
        findViewById(R.id.ll_magasin_detail_map).setOnClickListener(this);
        findViewById(R.id.ll_magasin_detail_adress_txt).setOnClickListener(this);
        findViewById(R.id.ll_magasin_detail_appeler_txt).setOnClickListener(this);

        // 360° entries are added only when the panorama screen reports itself available and the
        // shop lists at least one image.
        if (MagasinDetailPanoramaActivity.Companion.isAvailable()) {
            final List<String> tab360ImagesTabURL = magasin.get360ImagesTabURLAsList();
            /* si le magasin à des images à 360° */
            if (tab360ImagesTabURL != null && tab360ImagesTabURL.size() > 0) {
                final LinearLayout viewLayout = findViewById(R.id.ll_360);

                for (final String url360 : tab360ImagesTabURL) {
                    // One row is inflated per URL into ll_360, without attaching and then added
                    // explicitly; each click handler captures its own final url360, so it opens
                    // that image.
                    View tmpImg = getLayoutInflater().inflate(R.layout.view_magasin_detail_360, viewLayout, false);
                    viewLayout.addView(tmpImg);
                    tmpImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MagasinDetailPanoramaActivity.Companion.startActivity(MagasinDetailActivity.this, url360);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    // update l'image du fav
    private void setIvFavImage(){
        // s'il y a un magasin séléctionné on modifie l'image par du fav
        if (((Aldalio)getApplication()).magasinPref != null) {
            // Favourite state is decided by comparing ids, so a stored favourite that is a
            // different object with the same id still shows as the favourite.
            if (magasin.getId().equals(((Aldalio) getApplication()).magasinPref.getId())) {
                ivFav.setImageResource(R.drawable.ic_magasin_detail_fav);
            } else {
                ivFav.setImageResource(R.drawable.ic_magasin_detail_not_fav);
            }
        }
        else{
            ivFav.setImageResource(R.drawable.ic_magasin_detail_not_fav);
        }
    }

    // alimente et gère la toolbar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_magasin_detail, menu);
        // showAction is read only when the menu is built, so onOffsetChanged must invalidate the
        // menu for a change to appear.
        menu.findItem(R.id.magasin_detail_itineraire).setVisible(showAction);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both branches still fall through to super, whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // itinéraire
        else if (item.getItemId() == R.id.magasin_detail_itineraire){
            itinerary();
        }
        return super.onOptionsItemSelected(item);
    }

    private int mMaxScrollSize;

    // gère l'affichage du titre et de l'action selon le défilement de l'app bar
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
        // The scroll range is cached on the first call where it is non-zero; while it is zero the
        // method returns early, which also keeps the division below from dividing by zero.
        if (mMaxScrollSize == 0) {
            if(appBarLayout.getTotalScrollRange() == 0) return;
            mMaxScrollSize = appBarLayout.getTotalScrollRange();
        }

        // Percentage of collapse: with a range of 400, an offset of -300 gives 75, so the action
        // shows but the big title stays; an offset of -390 gives 97 and switches to the toolbar
        // title.
        int percentage = (Math.abs(i)) * 100 / mMaxScrollSize;

        if (percentage > 70){
            showAction = true;
        }
        else{
            showAction = false;
        }

        // mise à jour du menu pour l'action button
        invalidateOptionsMenu();

        //on affiche le titre de l'app bar en texte
        if (percentage > 95 ){
            // Above 95% the in-header TextView hides and the collapsing layout's title takes over;
            // below it the toolbar title is blanked so the name isn't shown twice.
            tvTitle.setVisibility(View.GONE);
            ctl.setTitleEnabled(true);
            toolbar.setTitle(magasin.getNom());
        }
        else{
            tvTitle.setVisibility(View.VISIBLE);
            ctl.setTitleEnabled(false);
            toolbar.setTitle("");
        }
    }


    // actions pour les liens
    @Override
    public void onClick(View view){
        // Icon rows and their text rows lead to the same action: both phone rows dial, and the map
        // and address rows open the full-screen map.
        switch(view.getId()){
            case R.id.ll_magasin_detail_appeler:
                call();
                break;
            case R.id.ll_magasin_detail_fav:
                handleFav();
                break;
            case R.id.ll_magasin_detail_map:
                showMapFS();
                break;
            case R.id.ll_magasin_detail_adress_txt:
                showMapFS();
                break;
            case R.id.ll_magasin_detail_appeler_txt:
                call();
                break;
            default:
                break;
        }
    }

    // gère le fav
    private void handleFav(){
        // si on a déjà update le préféré on ne fait rien
        if(((Aldalio) getApplication()).magasinPref != null && ((Aldalio) getApplication()).magasinPref.equals(magasin)){
            // Choosing the shop that is already the favourite changes nothing and saves nothing.
            return;
        }

        ((Aldalio) getApplication()).magasinPref = magasin;
        // on met à jour l'image du fav
        setIvFavImage();

        // on update le tri
        AldalioHelper.reorderMagasinsList(((Aldalio) getApplication()).magasinPref, ((Aldalio) getApplication()).magasins);

        // on met à jour le préféré et on sauvegarde
        ((Aldalio) getApplication()).magasinsPrefModified = true;

        // The favourite, the shared list order and the modified flag are all updated before
        // storePrefs is called.
        AldalioHelper.storePrefs((Aldalio) getApplication(), this);

    }

    // affiche la full screen map
    private void showMapFS(){
        Intent mapFSIntent = new Intent(this, MagasinDetailMap.class);
        // MagasinDetailMap receives the shop under "magasinKey", a different key from KEY.
        mapFSIntent.putExtra("magasinKey", magasin);
        startActivity(mapFSIntent);
    }

    // appel téléphonique
    private void call(){
        if (AldalioHelper.cantCall(this)){
            AldalioHelper.showCallError(this);
        }
        else {
            // ACTION_DIAL only opens the dialer with the number filled in, so the user still
            // confirms the call; devices that can't call get an error instead.
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + AldalioHelper.formatTel(magasin.getTel())));
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(callIntent);
        }
    }

    // itinéraire google maps
    private void itinerary(){
        if (AldalioHelper.isOnline(this)) {
            // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale, and
            // %f prints six decimals: 48.85 and 2.35 give
            // "geo:48.850000,2.350000?q=48.850000,2.350000", which centres on and marks the same
            // point.
            String uri = String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f", magasin.getLat(), magasin.getLng(), magasin.getLat(), magasin.getLng());

            Intent googleMapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            // The explicit class name sends the intent straight to the Google Maps activity
            // instead of letting the system choose a handler.
            googleMapsIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            startActivity(googleMapsIntent);
        } else {
            AldalioHelper.showConnectionError(this);
        }
    }
}
