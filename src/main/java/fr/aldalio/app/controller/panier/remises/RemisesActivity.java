/*
 * Runs the discounts step of checkout. It lists the customer's valid purchase vouchers as
 * selectable rows, lets the user type or scan one gift card, and shows product, delivery, discount
 * and total amounts before the order is confirmed. The basket manager taken from the application
 * holds the chosen voucher and gift card. Row clicks and dialogs write to it and then call
 * updatePrices, which redraws every amount from it. Each inserted row carries its position as its
 * view id, and the click listeners use that id to find the matching radio button, so the button
 * lists must stay in the same order as the rows on screen.
 */
package fr.aldalio.app.controller.panier.remises;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.PermissionChecker;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.controller.MainActivityKT;
import fr.aldalio.app.controller.panier.paiement.controller.PaiementActivity;
import fr.aldalio.app.controller.panier.result.ResultOrderActivity;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.helper.BasketManager;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.PriceHelper;
import fr.aldalio.app.helper.TraceHelper;
import fr.aldalio.app.model.account.BonAchat;
import fr.aldalio.app.model.account.CarteCadeau;
import fr.aldalio.app.model.account.CompteClient;
import fr.aldalio.app.model.basket.BasketDelivery;
import fr.aldalio.app.model.basket.BasketLoaderForGettingOrderID;
import fr.aldalio.app.model.basket.LoaderWithSuccessAndFailureWithMessage;
import fr.aldalio.app.view.LoadingDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class RemisesActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity {

    /**
     * Shared basket state taken from the application object; every listener here reads from or
     * writes to it, and updatePrices derives all displayed amounts from it.
     */
    BasketManager basketManager;
    BasketDelivery basketDelivery;
    /**
     * Customer account whose valid vouchers are listed; the position of a voucher in
     * getBonsAchatValid is also the view id of its row.
     */
    CompteClient compte;

    TextView frais_livraison;
    TextView frais_produit;
    Button commanderButton;

    /**
     * Radio buttons of the voucher rows in insertion order; entry i belongs to the row whose view
     * id is i.
     */
    ArrayList<RadioButton> radioButtonBonAchatGroup;
    /**
     * Radio buttons of the gift card rows; carteCadeauRemove removes the same index from this list
     * and from the children of LLToInsertCarteCadeau, so both must stay aligned.
     */
    ArrayList<RadioButton> radioButtonCarteCadeauGroup;

    LinearLayout ll_CarteCadeau;
    LinearLayout ll_add_carte_cadeau;

    View.OnClickListener onBonAchatClickListener;
    View.OnClickListener onCarteCadeauClickListener;

    /**
     * Overlay made visible over the gift card section when CarteCadeau.carteCadeauCanBeSelected
     * reports that no card may be used with the current basket.
     */
    RelativeLayout carteCadeauMaskOverView;

    /**
     * Entry dialog for a gift card, built on first display and then reused, so text typed into it
     * is kept between openings.
     */
    Dialog carteCadeauPopup;
    EditText carteCadeauPopup_code;
    EditText carteCadeauPopup_cvv;
    private LoadingDialogFragment loadingView;

    /**
     * Code and CVV kept outside the dialog: a scan writes the code here, and the CVV typed so far
     * is saved here before the scanner starts.
     */
    String carteCadeauCode = "";
    String carteCadeauCVV = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        setContentView(R.layout.activity_basket_remises);
        // Basket, delivery and account come from the application object rather than from the
        // intent, so this screen works on the same instances as the other checkout screens.
        basketManager = ((Aldalio) getApplication()).basketManagerGet();
        basketDelivery = basketManager.basketDeliveryGet();
        compte = ((Aldalio) getApplication()).compteClientGet();

        setTitle(R.string.remiseTitle);
        onCreateBackButton();

        ll_CarteCadeau = findViewById(R.id.ll_CarteCadeau);
        ll_add_carte_cadeau = findViewById(R.id.ll_add_carte_cadeau);
        frais_livraison = findViewById(R.id.frais_livraison);
        frais_produit = findViewById(R.id.frais_produit);

        carteCadeauMaskOverView = findViewById(R.id.remises_carte_cadeau_mask);
        commanderButton = findViewById(R.id.but_commander);


        // Confirming shows the loading dialog and asks the basket manager for an order ID.
        // loadingView is assigned at the end of onCreate, and clicks can only arrive after
        // onCreate returns.
        commanderButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentManager fm = getSupportFragmentManager();
                // Loading
                loadingView.show(fm, "");

                basketManager.orderConfirmedAndGetOrderID(new BasketLoaderForGettingOrderID() {
                    @Override
                    public void success() {
                        loadingView.dismiss();
                        // Payment is skipped only when nothing is left to pay and at least one
                        // discount source was used. For example, a 30,00 € basket fully covered by
                        // a 30,00 € gift card goes to the result screen, while a zero total with
                        // no voucher, card or advantage code still opens PaiementActivity.
                        if(basketManager.basketTotalAmountToPay() == 0.0f && (basketManager.bonsGetTotalAmount() != 0.0 || basketManager.getCarteCadeauAmountToUse() != 0.0 || basketManager.codeAvantageGetTotalAmount() != 0.0)) {
                            basketManager.paylineObjectGet().paymentConfirmedByCarteCadeauOrBonAchatOrCodeAvantage();
                            showResultActivity();
                        }
                        else {
                            Intent intent = new Intent(RemisesActivity.this, PaiementActivity.class);
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void successWithErrorInOrderID(@NotNull String message) {
                        loadingView.dismiss();
                        basketManager.reinitBasket();

                        // Synchro panier
                        basketManager.synchPanierWithNoFurtherAction();

                        AlertDialog alertDialog = new AlertDialog.Builder(RemisesActivity.this).create();
                        alertDialog.setTitle(getString(R.string.erreur));
                        alertDialog.setMessage(message);
                        alertDialog.setCancelable(false);

                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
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
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                });


            }
        });

        setupCGV();

        ((LinearLayout)findViewById(R.id.add_carte_cadeau)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showModaleCarteCadeau();
            }
        });

        // Voucher rows act as a radio group that can be emptied. The view id is the voucher's
        // index. With rows 0, 1 and 2 and row 1 checked, clicking row 1 leaves none checked and
        // stores a null voucher; clicking row 2 checks only row 2 and stores voucher 2.
        onBonAchatClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Boolean wasChecked = radioButtonBonAchatGroup.get(view.getId()).isChecked();

                for (RadioButton radioButton : radioButtonBonAchatGroup) {
                    radioButton.setChecked(false);
                }

                radioButtonBonAchatGroup.get(view.getId()).setChecked(!wasChecked);
                BonAchat bonAchat = null;
                if (!wasChecked) {
                    bonAchat = compte.getBonsAchatValid().get(view.getId());
                }

                basketManager.bonAchatSet(bonAchat);

                // A voucher change can make the gift card unusable. In that case the section is
                // masked and the card in row 0 is dropped through carteCadeauRemove, which also
                // clears the basket's card.
                if (CarteCadeau.carteCadeauCanBeSelected(basketManager)) {
                    carteCadeauMaskOverView.setVisibility(View.GONE);
                } else {
                    carteCadeauMaskOverView.setVisibility(View.VISIBLE);
                    carteCadeauRemove(0);
                }

                updatePrices();
            }
        };

        radioButtonBonAchatGroup = new ArrayList<>();

        // A gift card row opens the removal dialog for its own index. updatePrices runs right
        // away, and it runs again from carteCadeauRemove if the user deletes the card.
        onCarteCadeauClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showModaleCarteCadeauRemove(view.getId());
                updatePrices();
            }
        };

        radioButtonCarteCadeauGroup = new ArrayList<>();

        // The setup methods run only after both listeners and both lists exist, because every row
        // they build gets one of those listeners and adds its button to one of those lists.
        setupBonAchatsView();
        setupCarteCadeauView();
        updatePrices();

        loadingView = LoadingDialogFragment.newInstance(getString(R.string.loading));

    }

    @Override
    public boolean onOptionsItemSelected(@NotNull MenuItem item) {
        // The toolbar arrow and the back key both end the screen with RESULT_OK and an empty
        // intent.
        if (item.getItemId() == android.R.id.home) { // Appui sur la fléche retour dans la toolbar
            setResult(Activity.RESULT_OK, new Intent());
            finish();
            return true ;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    /**
     * Builds the entry dialog once. The code and CVV fields are filled from the saved values only
     * at creation, and later calls just show the existing dialog.
     */
    public void showModaleCarteCadeau()
    {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        if (carteCadeauPopup == null)
        {
            carteCadeauPopup = new Dialog(this);
            carteCadeauPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
            carteCadeauPopup.setCanceledOnTouchOutside(true);
            carteCadeauPopup.setContentView(R.layout.modal_carte_cadeau);
            carteCadeauPopup_code = carteCadeauPopup.findViewById(R.id.editText_code_carte);
            carteCadeauPopup_cvv = carteCadeauPopup.findViewById(R.id.editText_code);

            carteCadeauPopup_code.setText(carteCadeauCode);
            carteCadeauPopup_cvv.setText(carteCadeauCVV);

            carteCadeauPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    carteCadeauPopup.dismiss();
                }
            });

            TextView scanner = carteCadeauPopup.findViewById(R.id.scanner);
            scanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Check if we need to ask a permission
                    if (PermissionChecker.checkSelfPermission(RemisesActivity.this,
                            Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {

                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(RemisesActivity.this,
                                new String[]{Manifest.permission.CAMERA},
                                12);

                    }
                    else {
                        // The CVV is copied into a field before the scanner activity takes over,
                        // so it is kept if the dialog has to be rebuilt when the result comes
                        // back.
                        carteCadeauCVV = carteCadeauPopup_cvv.getText().toString();
                        IntentIntegrator intentIntegrator = new IntentIntegrator(RemisesActivity.this);
                        intentIntegrator.setOrientationLocked(false);
                        intentIntegrator.initiateScan();
                    }


                }
            });

            Button but_valider_code_avantage = carteCadeauPopup.findViewById(R.id.but_valider_code_avantage);
            but_valider_code_avantage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView errorMessage_textView = carteCadeauPopup.findViewById(R.id.errorMessage_textView);
                    TextView descriptionMessage_textView = carteCadeauPopup.findViewById(R.id.descriptionMessage_textView);

                    String textForFirstEditText = carteCadeauPopup_code.getText().toString();
                    String textForSecondEditText = carteCadeauPopup_cvv.getText().toString();

                    // The empty-input error appears only when both fields are empty. If just one
                    // is filled, the pair is still sent to checkGiftCard.
                    if (textForFirstEditText.equals("") && textForSecondEditText.equals("")) {
                        errorMessage_textView.setText(R.string.remises_carte_cadeau_error_empty);
                        errorMessage_textView.setVisibility(View.VISIBLE);
                        descriptionMessage_textView.setVisibility(View.GONE);
                    } else {

                        checkGiftCard(textForFirstEditText, textForSecondEditText);
                    }
                }


            });
            carteCadeauPopup.getWindow().setBackgroundDrawable(null);
        }
        carteCadeauPopup.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        // 12 is the request code used by the scanner button. A refusal or an empty result does
        // nothing, and the user stays on the dialog.
        if(requestCode == 12) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Camera permission granted: launch the scan
                IntentIntegrator intentIntegrator = new IntentIntegrator(RemisesActivity.this);
                intentIntegrator.setOrientationLocked(false);
                intentIntegrator.initiateScan();

            }
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that do not come from the scanner, and
        // those go to the superclass. A scan that returns no contents is ignored.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            if (scanResult.getContents() != null) {
                handleScanResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

     /**
      * Stores the scanned code and puts it into the dialog's code box. If the dialog has never
      * been built, it is created instead, and creation copies the saved code into that box.
      */
     private void handleScanResult(int requestCode, int resultCode, Intent data) {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult == null) {
            return;
        }
        String resultContents = scanResult.getContents();
        if (resultContents != null) {
            carteCadeauCode = resultContents;
            if (carteCadeauPopup == null) {
                showModaleCarteCadeau();
            }
            else
            {
                carteCadeauPopup_code.setText(carteCadeauCode);
            }
        }
    }

    /**
     * Tapping the conditions row opens the terms page in an external viewer through ACTION_VIEW.
     * The loading dialog is shown and dismissed within the same click handler, around
     * startActivity.
     */
    private void setupCGV(){
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll_condition);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getSupportFragmentManager();
                final LoadingDialogFragment loadingActivity = LoadingDialogFragment.newInstance(getString(R.string.loading));
                loadingActivity.show(fm, "");

                String url = "https://www.shop.example/cgv";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                loadingActivity.dismiss();
            }
        });
    }

    /**
     * Wraps the code and CVV in a CarteCadeau and has the basket manager validate it. The
     * callbacks decide from the card's value whether it is accepted.
     */
    public void checkGiftCard(String code, String cvv) {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        final CarteCadeau carteCadeau = new CarteCadeau(code, cvv);

        basketManager.carteCadeauValidate(carteCadeau, new LoaderWithSuccessAndFailureWithMessage() {
            @Override
            public void success() {
                // A card with a zero balance is refused with a dialog, and the entry dialog stays
                // open so another code can be tried.
                if(carteCadeau.getValeur() == 0.0){
                    new AlertDialog.Builder(RemisesActivity.this)
                            .setTitle("Erreur")
                            .setMessage(getString(R.string.remises_carte_cadeau_carteCadeauSolde0))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            })

                            .create()
                            .show();

                } else {
                    // On acceptance the entry dialog is closed and its messages are reset to the
                    // description state for its next opening, and then the card row is added.
                    carteCadeauPopup.dismiss();
                    TextView errorMessage_textView = carteCadeauPopup.findViewById(R.id.errorMessage_textView);
                    TextView descriptionMessage_textView = carteCadeauPopup.findViewById(R.id.descriptionMessage_textView);
                    descriptionMessage_textView.setVisibility(View.VISIBLE);
                    errorMessage_textView.setVisibility(View.GONE);
                    addCarteCadeau(carteCadeau);
                }
            }

            @Override
            public void failure(String message) {
                new AlertDialog.Builder(RemisesActivity.this)
                        .setTitle("Erreur")
                        .setMessage(message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        })

                        .create()
                        .show();
            }
        });

    }

    /**
     * Removing the radio button and the layout child at the same index keeps the list aligned with
     * the rows. This happens only when the basket holds a card, but the basket's card is cleared
     * and the add section is shown in every case.
     */
    private void carteCadeauRemove(int index){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        if (basketManager.getCarteCadeau() != null)
        {
            radioButtonCarteCadeauGroup.remove(index);
            ((LinearLayout)(findViewById(R.id.LLToInsertCarteCadeau))).removeViewAt(index);
            // The entry popup only exists if it was opened during this session
            if (carteCadeauPopup != null) {
                carteCadeauPopup.dismiss();
            }
            updatePrices();
        }
        basketManager.setCarteCadeau(null);
        ll_CarteCadeau.setVisibility(View.GONE);
        ll_add_carte_cadeau.setVisibility(View.VISIBLE);
    }

    /**
     * Uses a new local dialog on each call, separate from the entry dialog field. It returns
     * before showing anything if the basket has no card.
     */
    public void showModaleCarteCadeauRemove(final int index)
    {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        final Dialog carteCadeauPopup = new Dialog(this);
        carteCadeauPopup.setCanceledOnTouchOutside(true);
        carteCadeauPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        carteCadeauPopup.setContentView(R.layout.modal_carte_cadeau_remove);

        TextView solde_de = carteCadeauPopup.findViewById(R.id.solde_de);
        TextView numero = carteCadeauPopup.findViewById(R.id.numero);
        TextView utilisable = carteCadeauPopup.findViewById(R.id.utilisable);
        TextView delete = carteCadeauPopup.findViewById(R.id.delete);
        if (basketManager.getCarteCadeau() == null)
        {
            return;
        }
        CarteCadeau carteCadeau = basketManager.getCarteCadeau();

        solde_de.setText(getString(R.string.solde_de) + " " + PriceHelper.formatPriceForFrance(carteCadeau.getValeur()));
        numero.setText(getString(R.string.numero_ann) + carteCadeau.getCode());
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        utilisable.setText("Utilisable jusqu'au " + dateFormat.format(carteCadeau.getDateValidite()));

        carteCadeauPopup.setCanceledOnTouchOutside(true);
        carteCadeauPopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                carteCadeauPopup.dismiss();
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                carteCadeauRemove(index);
                carteCadeauPopup.dismiss();
            }
        });

        carteCadeauPopup.getWindow().setBackgroundDrawable(null);
        carteCadeauPopup.show();
    }

    /**
     * Marks the card as checked, so that setupCarteCadeauView checks its radio button when the
     * section is rebuilt. The card is stored in the basket, and a row is appended whose id is the
     * current list size, which is also its index.
     */
    public void addCarteCadeau(CarteCadeau carteCadeau)
    {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        carteCadeau.setCheck(true);
        basketManager.setCarteCadeau(carteCadeau);
        ll_CarteCadeau.setVisibility(View.VISIBLE);
        ll_add_carte_cadeau.setVisibility(View.GONE);

        LinearLayout basketRemisesCellInsert = (LinearLayout)findViewById(R.id.LLToInsertCarteCadeau);
        LayoutInflater myInflater = getLayoutInflater();


        View basketRemisesCell = myInflater.inflate(R.layout.row_basketremises_cell, basketRemisesCellInsert, false);
        basketRemisesCell.setBackgroundColor(Color.WHITE);


        basketRemisesCellInsert.addView(basketRemisesCell);

        TextView aliasTitle = basketRemisesCell.findViewById(R.id.aliasTitle);
        TextView adresse = basketRemisesCell.findViewById(R.id.adresse);
        RadioButton radioButtonChronopost = basketRemisesCell.findViewById(R.id.radioButtonChronopost);

        String soldede = getString(R.string.soldede) + " " + PriceHelper.formatPriceForFrance(carteCadeau.getValeur());
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        String utilisableJusqu = getString(R.string.utilisablejusqu) + " " + dateFormat.format(carteCadeau.getDateValidite());

        aliasTitle.setText(soldede);
        adresse.setText(utilisableJusqu);

        basketRemisesCell.setId(radioButtonCarteCadeauGroup.size());
        radioButtonCarteCadeauGroup.add(radioButtonChronopost);
        radioButtonChronopost.setChecked(true);

        updatePrices();
        basketRemisesCell.setOnClickListener(onCarteCadeauClickListener);
    }

    /**
     * Appends a gift card row with fixed sample text and keeps the same index-as-id rule. No card
     * is stored in the basket.
     */
    public void testAddCarteCadeau()
    {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        ll_CarteCadeau.setVisibility(View.VISIBLE);
        ll_add_carte_cadeau.setVisibility(View.GONE);

        LinearLayout basketRemisesCellInsert = (LinearLayout)findViewById(R.id.LLToInsertCarteCadeau);
        LayoutInflater myInflater = getLayoutInflater();


        View basketRemisesCell = myInflater.inflate(R.layout.row_basketremises_cell, basketRemisesCellInsert, false);


        basketRemisesCellInsert.addView(basketRemisesCell);

        TextView aliasTitle = basketRemisesCell.findViewById(R.id.aliasTitle);
        TextView adresse = basketRemisesCell.findViewById(R.id.adresse);
        RadioButton radioButtonChronopost = basketRemisesCell.findViewById(R.id.radioButtonChronopost);

        String soldede = getString(R.string.soldede) + " " + "10€";
        String utilisableJusqu = getString(R.string.utilisablejusqu) + " " + "21/10/2017";

        aliasTitle.setText(soldede);
        adresse.setText(utilisableJusqu);

        basketRemisesCell.setId(radioButtonCarteCadeauGroup.size());
        radioButtonCarteCadeauGroup.add(radioButtonChronopost);
        radioButtonChronopost.setChecked(true);

        updatePrices();
        basketRemisesCell.setOnClickListener(onCarteCadeauClickListener);
    }

    /**
     * Redraws every amount from the basket on each call, so callers only need to change basket
     * state before calling it.
     */
    public void updatePrices() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        TextView textViewBonAchat = (TextView)findViewById(R.id.textView_bon_achat);
        TextView fraisBonAchat = (TextView)findViewById(R.id.frais_bon_achat);
        TextView fraisCarteCadeau = (TextView)findViewById(R.id.frais_carte_cadeau);

        TextView totalPrix = (TextView)findViewById(R.id.totalPrix);
        frais_produit.setText(PriceHelper.formatPriceForFrance(basketManager.getTotalAmountOfProducts()));
        frais_livraison.setText(PriceHelper.formatPriceForFrance(basketDelivery.getFraisDeLivraison()));
        double carteCadeauAmount = basketManager.getCarteCadeauAmountToUse();
        // Positive discounts are shown with a leading minus. For example, a gift card amount of
        // 12.5 is displayed as the minus sign followed by the formatted 12.5, while zero is shown
        // without a sign.
        if(carteCadeauAmount > 0)
        {
            fraisCarteCadeau.setText("-" + PriceHelper.formatPriceForFrance(carteCadeauAmount));
        }
        else
        {
            fraisCarteCadeau.setText(PriceHelper.formatPriceForFrance(carteCadeauAmount));
        }
        BonAchat bonAchat = basketManager.bonAchatGet();
        // With no voucher selected, the voucher line is hidden and its amount is reset to zero, so
        // a later selection starts from a clean label.
        if (bonAchat == null) {
            fraisBonAchat.setVisibility(View.GONE);
            textViewBonAchat.setVisibility(View.GONE);
            fraisBonAchat.setText("0,00 €");
        }
        else if (bonAchat.getValeur() > 0)
        {
            fraisBonAchat.setVisibility(View.VISIBLE);
            textViewBonAchat.setVisibility(View.VISIBLE);
            fraisBonAchat.setText("-" + PriceHelper.formatPriceForFrance(bonAchat.getValeur()));
        }
        else
        {
            fraisBonAchat.setVisibility(View.VISIBLE);
            textViewBonAchat.setVisibility(View.VISIBLE);
            fraisBonAchat.setText(PriceHelper.formatPriceForFrance(bonAchat.getValeur()));
        }
        totalPrix.setText(PriceHelper.formatPriceForFrance(basketManager.basketTotalAmountToPay()));
    }

    /**
     * Appends one row per valid voucher to LLToInsertBonAchat without clearing the container
     * first. It is called once from onCreate, while the button list is still empty.
     */
    public void setupBonAchatsView() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        LinearLayout basketRemisesCellInsert = (LinearLayout)findViewById(R.id.LLToInsertBonAchat);
        int i = 0;
        LayoutInflater myInflater = getLayoutInflater();

        for (RadioButton radioButton : radioButtonBonAchatGroup) {
            radioButton.setChecked(false);
        }

        BonAchat bonAchat = basketManager.bonAchatGet();

        for (BonAchat bonAchatEUneCarte: compte.getBonsAchatValid()) {
            View basketRemisesCell = myInflater.inflate(R.layout.row_basketremises_cell, basketRemisesCellInsert, false);
            basketRemisesCellInsert.addView(basketRemisesCell);

            TextView aliasTitle = basketRemisesCell.findViewById(R.id.aliasTitle);
            TextView adresse = basketRemisesCell.findViewById(R.id.adresse);
            RadioButton radioButtonChronopost = basketRemisesCell.findViewById(R.id.radioButtonChronopost);

            String soldede = getString(R.string.bonachatde) + " " + PriceHelper.formatPriceForFrance(bonAchatEUneCarte.getValeur());
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            String utilisableJusqu = getString(R.string.utilisablejusqu) + " " + dateFormat.format(bonAchatEUneCarte.getDateValidite());

            aliasTitle.setText(soldede);
            adresse.setText(utilisableJusqu);

            basketRemisesCell.setId(radioButtonBonAchatGroup.size());
            radioButtonBonAchatGroup.add(radioButtonChronopost);
            // A row is checked when its value and validity date equal those of the basket's
            // voucher. The match is by those fields, so the stored voucher does not have to be the
            // same object as the account's entry.
            if (bonAchat != null && bonAchat.getValeur() == bonAchatEUneCarte.getValeur() && bonAchat.getDateValidite().equals(bonAchatEUneCarte.getDateValidite())) {
                radioButtonBonAchatGroup.get(i).setChecked(true);
            }


            basketRemisesCell.setOnClickListener(onBonAchatClickListener);
            i++;
        }
        int nbr = compte.getBonsAchatValid().size();
        // With more than one voucher, a label is shown. With none, the whole voucher section is
        // hidden. Otherwise the last row gets a white background.
        if (nbr > 1) {
            TextView label_un_seul_bon_achat = (TextView)findViewById(R.id.label_un_seul_bon_achat);
            label_un_seul_bon_achat.setVisibility(View.VISIBLE);
        }
        if(nbr == 0)
        {
            LinearLayout masterCont = (LinearLayout)findViewById(R.id.ll_bon_achat);
            masterCont.setVisibility(View.GONE);
        }
        else
        {
            View childView = basketRemisesCellInsert.getChildAt(basketRemisesCellInsert.getChildCount()-1);
            childView.setBackgroundColor(Color.WHITE);
        }

    }

    /**
     * Rebuilds the gift card section from the basket. The container is cleared first, and a single
     * row is added if the basket holds a card, checked according to the card's check flag.
     */
    public void setupCarteCadeauView() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        LinearLayout basketRemisesCellInsert = (LinearLayout)findViewById(R.id.LLToInsertCarteCadeau);
        int i = 0;
        LayoutInflater myInflater = getLayoutInflater();
        basketRemisesCellInsert.removeAllViews();
        for (RadioButton radioButton : radioButtonCarteCadeauGroup) {
            radioButton.setChecked(false);
        }

        CarteCadeau carteCadeau = basketManager.getCarteCadeau();

        if (carteCadeau != null) {
            ll_CarteCadeau.setVisibility(View.VISIBLE);
            ll_add_carte_cadeau.setVisibility(View.GONE);

            View basketRemisesCell = myInflater.inflate(R.layout.row_basketremises_cell, basketRemisesCellInsert, false);


            basketRemisesCellInsert.addView(basketRemisesCell);

            TextView aliasTitle = basketRemisesCell.findViewById(R.id.aliasTitle);
            TextView adresse = basketRemisesCell.findViewById(R.id.adresse);
            RadioButton radioButtonChronopost = basketRemisesCell.findViewById(R.id.radioButtonChronopost);

            String soldede = getString(R.string.soldede) + " " + PriceHelper.formatPriceForFrance(carteCadeau.getValeur());
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            String utilisableJusqu = getString(R.string.utilisablejusqu) + " " + dateFormat.format(carteCadeau.getDateValidite());

            aliasTitle.setText(soldede);
            adresse.setText(utilisableJusqu);

            // The id is the current list size. On the call from onCreate the list is empty, so the
            // row gets id 0, matching child position 0.
            basketRemisesCell.setId(radioButtonCarteCadeauGroup.size());
            radioButtonCarteCadeauGroup.add(radioButtonChronopost);
            if (carteCadeau.getCheck()) {
                radioButtonCarteCadeauGroup.get(i).setChecked(true);
            }


            basketRemisesCell.setOnClickListener(onCarteCadeauClickListener);
        }
        else {

            ll_CarteCadeau.setVisibility(View.GONE);
            ll_add_carte_cadeau.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Starting MainActivityKT with FLAG_ACTIVITY_CLEAR_TOP closes the activities above it in the
     * task when one already exists.
     */
    private void killAllParentActivities() {
        Intent intent = new Intent(this, MainActivityKT.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * The stack is cleared back to the main screen before the result screen opens, so back from
     * the result screen does not return to checkout. The extra tells the result screen the order
     * succeeded.
     */
    private void showResultActivity() {
        killAllParentActivities();

        Intent intent = new Intent(this, ResultOrderActivity.class);
        intent.putExtra("BasketResultOrderExtraMessage", "BasketResultOrderSuccess");
        startActivity(intent);
        finish();
    }
}
