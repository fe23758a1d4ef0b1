package fr.aldalio.app.controller.panier.livraison.controller;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.controller.MainActivityKT;
import fr.aldalio.app.controller.panier.livraison.helper.PosteManager;
import fr.aldalio.app.controller.panier.livraison.utils.LivraisonUtils;
import fr.aldalio.app.controller.panier.paiement.controller.PaiementActivity;
import fr.aldalio.app.controller.panier.produits.view.CustomTextView;
import fr.aldalio.app.controller.panier.remises.RemisesActivity;
import fr.aldalio.app.controller.panier.result.ResultOrderActivity;
import fr.aldalio.app.helper.AKLocationService;
import fr.aldalio.app.helper.AKLocationServiceGetLocationObserver;
import fr.aldalio.app.helper.AKPermission;
import fr.aldalio.app.helper.AKPermissionService;
import fr.aldalio.app.helper.AKTraceHelper;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.helper.BasketManager;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.helper.OpenLinkingHelper;
import fr.aldalio.app.helper.PhoneNumberFormatter;
import fr.aldalio.app.helper.PriceHelper;
import fr.aldalio.app.helper.StringHelper;
import fr.aldalio.app.helper.TraceHelper;
import fr.aldalio.app.model.Magasin;
import fr.aldalio.app.model.account.Address;
import fr.aldalio.app.model.account.CompteClient;
import fr.aldalio.app.model.basket.BasketDelivery;
import fr.aldalio.app.model.basket.BasketLoaderForGettingOrderID;
import fr.aldalio.app.model.basket.LivraisonType;
import fr.aldalio.app.model.basket.PointRetraitAcheminement;
import fr.aldalio.app.view.LoadingDialogFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Delivery step of the basket. It builds one section per available LivraisonType, keeps one radio
 * button checked, writes each choice into basketDelivery, and validates before the order is
 * confirmed. The GoogleApiClient callbacks start a location lookup that prefills a colissimo
 * pickup point.
 */
public class LivraisonActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{
    /**
     * Request codes for the pickers started from this screen. onActivityResult dispatches on them,
     * so they must stay distinct.
     */
    final int REQUEST_FOR_MAGASIN = 1;
    final int REQUEST_FOR_COLISSIMO_MES_ADRESSES = 2;
    final int REQUEST_FOR_POSTE = 3;
    final int REQUEST_FOR_CHRONOPOST_MES_ADRESSES = 4;
    final int REQUEST_ADRESS_FOR_INVOICE = 10;
    /**
     * Tag set on the colissimo pickup row in configColissimoCommercantsPosteSection so
     * onActivityResult can find that row with findViewWithTag. It must stay unique among the views
     * in contentView_ll.
     */
    final int colissimoViewTag = 5654;

    LinearLayout contentView_ll;
    Context context;
    CompteClient compte;
    BasketManager basketManager;
    BasketDelivery basketDelivery;

    GoogleApiClient mGoogleApiClient;
    LocationManager manager;

    TextView fraisDeLivraisonTextView;
    TextView totalPanierTextView;

    ArrayList<LivraisonType> livraisonTypesAvailable;

    //List livraison / panier
    View.OnClickListener onMagasinCellClickListener;
    View.OnClickListener onMagasinCellRetrait1HClickListener;
    View.OnClickListener onColissimoCommercantBureauDePosteCellClickListener;
    View.OnClickListener onColissimoMesAdressesCellClickListener;
    View.OnClickListener onChronopostCellClickListener;

    //Listener pour le changement de type de livraison
    View.OnClickListener dematHeaderClickListener;
    View.OnClickListener magasinHeaderClickListener;
    View.OnClickListener colissimoMesAdressesHeaderClickListener;
    View.OnClickListener colissimoCommercantsBureauxDePosteClickListener;
    View.OnClickListener chronopostHeaderClickListener;

    RadioButton dematRadioButton;
    RadioButton magasinRadioButton;
    RadioButton colissimoMesAdressesRadioButton;
    RadioButton colissimoCommercantsBureauDePosteRadioButton;
    RadioButton chronopostRadioButton;

    /**
     * The cell currently expanded. It is null while no cell is expanded (before a first selection or in demat mode);
     * switchToNewDeliveryMode collapses it and replaces it.
     */
    LinearLayout visibleCell;
    Button commanderButton;

    //EmballageCadeau
    LinearLayout ll_pouroffrir;
    LinearLayout ll_product_cadeau;
    CheckBox emballageCadeauCheckBox;
    CustomTextView emballageCadeauPriceTextView;

    LinearLayout ll_product_facturation;
    LinearLayout use_carte_cadeau;

    /**
     * Read by validatePressed only when the chronopost mode is selected and its address has an
     * empty telephone.
     */
    EditText addPhoneNumber_editText; //telephone pour chronopost si le client n'a pas renseigner de numéro de téléphone

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        setContentView(R.layout.activity_basket_livraison);
        setTitle(R.string.livraisonTitleA);
        onCreateBackButton();

        //pour afficher des vectorDrawable depuis les ressources sur les anciennes versions de l'api.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);


        context = getApplicationContext();
        compte = ((Aldalio)getApplication()).compteClientGet();
        basketManager = ((Aldalio)getApplication()).basketManagerGet();
        basketDelivery  = basketManager.basketDeliveryGet();

        manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );

        ll_pouroffrir = (LinearLayout) findViewById(R.id.ll_pouroffrir);
        ll_product_cadeau = (LinearLayout) findViewById(R.id.ll_product_cadeau);
        use_carte_cadeau = (LinearLayout) findViewById(R.id.use_carte_cadeau);
        ll_product_facturation = (LinearLayout) findViewById(R.id.ll_product_facturation);
        emballageCadeauCheckBox = (CheckBox) findViewById(R.id.checkBox_cadeau);
        emballageCadeauPriceTextView = (CustomTextView) findViewById(R.id.label_price_cadeau);
        contentView_ll = (LinearLayout) findViewById(R.id.scrollView);
        // Both listener setups must run before the config*Section calls below, because those
        // attach the listener fields to their rows. If the order were swapped, the rows would get
        // null listeners.
        setupClickListener();
        setupHeaderClickListeners();
        // setAdresseFacturation toggles ll_product_facturation, so that view must already be found
        // above.
        setAdresseFacturation();
        setupInvoiceSection();
        setupEmballageCadeau();
        setupCarteCadeauButton();
        commanderButton = (Button) findViewById(R.id.but_commander);
        commanderButton.setOnClickListener( new  View.OnClickListener(){
            public void onClick(View v){
                validatePressed();
            }
        });

        setupCGV();

        //s'il n'y a pas de permission pour la localisation: en demander une
        if(AKPermissionService.Companion.permissionForLocation(this) != AKPermission.GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},  1);
        } else {
            this.setupMap();
        }



        livraisonTypesAvailable = basketDelivery.livraisonTypeThatAreAvailable();

        fraisDeLivraisonTextView = (TextView) findViewById(R.id.fraisDeLivraison);
        totalPanierTextView = (TextView) findViewById(R.id.totalPrix);

        // A section is inflated only when its type is available, and sections are appended to
        // contentView_ll in this order. For an unavailable type the matching radio button field
        // stays null, which uncheckAllRadioButtons allows for.
        if(basketDelivery.livraisonTypeIsAvailable(LivraisonType.demat)){
            this.configDematSection();
        }
        // A single magasin section serves both magasinLivraison and magasinStock.
        if(basketDelivery.livraisonTypeIsAvailable(LivraisonType.magasinLivraison) || basketDelivery.livraisonTypeIsAvailable(LivraisonType.magasinStock)){
            this.configMagasinSection();
        }
        if(basketDelivery.livraisonTypeIsAvailable(LivraisonType.colissimoMesAdresses)){
            this.configColissimoMesAdressesSection();
        }
        if(basketDelivery.livraisonTypeIsAvailable(LivraisonType.colissimoBureauDePoste)){
            this.configColissimoCommercantsPosteSection();
        }
        if(basketDelivery.livraisonTypeIsAvailable(LivraisonType.chronopost)){
            this.configChronopostSection();
        }
    }

    @Override
    protected void onStart(){
        // Runs at every start, not only on creation. The account email is copied only while the
        // basket email is empty, so an email already in the basket is never overwritten.
        super.onStart();

        //envoyer le numéro de carte megacarte s'il est connu à l'application
        if(compte.getMegacarte() != null && !compte.getMegacarte().isEmpty())
            basketManager.megacarteNumberSet(compte.getMegacarte());

        //l'email est obligatoire pour le passage de la commande, s'il n'est pas encore déterminer dans le panier mais qu'il est connu, envoyer l'email du compte client au panier
        if(basketManager.emailGet().isEmpty() && compte.getEmail() != null && !compte.getEmail().isEmpty())
            basketManager.emailSet(compte.getEmail());
    }

    /**
     * Auto sélection du mode de livraison : on se place sur le header correspondant au mode de livraison courant du panier.
     */
    @Override
    protected void onResume() {
        // onResume also runs after onActivityResult when coming back from a picker. The header and
        // radio button for the basket's current type are therefore reapplied after every return.
        super.onResume();
        selectDefaultMode();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 1 && AKPermissionService.Companion.permissionForLocation(this) == AKPermission.GRANTED)
            this.setupMap();
    }

    /**
     * On gère les retours de nos activités enfants (les map par ex).
     * Si tout va bien, on prend l'info du result (magasin sélécté par l'user, point de livraison selecté) et on demande le rafraichissement de la zone d'affichage.
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // Every branch acts only on RESULT_OK, except the invoice branch. Any other result leaves
        // the basket and the displayed cells unchanged.
        if (requestCode == REQUEST_FOR_MAGASIN && data != null) { // magasin
            if (resultCode == RESULT_OK) {
                Magasin magasinSelectedByUser = (Magasin) data.getSerializableExtra("magasin");
                basketDelivery.modeMagasinSetMagasin(magasinSelectedByUser);
                basketDelivery.modeMagSelectedAndShopChangedSoSetLivraisonType();
                this.magasinCellFill(magasinSelectedByUser);
            }
        }
        if (requestCode == REQUEST_FOR_COLISSIMO_MES_ADRESSES && data != null) { // adresses perso
            if (resultCode == RESULT_OK) {
                LinearLayout container = (LinearLayout) findViewById(R.id.LLToInsertAdresseForMesAdresses);
                // colissimoMesAdressesCellFill only appends a new cell, so the old cell is removed
                // here first. Without this, every new selection would stack another address card.
                container.removeAllViewsInLayout();

                Address addressSelectedByUser = (Address) data.getSerializableExtra("adresse");
                basketDelivery.modePosteColissimoMesAdressesSetAddress(addressSelectedByUser);
                this.colissimoMesAdressesCellFill();
            }
        }
        if(requestCode == REQUEST_FOR_POSTE){
            if(resultCode == RESULT_OK){
                PointRetraitAcheminement pointRetraitSelectedByUser = data.getParcelableExtra("pointRetrait");

                if(pointRetraitSelectedByUser == null) return;
                // The price view is reached through the row tagged colissimoViewTag because the
                // colissimo mes adresses and chronopost rows also contain an R.id.prix. A plain
                // findViewById on the activity would return whichever match comes first, not this
                // row's price.
                TextView prix = (TextView) contentView_ll.findViewWithTag(colissimoViewTag).findViewById(R.id.prix);

                // isPosteGet decides which of the two pickup types the basket switches to. The
                // price displayed is then the one of that same type.
                if(pointRetraitSelectedByUser.isPosteGet()){
                    basketDelivery.changeLivraisonType(LivraisonType.colissimoBureauDePoste);
                    basketDelivery.modePosteColissimoBureauDePostePointRetraitSet(pointRetraitSelectedByUser);
                    prix.setText(PriceHelper.formatPriceForFrance(basketDelivery.modePosteColissimoBureauDePostePriceGet()));
                } else {
                    basketDelivery.changeLivraisonType(LivraisonType.colissimoCommercant);
                    basketDelivery.modePosteColissimoCommercantPointRetraitSet(pointRetraitSelectedByUser);
                    prix.setText(PriceHelper.formatPriceForFrance(basketDelivery.modePosteColissimoCommercantPriceGet()));
                }

                // colissimoCommercantBureauDePosteCellFill appends its row without clearing, so
                // the previous pickup point row is removed here before refilling.
                LinearLayout container = (LinearLayout) findViewById(R.id.LLToInsertPoste);
                container.removeAllViewsInLayout();

                this.colissimoCommercantBureauDePosteCellFill();
                this.updatePrices();
            }
        }
        if (requestCode == REQUEST_FOR_CHRONOPOST_MES_ADRESSES && data != null) { // chronopost
            if (resultCode == RESULT_OK) {
                LinearLayout container = (LinearLayout) findViewById(R.id.liste_chronopost);
                // chronopostCellFill appends and rebinds addPhoneNumber_editText to the new cell.
                // Clearing first keeps one cell, and one phone field, in the container.
                container.removeAllViewsInLayout();

                Address addressSelectedByUser = (Address) data.getSerializableExtra("adresse");
                basketDelivery.modePosteChronopostSetAddress(addressSelectedByUser);
                this.chronopostCellFill();
            }
        }
        // resultCode is not checked for the invoice address. A missing "adresse" extra simply
        // keeps the current invoice address.
        if(requestCode == REQUEST_ADRESS_FOR_INVOICE && data != null){ // adresses de facturation
            Address addressSelectedByUser = (Address) data.getSerializableExtra("adresse");
            if(addressSelectedByUser != null){
                basketManager.invoiceAddressSet(addressSelectedByUser);
                this.setAdresseFacturation();
            }
        }
    }

    /**
     * On initialise le mode de livraison via l'info que l'on a dans le basketDelivery. Select the basket delivery mode.
     */
    private void selectDefaultMode(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // Both magasin types share one header, and so do both colissimo pickup types. updatePrices
        // runs whatever the type.
        switch (basketDelivery.currentLivraisonTypeGet()){
            case demat: this.livraisonModeDematHeaderClicked(); break;

            case magasinLivraison: this.livraisonModeMagHeaderClicked(); break;
            case magasinStock:     this.livraisonModeMagHeaderClicked(); break;
            case colissimoMesAdresses: this.livraisonModeColissimoAdressesHeaderClicked(); break;

            case colissimoCommercant: this.livraisonModeColissimoCommerceEtPosteHeaderClicked(); break;
            case colissimoBureauDePoste: this.livraisonModeColissimoCommerceEtPosteHeaderClicked(); break;
            case chronopost: this.livraisonModeChronopostHeaderClicked(); break;
        }
        this.updatePrices();
    }

    /**
     * On configure la partie facturation, on colle le listener sur la ligne de la cell facturation pour aller sur l'activité des adresses.
     */
    private void setupInvoiceSection(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // Both the prompt row and the selected address cell open the same picker.
        // setAdresseFacturation shows exactly one of them.
        ll_product_facturation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LivraisonActivity.this, AdressesSelectionActivity.class);
                startActivityForResult(intent,REQUEST_ADRESS_FOR_INVOICE);
            }
        });

        LinearLayout addressCellLinearLayout = (LinearLayout) findViewById(R.id.invoice_selected_ll);
        addressCellLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LivraisonActivity.this, AdressesSelectionActivity.class);
                startActivityForResult(intent,REQUEST_ADRESS_FOR_INVOICE);
            }
        });
    }

    /**
     * on affiche ou on cache la zone du cadeau,
     * on mets la checkbox à un état en fonction de si elle est active ou non,
     * une action est set sur le clic de la ligne pour checker
     */
    private void setupEmballageCadeau(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // The gift wrap row is shown only when the basket allows gift wrapping.
        if(basketDelivery.getEmballageCadeauIsAccessible())
            ll_pouroffrir.setVisibility(View.VISIBLE);
        else ll_pouroffrir.setVisibility(View.GONE);

        emballageCadeauCheckBox.setChecked(basketDelivery.getEmballageCadeauIsSelectedByUser());
        emballageCadeauPriceTextView.setText(PriceHelper.formatPriceForFrance(basketDelivery.getPrixEmballageCadeau()));

        ll_product_cadeau.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                basketDelivery.emballageCadeauChangeStatus();
                // The checkbox is set from the basket after toggling, so it always mirrors
                // basketDelivery. The totals are then refreshed.
                emballageCadeauCheckBox.setChecked(basketDelivery.getEmballageCadeauIsSelectedByUser());
                updatePrices();
            }
        });
    }

    /**
     * on check si l'utilisateur a déjà un bon dans son compte, si il en a un, on enleve le label pour ajouter une carte cadeau.
     * Puis, on place une action sur le clic de la ligne, qui lance l'activité remises.
     */
    private void setupCarteCadeauButton(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        Boolean userAlreadyHasValidBonInHisAccount = compte.userHasValidBonsForBasket();
        // The gift card entry is hidden for users who already hold a valid bon. setupCGV applies
        // the same rule to the conditions row.
        if(userAlreadyHasValidBonInHisAccount)
            use_carte_cadeau.setVisibility(View.GONE);
        else
            use_carte_cadeau.setVisibility(View.VISIBLE);

        use_carte_cadeau.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                Intent intent = new Intent(LivraisonActivity.this,RemisesActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * ici, on set l'action des header pour chaque mode,
     * ces actions sont ceux qui déclenchent le changement de mode de livraison.
     */
    private void setupHeaderClickListeners(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        dematHeaderClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                livraisonModeDematHeaderClicked();
            }
        };

        magasinHeaderClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                livraisonModeMagHeaderClicked();
            }
        };

        colissimoMesAdressesHeaderClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                livraisonModeColissimoAdressesHeaderClicked();
            }
        };

        colissimoCommercantsBureauxDePosteClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                livraisonModeColissimoCommerceEtPosteHeaderClicked();
            }
        };

        chronopostHeaderClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                livraisonModeChronopostHeaderClicked();
            }
        };
    }

    /**
     * On change le mode de livraison via un clic sur une ligne.
     * On masque l'ancienne partie affichée.
     * On sélectionne le mode de livraison du basket comme étant celui qui est visible.
     * On déplie la nouvelle cell,
     * on déselectionne tous les boutons,
     * on selectionne le radioButton de la ligne visible,
     * et on update les prix.
     * @param newVisibleCell la nouvelle cell parent contenant les infos.
     * @param newLivraisonType le nouveau type de livraison selectionné par l'user.
     * @param newSelectedRadioButton le nouveau button qui sera checké.
     */
     private void switchToNewDeliveryMode(LinearLayout newVisibleCell, LivraisonType newLivraisonType, RadioButton newSelectedRadioButton) {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

         // Clicking the header of the already expanded cell does nothing: no basket change, no
         // toggle, no price update.
         if(visibleCell == newVisibleCell) return;

            // hideVisibleLayout must run before changeLivraisonType. It compares the basket's
            // current type with the new one, and after the change they would always be equal, so
            // the old cell would never collapse.
            this.hideVisibleLayout(newLivraisonType);

            this.basketDelivery.changeLivraisonType(newLivraisonType);
            visibleCell = newVisibleCell;
            LivraisonUtils.expand(visibleCell);

            // The radio buttons live in separate inflated rows, not in one group, so exclusivity
            // is kept by hand. Clear all of them, then toggle the new one, which is unchecked at
            // that point.
            this.uncheckAllRadioButtons();
            newSelectedRadioButton.toggle();
         this.updatePrices();
    }

    /**
     * The demat mode has no cell to expand. It collapses the previous cell, sets the basket type
     * directly and leaves visibleCell null.
     */
    private void livraisonModeDematHeaderClicked() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        this.hideVisibleLayout(LivraisonType.demat);
        this.basketDelivery.changeLivraisonType(LivraisonType.demat);
        this.visibleCell = null;

        this.uncheckAllRadioButtons();
        this.dematRadioButton.toggle();
        this.updatePrices();
    }

    private void livraisonModeMagHeaderClicked() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        LinearLayout newVisibleCell = (LinearLayout) this.findViewById(R.id.LLToInsertMagasinIn);
        RadioButton newSelectedRadioButton = magasinRadioButton;
        // The magasin type (livraison or stock) comes from the basket. Title, price and default
        // shop are refreshed before switching because they depend on that type.
        LivraisonType newLivraisonType = this.basketDelivery.modeMagGetLivraisonType();

        this.configMagasinSectionTitleAndPrice();
        this.magasinSetDefaultForMagasin();
        this.switchToNewDeliveryMode(newVisibleCell, newLivraisonType, newSelectedRadioButton);
    }

    private void livraisonModeColissimoAdressesHeaderClicked() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        LinearLayout newVisibleCell = (LinearLayout) this.findViewById(R.id.LLToInsertAdresseForMesAdresses);
        RadioButton newSelectedRadioButton = this.colissimoMesAdressesRadioButton;
        LivraisonType newLivraisonType = LivraisonType.colissimoMesAdresses;
        this.switchToNewDeliveryMode(newVisibleCell, newLivraisonType, newSelectedRadioButton);
    }

    private void livraisonModeColissimoCommerceEtPosteHeaderClicked() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        LinearLayout newVisibleCell = (LinearLayout) this.findViewById(R.id.LLToInsertPoste);
        RadioButton newSelectedRadioButton = this.colissimoCommercantsBureauDePosteRadioButton;
        // The pickup type is the one of the point retrait already stored in the basket, bureau de
        // poste or commercant.
        LivraisonType newLivraisonType = this.basketDelivery.modePosteColissimoCommercantsBureauDePosteGetTypeOfSelectedPointRetrait();
        this.switchToNewDeliveryMode(newVisibleCell, newLivraisonType, newSelectedRadioButton);
    }

    private void livraisonModeChronopostHeaderClicked() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        LinearLayout newVisibleCell = (LinearLayout) this.findViewById(R.id.liste_chronopost);
        RadioButton newSelectedRadioButton = chronopostRadioButton;
        LivraisonType newLivraisonType = LivraisonType.chronopost;
        this.switchToNewDeliveryMode(newVisibleCell, newLivraisonType, newSelectedRadioButton);
    }



    /**
     * On configure les ClickListener sur chaque card des sections.
     */
    private void setupClickListener(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        onMagasinCellClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                modeMagCellClicked();
            }
        };
        onMagasinCellRetrait1HClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                modeMagRetrait1HClicked();
            }
        };
        onColissimoMesAdressesCellClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                modeColissimoAdressesCellClicked();
            }
        };
        onColissimoCommercantBureauDePosteCellClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                modeColissimoCommerceEtPosteCellClicked();
            }
        };

        onChronopostCellClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                modeChronopostCellClicked();
            }
        };
    }

    /**
     * mettre un link sur les condition generale de vente lors du clic,
     * on check d'abord si l'utilisateur a d'abord une carte cadeau à lui, si c'est le cas on enleve ce paragraphe.
     */
    private void setupCGV(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        LinearLayout condition = (LinearLayout) findViewById(R.id.ll_condition);
        Boolean userAlreadyHasValidBonInHisAccount = compte.userHasValidBonsForBasket();
        // The conditions paragraph is hidden under the same bon rule as the gift card row.
        // Otherwise a tap opens the terms page through an ACTION_VIEW intent.
        if(userAlreadyHasValidBonInHisAccount == true)
            condition.setVisibility(View.GONE);
        else
            condition.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    FragmentManager fm = getSupportFragmentManager();
                    final LoadingDialogFragment loadingView = LoadingDialogFragment.newInstance(getString(R.string.loading));
                    loadingView.show(fm, "");

                    Intent viewIntent =
                            new Intent("android.intent.action.VIEW",
                                    Uri.parse("https://www.boutique.example/cgv"));
                    startActivity(viewIntent);
                    loadingView.dismiss();
                }
            });
    }

    /**
     * on met à jour le contenu de la partie demat (prix, titre, bouton) et on set l'action sur le header.
     */
    private void configDematSection () {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        LayoutInflater inflater = getLayoutInflater();
        // Inflated with attachToRoot false and then added explicitly. The activity-level
        // findViewById calls below rely on this row already being attached.
        View row_demat = inflater.inflate(R.layout.row_basketdelivery_demat , contentView_ll, false);
        contentView_ll.addView(row_demat);


        Typeface face =  Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/FjallaOne-Regular.otf");

        TextView prix = (TextView) findViewById(R.id.prixCloud);
        prix.setTypeface(face);
        prix.setText(PriceHelper.formatPriceForFranceWithGratis(basketDelivery.modeDematPriceGet(), false, false));

        TextView title = (TextView) findViewById(R.id.modeDematTitleTextView);
        title.setText(basketDelivery.modeDematTitleGet());

        dematRadioButton = (RadioButton) findViewById(R.id.radioButtonCloud);

        LinearLayout cloud_row = (LinearLayout) findViewById(R.id.cloud_row);
        cloud_row.setOnClickListener(dematHeaderClickListener);
    }

    /**
     * on update le titre et le prix du mode magasin
     * on set le bouton de la card du mode magasin et l'action sur le header
     * puis on set le magasin par defaut s'il y en a un.
     */
    private void configMagasinSection () {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        LayoutInflater inflater = getLayoutInflater();
        View row_magasin = inflater.inflate(R.layout.row_basketdelivery_magasin , contentView_ll, false);
        contentView_ll.addView(row_magasin);

        this.configMagasinSectionTitleAndPrice();

        magasinRadioButton = (RadioButton) findViewById(R.id.radioButtonRetrait);

        LinearLayout retrait_row = (LinearLayout) findViewById(R.id.retrait_row);
        retrait_row.setOnClickListener(magasinHeaderClickListener);

        this.magasinSetDefaultForMagasin();
    }

    /**
     * Title and price depend on the magasin type, livraison or stock, passed in here.
     */
    private void configMagasinSectionTitleAndPrice(LivraisonType livraisonType)
    {
        TextView magasinTitle = (TextView)findViewById(R.id.modeMagTextView);
        magasinTitle.setText(this.basketDelivery.modeMagasinTitleGet(livraisonType));

        Typeface face2 =  Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/FjallaOne-Regular.otf");
        TextView prix2 = (TextView) findViewById(R.id.prixRetrait);
        prix2.setText(PriceHelper.formatPriceForFranceWithGratis(basketDelivery.modeMagasinPriceGet(livraisonType), false, false));
        prix2.setTypeface(face2);
    }

    private void configMagasinSectionTitleAndPrice()
    {
        LivraisonType livraisonType = this.basketDelivery.modeMagGetLivraisonType();
        this.configMagasinSectionTitleAndPrice(livraisonType);
    }

    /**
     * ici on definit le magasin par defaut à afficher :
     * 1° si le mode livraison en magasin ou stock est selectionné et qu'il y a un magasin, on l'affiche
     * 2° si seul le mode stock est disponible, on prend le premier magasin en stock (sinon on signale l'erreur)
     * 3° sinon, si le magasin est restauré par les préférences de l'utilisateur alors on l'utilise.
     * 4° si rien ne s'applique, on prend le premier magasin de la liste.
     */
    private void magasinSetDefaultForMagasin(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        if(basketDelivery.modeMagasinLivraisonIsSelectedGet() && basketDelivery.modeMagasinGetMagasin() != null) {
            //if livraisonmagasin is selected && we have a shop, show the shop
            Magasin magasin = basketDelivery.modeMagasinGetMagasin();
            this.magasinCellFill(magasin);
        } else if(basketDelivery.modeMagasinStockIsSelectedGet() && basketDelivery.modeMagasinGetMagasin() != null){
            //if stock is selected && we have a shop, show the shop
            Magasin magasin = basketDelivery.modeMagasinGetMagasin();
            this.magasinCellFill(magasin);
        }
        else if(basketDelivery.modeMagasinStockIsTheOnlyAvailableMode()) {
            //else if stock is the only mode available

            List<Magasin> listMagasin = ((Aldalio)getApplication()).magasins;
            String firstPIdStock = basketDelivery.modeMagasinStockGetFirstID();

            // With an empty first stock id no shop can be set. The user gets a toast and the
            // basket's server parameters are sent with the "deliveryShopOnlyButEmpty" trace.
            if(!firstPIdStock.isEmpty()) {
                // If no shop matches the id, the null is stored and magasinCellFill shows its
                // error text.
                Magasin magasin = AldalioHelper.getMagasinById(listMagasin, firstPIdStock);
                basketDelivery.modeMagasinSetMagasin(magasin);
                this.magasinCellFill(magasin);
            } else {
                // toast to make the user know there is a problem and we take it in charge
                Toast.makeText(context,
                        "Une erreur est survenue, votre livraison doit s'effectuer dans un magasin mais aucun magasin ne peut être choisi." +
                                " Nous avons pris en compte cette erreur et allons la corriger sans délai",
                        Toast.LENGTH_LONG).show();
                
                // mise a jour server avec les paramètres du panier.
                HashMap<String, String> dico = new HashMap<String, String>();
                dico.put("paramsForServer", basketManager.getBasketParamsForServer());
                AKTraceHelper.Companion.sendTraceToServer("deliveryShopOnlyButEmpty", dico);
            }

        } else if(((Aldalio)getApplication()).magasinPref != null && ((Aldalio)getApplication()).magasinPref.getId().length() > 0){
            //if preference is defined then restore it
            Magasin magasin = ((Aldalio)getApplication()).magasinPref;

            basketDelivery.modeMagasinSetMagasin(magasin);
            this.magasinCellFill(magasin);
        } else if(((Aldalio)getApplication()).magasins.size() > 0){
            // else take the first shop
            Magasin magasin = ((Aldalio) getApplication()).magasins.get(0);

            basketDelivery.modeMagasinSetMagasin(magasin);
            this.magasinCellFill(magasin);
        }
    }

    /**
     * On remplie la card des infos du magasin selectionné.
     * S'il y a un problème, on affiche un message d'erreur.
     * Sinon on affiche les résultats dans la card.
     * On affiche sinon on cache le bouton retrait 1h / stock.
     * Un onclicklistener est set sur la ligne entière du magasin.
     * @param shopToDisplay note that this can be a magasin object stored in basketDelivery as "magasinSelected"
     */
    private void magasinCellFill(Magasin shopToDisplay) {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        LinearLayout container = (LinearLayout) findViewById(R.id.LLToInsertMagasinIn);
        // This method clears its own container, so callers refilling the magasin card do not need
        // to.
        container.removeAllViewsInLayout();

        LayoutInflater inflater = getLayoutInflater();
        View magasinCell = inflater.inflate(R.layout.row_basketdelivery_magasin_cell , container, false);
        container.addView(magasinCell);

        TextView title = (TextView) magasinCell.findViewById(R.id.magasin_title);
        TextView text = (TextView) magasinCell.findViewById(R.id.magasin_adresse);
        LinearLayout logoError = (LinearLayout) magasinCell.findViewById(R.id.basketdelivery_icn1htitle_ll);
        LinearLayout delivery_retrait1h_button_ll = (LinearLayout) magasinCell.findViewById(R.id.delivery_retrait1h_ll);
        LinearLayout delivery_retrait1h_textView_ll = (LinearLayout) magasinCell.findViewById(R.id.basketdelivery_mag_retrait1h_textview_ll);

        // A null shop shows the magasin error text and hides the title logo row. The card still
        // gets its click listener so the user can pick a shop.
        if (shopToDisplay != null) {

            String titleDisplayedInCell = shopToDisplay.getEnseigne()+" "+StringHelper.capitalizeWords(shopToDisplay.getNom());
            title.setText(titleDisplayedInCell);

            // Two-line address, e.g. "1 rue A" then "75001 Paris" from adresse1, codePostal and
            // ville.
            String subTitleDisplayedInCell = shopToDisplay.getAdresse1() +
                    "\n" +
                    shopToDisplay.getCodePostal() +
                    " " +
                    shopToDisplay.getVille();
            text.setText(subTitleDisplayedInCell);

            // When stock is the only mode, the 1h button row is shown even though no choice is
            // offered.
            if(basketDelivery.modeMagasinStockIsTheOnlyAvailableMode()){
                //comme on a plus besoin de proposer une choix c'est sûr, le shop est le seul en stock, le mode est donc stock mais n'est affiché nulle part.
                delivery_retrait1h_button_ll.setVisibility(View.VISIBLE);
                delivery_retrait1h_textView_ll.setVisibility(View.GONE);
            }
            else if(basketDelivery.modeMagasinStockIsCurrentChoiceCompatibleFor1HDelivery()) {
                delivery_retrait1h_button_ll.setVisibility(View.VISIBLE);
                delivery_retrait1h_textView_ll.setVisibility(View.GONE);
            } else
                delivery_retrait1h_button_ll.setVisibility(View.GONE);

            delivery_retrait1h_textView_ll.setVisibility(View.GONE);

        } else {
            text.setText(R.string.basket_delivery_mag_error);
            logoError.setVisibility(View.GONE);
        }
        // The 1h text row and the whole card each get their own listener: modeMagRetrait1HClicked
        // and the shop map.
        delivery_retrait1h_textView_ll.setOnClickListener(onMagasinCellRetrait1HClickListener);
        magasinCell.setOnClickListener(onMagasinCellClickListener);
    }


    /**
     * On update le prix affiché dans le header colissimo mes adresses, on ajoute le titre et on set le listener sur le header.
     * Si le mode n'est pas sélectionné ou n'a pas d'adresse, on prend l'adresse de livraison par défaut du compte.
     * Enfin, on remplit la cell.
     */
    private void configColissimoMesAdressesSection() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        LayoutInflater inflater = getLayoutInflater();
        View row_colissimo = inflater.inflate(R.layout.row_basketdelivery_colissimo_mesadresses , contentView_ll, false);
        contentView_ll.addView(row_colissimo);

        LinearLayout header = (LinearLayout) row_colissimo.findViewById(R.id.colissimo_row);

        TextView prix = (TextView) row_colissimo.findViewById(R.id.prix);
        Typeface face =  Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/FjallaOne-Regular.otf");
        prix.setTypeface(face);
        prix.setText(PriceHelper.formatPriceForFranceWithGratis(this.basketDelivery.modePosteColissimoMesAdressesPriceGet(),  false, false));

        //on initialise le bouton.
        colissimoMesAdressesRadioButton = (RadioButton) row_colissimo.findViewById(R.id.radioButtonColissimo);

        //titre pour le colissimo mes adresses
        TextView title = (TextView) findViewById(R.id.modeAdressesTitleTextView);
        title.setText(basketDelivery.modePosteColissimoMesAdressesTitleGet());

        //on set l'action sur le clic de la ligne
        header.setOnClickListener(colissimoMesAdressesHeaderClickListener);

        //si le mode n'est pas sélectionné ou que l'adresse est NULL alors on la set par défaut via celle de l'utilisateur
        if(basketDelivery.modePosteColissimoMesAdressesIsSelectedGet() == false || basketDelivery.modePosteColissimoMesAdressesAddressGet() == null) {
            Address defaultDeliveryAdress = compte.adressesGetDefaultDelivery();

            basketDelivery.modePosteColissimoMesAdressesSetAddress(defaultDeliveryAdress);
        }

        this.colissimoMesAdressesCellFill();

    }

    private void colissimoMesAdressesCellFill() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        LinearLayout container = (LinearLayout) findViewById(R.id.LLToInsertAdresseForMesAdresses);
        Address address = basketDelivery.modePosteColissimoMesAdressesAddressGet();

        LayoutInflater inflater = getLayoutInflater();
        View addressCell = inflater.inflate(R.layout.row_basketdelivery_cell , container, false);
        container.addView(addressCell);

        ImageView logo = (ImageView) addressCell.findViewById(R.id.aliasImage);
        TextView title = (TextView) addressCell.findViewById(R.id.aliasTitle);
        TextView text = (TextView) addressCell.findViewById(R.id.adresse);
        LinearLayout logoError = (LinearLayout) addressCell.findViewById(R.id.basketdelivery_logotitle_ll);

        if(address != null){
            String subTitleDisplayedInCell = address.toStringForBasketDisplayOnDelivery();
            // An empty telephone string means no phone. Otherwise it is added on its own line,
            // formatted by PhoneNumberFormatter.
            if(!address.getTelephone().equals("")){
                subTitleDisplayedInCell+="\n"+ PhoneNumberFormatter.formatPhoneNumber(address.getTelephone());
            }

            if(!address.getAlias().getImageName().equals("")){
                // The alias image name is looked up at runtime as a drawable resource of this
                // package. An empty name hides the logo instead.
                logo.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(address.getAlias().getImageName(), "drawable", context.getPackageName())));
            }
            else
                logo.setVisibility(View.GONE);

            title.setText(address.getAlias().getTitle());

            text.setText(subTitleDisplayedInCell);
        } else {
            text.setText(R.string.basket_delivery_colissimoMesAdressesMissingError);
            logoError.setVisibility(View.GONE);
        }

        addressCell.setOnClickListener(onColissimoMesAdressesCellClickListener);
    }

    /***
     * on configure la partie de la laposte.
     * on mets à jour les action listener, on gère les textes etc.
     * puis on remplit la cell.
     */
    private void configColissimoCommercantsPosteSection() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        LayoutInflater inflater = getLayoutInflater();
        View row_colissimo = inflater.inflate(R.layout.row_basketdelivery_colissimo_laposte_commerces , contentView_ll, false);
        // Tag used by onActivityResult to reach this row's price view.
        row_colissimo.setTag(colissimoViewTag);
        contentView_ll.addView(row_colissimo);

        //on set le bouton
        colissimoCommercantsBureauDePosteRadioButton = (RadioButton) row_colissimo.findViewById(R.id.radioButtonColissimo);

        LinearLayout header = (LinearLayout) row_colissimo.findViewById(R.id.colissimo_row);
        TextView prix = (TextView) row_colissimo.findViewById(R.id.prix);

        Typeface face =  Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/FjallaOne-Regular.otf");
        // Starts with the commercant price. After a pickup point is chosen, onActivityResult
        // replaces it with the price of that point's type.
        prix.setText(PriceHelper.formatPriceForFrance(basketDelivery.modePosteColissimoCommercantPriceGet()));
        prix.setTypeface(face);

        //titre pour la laposte
        TextView title = (TextView) findViewById(R.id.modeColissimoTitleTextView);
        title.setText(basketDelivery.modePosteColissimoCommercantTitleGet());


        header.setOnClickListener(colissimoCommercantsBureauxDePosteClickListener);

        this.colissimoCommercantBureauDePosteCellFill();
    }


    /**
     * on remplie la cell concernant le point de retrait colissimo (bureau de poste ou commerçant),
     * avec le point de retrait correspondant au mode choisi.
     * on set l'action sur la ligne au clic : ouverture de la map
     */
    private void colissimoCommercantBureauDePosteCellFill() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        LinearLayout container = (LinearLayout) findViewById(R.id.LLToInsertPoste);
        // The point retrait of whichever pickup type is currently selected.
        PointRetraitAcheminement point = basketDelivery.modePosteColissimoCommercantsBureauDePosteGetPointRetraitForBoth();


        LayoutInflater inflater = getLayoutInflater();
        View posteRow = inflater.inflate(R.layout.row_basketdelivery_poste_cell , container, false);
        TextView titleText = (TextView) posteRow.findViewById(R.id.titlePoste);
        TextView text = (TextView) posteRow.findViewById(R.id.adresse_poste);
        LinearLayout logoError = (LinearLayout) posteRow.findViewById(R.id.basketdelivery_colissimo_titlelogo_ll);

        if (point != null) {
            String titleDisplayedInRow = point.getAdresse1()
                    + ", "
                    + point.getCodePostal()
                    + " "
                    + point.getLocalite()
                    ;
            //on met la marge gauche à 0 pour coller le texte à sa bordure gauche
            int padding = 0;
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) titleText.getLayoutParams();
            // The layout params are changed before the row is added below, so the zero left margin
            // applies when it is laid out.
            layoutParams.leftMargin = padding;

            //si ce n'est pas un bureau de poste, on rend le logo poste invisible
            if (!point.isPosteGet())
            {
                ImageView logoBureauPoste = (ImageView) posteRow.findViewById(R.id.logo_poste);
                logoBureauPoste.setVisibility(View.GONE);
            }
            titleText.setText(point.getNom());

            text.setText(titleDisplayedInRow);
            logoError.setVisibility(View.VISIBLE);
        } else {
            text.setText(R.string.basket_delivery_colissimoCommercantPosteError);
            logoError.setVisibility(View.GONE);
        }

        posteRow.setOnClickListener(onColissimoCommercantBureauDePosteCellClickListener);

        // Unlike the other fill methods, the row is added only after it is filled. Callers still
        // clear the container before refilling.
        container.addView(posteRow);
    }

    /**
     * on met à jour le cadre de la chronopost !
     * le listener du header est set, les textes aussi bien sur, puis on regarde s'il y a une adresse de livraison déjà set
     * sinon on set l'adresse de l'user par défaut.
     * puis on remplit la cell.
     */
    private void configChronopostSection() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        LayoutInflater inflater = getLayoutInflater();
        View row_chronopost = inflater.inflate(R.layout.row_basketdelivery_chronopost , contentView_ll, false);

        contentView_ll.addView(row_chronopost);

        LinearLayout header = (LinearLayout) findViewById(R.id.chronopost_row);
        header.setOnClickListener(chronopostHeaderClickListener);

        TextView prix = (TextView) row_chronopost.findViewById(R.id.prix);

        Typeface face =  Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/FjallaOne-Regular.otf");

        prix.setText(PriceHelper.formatPriceForFranceWithGratis(basketDelivery.modePosteChronopostPriceGet(), false, false));
        prix.setTypeface(face);

        chronopostRadioButton = (RadioButton) findViewById(R.id.radioButtonChronopost);

        //titre pour la chronopost
        TextView title = (TextView) findViewById(R.id.modeChronopostTitleTextView);
        title.setText(basketDelivery.modePosteChronopostTitleGet());

        // Same default rule as the colissimo mes adresses section: keep the stored address only if
        // chronopost is the selected mode and has one.
        if(basketDelivery.modePosteChronopostIsSelectedGet() == false || basketDelivery.modePosteChronopostAddressGet() == null) {
            Address defaultDeliveryAdress = compte.adressesGetDefaultDelivery();
            basketDelivery.modePosteChronopostSetAddress(defaultDeliveryAdress);
        }

        this.chronopostCellFill();
    }

    /**
     * On remplit contenu de la cell dynamique "chronopost" avec l'adresse chronopost du basketDelivery.
     * Si l'addresse n'a pas de telephone on affiche le pavé associé pour pouvoir saisir le num de tel.
     * Si elle en a un, on le formate et on l'ajoute au texte.
     */
    private void chronopostCellFill() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        LinearLayout container = (LinearLayout) findViewById(R.id.liste_chronopost);
        Address address = basketDelivery.modePosteChronopostAddressGet();

        LayoutInflater inflater = getLayoutInflater();
        View addressCell = inflater.inflate(R.layout.row_basketdelivery_cell , container, false);
        container.addView(addressCell);

        ImageView logo = (ImageView) addressCell.findViewById(R.id.aliasImage);
        TextView title = (TextView) addressCell.findViewById(R.id.aliasTitle);
        TextView text = (TextView) addressCell.findViewById(R.id.adresse);
        LinearLayout logoError = (LinearLayout) addressCell.findViewById(R.id.basketdelivery_logotitle_ll);
        LinearLayout addPhoneNumberLayout = (LinearLayout) addressCell.findViewById(R.id.addPhoneLayout);
        // Reassigned on every fill so validatePressed always reads the phone field of the card
        // currently shown.
        addPhoneNumber_editText = (EditText) addressCell.findViewById(R.id.addPhoneNumber_editText);

        if(address != null){
            String subTitleDisplayedInCell = address.toStringForBasketDisplayOnDelivery();

            if(!address.getTelephone().equals(""))
                subTitleDisplayedInCell+="\n"+ PhoneNumberFormatter.formatPhoneNumber(address.getTelephone());

            // An empty telephone string means no phone. The entry field is shown only then.
            if(address.getTelephone().equals("")){
                addPhoneNumberLayout.setVisibility(View.VISIBLE);
            }

            if(!address.getAlias().getImageName().equals("")){
                logo.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                        context.getResources().getIdentifier(address.getAlias().getImageName(), "drawable",
                                context.getPackageName())));
            }
            else
                logo.setVisibility(View.GONE);

            title.setText(address.getAlias().getTitle());
            text.setText(subTitleDisplayedInCell);
        } else {
            text.setText(R.string.basket_delivery_chronopostMissingError);
            logoError.setVisibility(View.GONE);
        }

        addressCell.setOnClickListener(onChronopostCellClickListener);
    }

    /**
     * on defini l'adresse de facturation
     * si le basketManager à déjà une adresse, alors on la prend sinon on va prendre l'adresse du compte.
     * ainsi donc, si l'adresse est != null on la met à jour.
     */
    private void setAdresseFacturation(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // The account's default invoice address is used only when the basket has none. If the
        // account has none either, the prompt row is shown instead of the address cell.
        if(basketManager.invoiceAddressGet() == null) {
            Address defaultInvoiceAddress = compte.adressesGetDefaultInvoice();
            basketManager.invoiceAddressSet(defaultInvoiceAddress);
        }

        if(basketManager.invoiceAddressGet() != null) {
            TextView text = (TextView) this.findViewById(R.id.adresse_factu);
            TextView text1 = (TextView) this.findViewById((R.id.text_facturation_livraison));
            text.setText(basketManager.invoiceAddressGet().toStringForBasketDisplayOnInvoice());

            text1.setVisibility(View.GONE);
            LinearLayout addressCellLinearLayout = (LinearLayout) this.findViewById(R.id.invoice_selected_ll);
            addressCellLinearLayout.setVisibility(View.VISIBLE);

            ll_product_facturation.setVisibility(View.GONE);
        } else{
            LinearLayout addressCellLinearLayout = (LinearLayout) this.findViewById(R.id.invoice_selected_ll);
            addressCellLinearLayout.setVisibility(View.GONE);
            ll_product_facturation.setVisibility(View.VISIBLE);
        }
    }

    /**
     * on setup la map pour la google API.
     * Et on connect le client google.
     */
    private void setupMap(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // The client uses only LocationServices. Its connection callbacks are handled by this
        // activity in onConnected.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        mGoogleApiClient.connect();
    }

    @Override
    protected void onDestroy() {
        if(mGoogleApiClient != null) mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    /**
     * on géocode la longitude et la latitude de l'endroit où se trouve l'user.
     * On renvoie un objet de type address.
     * @param location la location donne en param doit être !null
     * @return address addresse
     */
    private android.location.Address getMyLocationAdress(Location location){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // Asks for at most one address. Both an IOException from the geocoder and an empty list
        // give null.
        Geocoder geo = new Geocoder(this, Locale.FRENCH);
        List<android.location.Address> addresses;

        try {
            addresses = geo.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses.size() != 0) {
                    return addresses.get(0);
            }
       } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * on récupère l'addresse (via donnée de géolocalisation via le device)
     * si l'adresse retourné n'est pas null alors on :
     *          construit l'url du call de l'API de la poste,
     *          construit le call de l'API.
     * @param location contient les données de localisation
     */
    private void handleNewLocation(Location location) {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        android.location.Address addresses = this.getMyLocationAdress(location);

        // Without a geocoded address no pickup point search is made, and the poste cell keeps its
        // content.
        if(addresses != null){
            String url = PosteManager.getSearchAddressUrl(addresses);
            // The search URL is built from the geocoded address and the call runs off the main
            // thread in CallAPIL.
            new CallAPIL(getApplicationContext()).execute(url);
        }
    }

    /**
     * Update les texts affichant les sommes totaux (livraison et basket)
     */
    private void updatePrices(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        double frais = this.basketDelivery.getFraisDeLivraison();
        double totalPanier = this.basketManager.totalTTC();
        fraisDeLivraisonTextView.setText(PriceHelper.formatPriceForFranceWithGratis(frais, false, true));
        totalPanierTextView.setText(PriceHelper.formatPriceForFrance(totalPanier));
    }

    /**
     * On déselectionne tout les boutons, uniquement si le bouton était déjà initialisé
     */
    protected void uncheckAllRadioButtons(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // A radio button stays null when its section was not built for this basket.
        if(this.dematRadioButton != null) this.dematRadioButton.setChecked(false);
        if(this.magasinRadioButton != null) this.magasinRadioButton.setChecked(false);
        if(this.colissimoMesAdressesRadioButton != null) this.colissimoMesAdressesRadioButton.setChecked(false);
        if(this.colissimoCommercantsBureauDePosteRadioButton != null) this.colissimoCommercantsBureauDePosteRadioButton.setChecked(false);
        if(this.chronopostRadioButton != null) this.chronopostRadioButton.setChecked(false);
    }

    /**
     * On replie la cell visible, sauf si le type de livraison courant est déjà celui demandé.
     * @param newLivraisonType
     */
    protected void hideVisibleLayout(LivraisonType newLivraisonType) {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // Nothing is expanded before the first mode selection, so there is nothing to collapse.
        if(visibleCell == null) return;
        LivraisonType currentLiv = this.basketDelivery.currentLivraisonModeGet().livraisonTypeGet();
        if(currentLiv == newLivraisonType) return;

        LivraisonUtils.collapse(visibleCell);
    }

    /**
     * Ouverture de la map quand on click sur la card
     */
    public void modeMagCellClicked(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // The shop map returns its choice through REQUEST_FOR_MAGASIN.
        Intent intent = new Intent(getBaseContext(), MagasinMapActivity.class);
        startActivityForResult(intent, REQUEST_FOR_MAGASIN);
    }

    private void modeMagRetrait1HClicked(){
    }

    /**
     * On affiche toutes les adresses disponibles.
     */
    public void modeColissimoAdressesCellClicked(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        Intent intent = new Intent(this, AdressesSelectionActivity.class);
        startActivityForResult(intent,REQUEST_FOR_COLISSIMO_MES_ADRESSES);
    }

    /**
     * On affiche la map des points de retrait.
     */
    public void modeColissimoCommerceEtPosteCellClicked(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        Intent intent = new Intent(getBaseContext(), PosteMapActivity.class);
        // The pickup point map returns its choice as the "pointRetrait" extra under
        // REQUEST_FOR_POSTE.
        startActivityForResult(intent, REQUEST_FOR_POSTE);
    }

    /**
     * On affiche toutes les adresses disponibles.
     */
    public void modeChronopostCellClicked(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        Intent intent = new Intent(this, AdressesSelectionActivity.class);
        startActivityForResult(intent,REQUEST_FOR_CHRONOPOST_MES_ADRESSES);
    }

    private void showErrorDialog (String title, String message)
    {
        AlertDialog.Builder basketErrorDialogBuilder = new AlertDialog.Builder(this);
        basketErrorDialogBuilder.setTitle(title);
        basketErrorDialogBuilder.setMessage(message);
        basketErrorDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {

                dialog.cancel();
            }
        });
        basketErrorDialogBuilder.show();
    }

    /**
     * On vérifie que l'adresse de facturation est renseignée,
     * puis que le mode de livraison sélectionné a bien son magasin, son adresse ou son point de retrait (et un téléphone pour chronopost).
     * Pour chaque erreur on affiche une fenêtre d'info avec le titre du mode et le message associé.
     * Si aucune erreur :
     *      Soit l'utilisateur a un bon d'achat : on va dans les remises,
     *      Soit on confirme la commande puis on va au paiement (ou au résultat si tout est réglé par bons / carte cadeau / code avantage).
     */
    public void validatePressed()
    {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // The number typed for a chronopost address without one goes with the order.
        if (basketDelivery.modePosteChronopostIsSelectedGet()) {
            basketDelivery.modePosteChronopostPhoneNumberAddedSet(addPhoneNumber_editText.getText().toString());
        }

        // Checks run in this order and only the first failing one is reported. The invoice address
        // comes before any delivery mode check.
        Boolean userAlreadyHasValidBonInHisAccount = compte.userHasValidBonsForBasket();
        if(basketManager.invoiceAddressGet() == null)
        {
            String title = getString(R.string.facturation_adresse);
            String message = getString(R.string.livraison_no_adresse);

            showErrorDialog(title, message);
        }
        else if (basketDelivery.modeMagasinLivraisonIsSelectedGet() && basketDelivery.modeMagasinGetMagasin() == null)
        {
            String title = basketDelivery.modeMagasinTitleGet();
            String message = getString(R.string.basket_delivery_magasinError);

            showErrorDialog(title, message);
        }
        else if (basketDelivery.modeMagasinStockIsSelectedGet() && basketDelivery.modeMagasinGetMagasin() == null)
        {
            String title = basketDelivery.modeMagasinTitleGet();
            String message = getString(R.string.basket_delivery_magasinError);

            showErrorDialog(title, message);
        }
        else if (basketDelivery.modePosteColissimoMesAdressesIsSelectedGet() && basketDelivery.modePosteColissimoMesAdressesAddressGet() == null)
        {
            String title = basketDelivery.modePosteColissimoMesAdressesTitleGet();
            String message = getString(R.string.basket_delivery_colissimoMesAdressesError);

            showErrorDialog(title, message);
        }
        else if(basketDelivery.modePosteColissimoBureauDePosteIsSelectedGet() && basketDelivery.modePosteColissimoBureauDePostePointRetraitGet() == null)
        {
            String title = basketDelivery.modePosteColissimoBureauDePosteTitleGet();
            String message = getString(R.string.basket_delivery_colissimoCommercantPosteError);

            showErrorDialog(title, message);
        }
        else if(basketDelivery.modePosteColissimoCommercantIsSelectedGet() && basketDelivery.modePosteColissimoCommercantPointRetraitGet() == null)
        {
            String title = basketDelivery.modePosteColissimoCommercantTitleGet();
            String message = getString(R.string.basket_delivery_colissimoCommercantPosteError);

            showErrorDialog(title, message);
        }
        else if (basketDelivery.modePosteChronopostIsSelectedGet() && basketDelivery.modePosteChronopostAddressGet() == null)
        {
            String title = basketDelivery.modePosteChronopostTitleGet();
            String message = getString(R.string.basket_delivery_chronopostMissingError);

            showErrorDialog(title, message);
        }
        else if (basketDelivery.modePosteChronopostIsSelectedGet()
                && basketDelivery.modePosteChronopostAddressGet()!=null
                && basketDelivery.modePosteChronopostAddressGet().getTelephone().equals("")
                && addPhoneNumber_editText.getText().toString().equals("")
                )
        {
            String title = basketDelivery.modePosteChronopostTitleGet();
            String message = getString(R.string.basket_delivery_addPhoneNumberToAddressError);

            showErrorDialog(title, message);
        }
        else if (userAlreadyHasValidBonInHisAccount) {
            //on va direct dans les remises
            Intent intent = new Intent(this,RemisesActivity.class);
            startActivity(intent);

            OpenLinkingHelper.Companion.sendCheckout(getApplicationContext(), this.basketManager, 2);

        } else {
            FragmentManager fm = getSupportFragmentManager();
            final LoadingDialogFragment loadingView = LoadingDialogFragment.newInstance(getString(R.string.loading));
            loadingView.show(fm, "");

            // Order confirmation is asynchronous. Each of the three callbacks dismisses the
            // loading dialog first, so the dialog never outlives the request.
            this.basketManager.orderConfirmedAndGetOrderID(
                    new BasketLoaderForGettingOrderID() {
                        @Override
                        public void success() {

                            loadingView.dismiss();

                            // The payment screen opens when something is left to pay, or when no
                            // bons, gift card or advantage code were applied at all. For example,
                            // 0 left to pay with 20 in bons goes straight to the result screen,
                            // while 0 left to pay with no reductions still goes to payment.
                            if (basketManager.basketTotalAmountToPay() != 0
                                    || (basketManager.bonsGetTotalAmount() == 0
                                    && basketManager.getCarteCadeauAmountToUse() == 0
                                    && basketManager.codeAvantageGetTotalAmount() == 0)) {
                                Intent intent = new Intent(LivraisonActivity.this, PaiementActivity.class);
                                startActivity(intent);

                                OpenLinkingHelper.Companion.sendCheckout(getApplicationContext(), basketManager, 2);
                            } else {
                                // The order is fully covered by bons, gift card or advantage code.
                                // The payment object is marked as confirmed before the result
                                // screen is shown.
                                basketManager.paylineObjectGet().paymentConfirmedByCarteCadeauOrBonAchatOrCodeAvantage();
                                showResultActivity(true);
                            }
                        }

                        @Override
                        public void successWithErrorInOrderID(@NotNull String message) {

                            loadingView.dismiss();

                            // When the order ID comes back with an error, the local basket is
                            // reset and resynced. The dialog cannot be cancelled, so the only way
                            // out is back to the main screen.
                            basketManager.reinitBasket();
                            basketManager.synchPanierWithNoFurtherAction();

                            AlertDialog alertDialog = new AlertDialog.Builder(LivraisonActivity.this).create();
                            alertDialog.setTitle(getString(R.string.erreur));
                            alertDialog.setMessage(message);
                            alertDialog.setCancelable(false);
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            killAllParentActivities();
                                        }
                                    });
                            alertDialog.show();
                        }

                        @Override
                        public void failure(@NotNull String message) {
                            loadingView.dismiss();
                            Toast.makeText(LivraisonActivity.this.context, message, Toast.LENGTH_LONG).show();
                        }
                    }
            );
        }
    }

    /**
     * quand quelqu'un appuie en dehors du champ texte ayant le focus, on cache le clavier
     * puis on appel la methode de la classe mere
     * @param event
     * @return
     */
    @Override
    public boolean dispatchTouchEvent( MotionEvent event ) {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // Only a press (ACTION_DOWN) outside the focused text field's visible area hides the
        // keyboard. The event is always passed on to super, so the touch still reaches its target.
        if( event.getAction() == MotionEvent.ACTION_DOWN ) {
            View w = getCurrentFocus();

            if (w instanceof EditText) {
                Rect outRect = new Rect();
                w.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {

                    hideKeyboard();
                }
            }
        }
        return super.dispatchTouchEvent( event );
    }

    /**
     * On call l'API de la poste avec l'url construite depuis la localisation de l'user
     */
    public class CallAPIL extends AsyncTask<String, String, ArrayList<PointRetraitAcheminement>> {
        Context mContext;
        ArrayList<PointRetraitAcheminement> arrayPointRetraint;

        private CallAPIL(Context context){
            Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
            mContext = context;

        }

        @Override
        protected ArrayList<PointRetraitAcheminement> doInBackground(String... urls) {
            Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

            // Only the first URL passed to execute is used.
            arrayPointRetraint = PosteManager.callAPIPoste(urls[0]);
            return arrayPointRetraint;
        }

        @Override
        protected void onPostExecute(ArrayList<PointRetraitAcheminement> pointRetraitAcheminement) {
            Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

            // A null or empty result from PosteManager leaves the basket and the pickup cell
            // exactly as they were. Otherwise only the first point of the list is used.
            if(pointRetraitAcheminement!= null && pointRetraitAcheminement.size() > 0)
            {
                PointRetraitAcheminement pointRetrait = pointRetraitAcheminement.get(0);
                if(pointRetrait != null)
                {
                    // This stores the point under the matching pickup type but does not change the
                    // basket's selected delivery type. Only the user's choice in onActivityResult
                    // does that.
                    if(pointRetrait.isPosteGet() == true)
                        LivraisonActivity.this.basketDelivery.modePosteColissimoBureauDePostePointRetraitSet(pointRetrait);
                    else
                        LivraisonActivity.this.basketDelivery.modePosteColissimoCommercantPointRetraitSet(pointRetrait);
                }

                // The old pickup row is removed before refilling, since the fill method appends.
                LinearLayout container = (LinearLayout) findViewById(R.id.LLToInsertPoste);
                container.removeAllViewsInLayout();

                LivraisonActivity.this.colissimoCommercantBureauDePosteCellFill();
                LivraisonActivity.this.updatePrices();
            }
        }
    }

    /**
     * quand le client google est connecté
     * @param bundle
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // Permission is checked again here; without it, no location lookup starts.
        if(AKPermissionService.Companion.permissionForLocation(this) != AKPermission.GRANTED)
            return;

        //On recherche le point le plus proche seulement si le mode corespondant est disponible
        if(basketDelivery.livraisonTypeIsAvailable(LivraisonType.colissimoCommercant)
                || basketDelivery.livraisonTypeIsAvailable(LivraisonType.colissimoBureauDePoste)){

            //on ne veut ni un mode colissimo commercant ou bureau de poste selectionné.
            if(basketDelivery.modePosteColissimoCommercantIsSelectedGet() == false
                    && basketDelivery.modePosteColissimoBureauDePosteIsSelectedGet() == false){
                /** on récupère la localisation via le service de localisation, le résultat arrive dans l'observer.
                 */
                AKLocationServiceGetLocationObserver locationObserver = new AKLocationServiceGetLocationObserver() {
                    @Override
                    public void success(@org.jetbrains.annotations.NotNull Location location) {
                        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
                        // The location is stored through AldalioHelper before it is used for
                        // the pickup point search.
                        AldalioHelper.setUserLocation(location);
                        handleNewLocation(location);
                    }
                    @Override
                    public void failure(@org.jetbrains.annotations.Nullable String message) {
                        // A location failure is only logged, and the pickup cell keeps its
                        // content.
                        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
                    }
                };
                AKLocationService service = new AKLocationService(locationObserver);
                service.startGettingLocation(this);
            }
        }
    }

    /** only for debug */
    @Override
    public void onConnectionSuspended(int i) {Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());}
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());}





    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivityKT to the front and closes every
     * activity above it in the task, this one included.
     */
    private void killAllParentActivities(){
        Intent intent = new Intent(this, MainActivityKT.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void showResultActivity(boolean isSuccessfull){

        // The stack is cleared back to the main screen first, so the result screen opens on top of
        // it. finish() then closes this activity.
        killAllParentActivities();

        Intent intent = new Intent(this, ResultOrderActivity.class);

        if(isSuccessfull)
            intent.putExtra("BasketResultOrderExtraMessage", "BasketResultOrderSuccess");
        startActivity(intent);
        OpenLinkingHelper.Companion.sendCheckout(getApplicationContext(), this.basketManager, 2);

        finish();
    }
}
