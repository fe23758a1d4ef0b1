/*
 * Shows the shopping basket screen and keeps it in step with the shared BasketManager taken from
 * the Aldalio application. onCreate fetches or creates the manager, and onCreateView builds three
 * list adapters from its header messages, advantages and products. Product edits come back from
 * ProductInBasketAdapter callbacks, change the manager, then go through
 * ajoutPanierActionAfterProductsChanged, which sends the basket and reloads the lists when it
 * answers. onResume either redraws from the manager or, after a login started from the order
 * button, first sends the basket and then continues to the email check and the delivery screen.
 * The order button, the advantage code dialog, the Mégacarte birth date picker and the email popup
 * all write into the same manager before the views are redrawn.
 */
package fr.aldalio.app.controller.panier.produits.controllers;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.controller.MainActivityKT;
import fr.aldalio.app.controller.compte.login.LoginChoiceActivity;
import fr.aldalio.app.controller.panier.livraison.controller.LivraisonActivity;
import fr.aldalio.app.controller.panier.produits.view.CustomListView;
import fr.aldalio.app.controller.scanner.GenerateQRCodeActivity;
import fr.aldalio.app.helper.BasketManager;
import fr.aldalio.app.helper.BasketUtils;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.AldalioHelperKT;
import fr.aldalio.app.helper.OpenLinkingHelper;
import fr.aldalio.app.helper.PriceHelper;
import fr.aldalio.app.helper.TraceHelper;
import fr.aldalio.app.model.account.CompteClient;
import fr.aldalio.app.model.basket.BasketLoaderNicolas;
import fr.aldalio.app.model.basket.ProductInBasket;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class PanierFragment extends Fragment implements View.OnClickListener{

    ConstraintLayout panier_empty_content;
    RelativeLayout panier_content;
    Context context;

    LinearLayout ll_QRcode;
    LinearLayout ll_advantagesAll;
    LinearLayout ll_creation_megacarte;

    ScrollView scrollView;

    TextView textView_total_basket;

    TextView libTransportTextView;
    LinearLayout ll_code_avantage;
    LinearLayout ll_code_avantage_price;
    TextView label_code_avantage;
    TextView label_code_avantage_price;
    TextView textView_add_code_avantage;
    ImageView but_code_avantage_clear;
    LinearLayout codeAvantageView;

    Button commanderButton;
    Button but_commencer_achat;

    CustomListView productsListView;
    ProductInBasketAdapter productsListAdapter;
    BasketManager basketManager;
    CustomListView headerMessagesListView;
    MessagesAdapter headerMessagesAdapter;
    ImageView qrcodeImageView;
    View view;

    CustomListView avantagesListView;
    AdvantagesAdapter avantagesListAdapter;
    TextView megacarte_information_label;

    CompteClient compte;
    private boolean fromProduit = false;

    /**
     * Request code for the login screen started by the order button; onActivityResult only reacts
     * to this code with RESULT_OK.
     */
    private final int REQUEST_FOR_LOGIN = 1;

    public static PanierFragment newInstance() {
        return new PanierFragment();
    }

    /**
     * Animates the list's layout height from targetHeight down by hei pixels, requesting a layout
     * on every frame. For example targetHeight 600 and hei 120 give a height falling from 600 to
     * 480 over the given duration, with deceleration.
     */
    public void collapse(final ListView v, int duration, int targetHeight, int hei) {

        ValueAnimator animator = ValueAnimator.ofInt(targetHeight, targetHeight - hei);

        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.height = val;
                v.requestLayout();
            }
        });

        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(duration); // in ms
        animator.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        context = getActivity().getApplicationContext();
        Aldalio application = ((Aldalio) getActivity().getApplication());
        basketManager = application.basketManagerGet();
        if (basketManager == null) {
            application.basketManagerInit();
            basketManager = application.basketManagerGet();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        // The account is read again each time the view is built; a null account makes the order
        // button open the login screen instead of the delivery flow.
        compte = ((Aldalio) getActivity().getApplication()).compteClientGet();

        if(basketManager == null){
            ((Aldalio) getActivity().getApplication()).basketManagerInit();
        }

        this.view = inflater.inflate(R.layout.fragment_basket_products, container, false);
        context = getActivity().getApplicationContext();

        codeAvantageView = (LinearLayout) view.findViewById(R.id.ll_codeAvantageView);
        // The advantage code block starts hidden.
        codeAvantageView.setVisibility(View.GONE);
        textView_add_code_avantage = (TextView) view.findViewById(R.id.textView_add_code_avantage);
        label_code_avantage = (TextView) view.findViewById(R.id.label_code_avantage);
        label_code_avantage_price = (TextView) view.findViewById(R.id.textView_code_avantage_price);
        ll_code_avantage = (LinearLayout) view.findViewById(R.id.ll_code_avantage);
        ll_code_avantage_price = (LinearLayout) view.findViewById(R.id.ll_code_avantage_price);

        libTransportTextView = (TextView) view.findViewById(R.id.textView_libtransport);

        qrcodeImageView = (ImageView) view.findViewById(R.id.imageView2);
        qrcodeImageView.setImageResource(R.drawable.qr_code);

        panier_empty_content = (ConstraintLayout) view.findViewById(R.id.panier_empty_content);
        panier_content = (RelativeLayout) view.findViewById(R.id.panier_content);
        ll_advantagesAll = (LinearLayout) view.findViewById(R.id.ll_advantagesAll);
        ll_creation_megacarte = (LinearLayout) view.findViewById(R.id.ll_creation_megacarte);
        megacarte_information_label = (TextView) view.findViewById(R.id.megacarteCreation_label);
        ll_QRcode = (LinearLayout) view.findViewById(R.id.ll_QRcode);

        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        // Posting defers the scroll until the view is laid out, so the basket opens at its top
        // once its lists are measured.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, 0);
            }
        });

        textView_total_basket = (TextView) view.findViewById(R.id.textView_total_basket);

        commanderButton = (Button) view.findViewById(R.id.but_commander);
        commanderButton.setOnClickListener(this);

        but_commencer_achat = (Button) view.findViewById(R.id.but_commencer_achat);
        but_commencer_achat.setOnClickListener(this);

        headerMessagesListView = view.findViewById(R.id.listview_messages);
        // The three adapters start from the manager's current lists; refreshProductsOnly later
        // clears and refills them from the manager.
        headerMessagesAdapter = new MessagesAdapter(context, basketManager.headerMessagesGet());
        headerMessagesListView.setAdapter(headerMessagesAdapter);

        avantagesListView = (CustomListView) view.findViewById(R.id.advantagesListView);
        avantagesListAdapter = new AdvantagesAdapter(context, basketManager.getAdvantages());
        avantagesListView.setAdapter(avantagesListAdapter);

        productsListView = view.findViewById(R.id.listview_productsBasket);
        productsListAdapter = new ProductInBasketAdapter(getActivity(), basketManager.productsGet());
        productsListAdapter.setOnDataChangeListener(new ProductInBasketAdapter.OnDataChangeListener() {

            @Override
            public void removeItem(final int position) {
                Log.v("PanierFragment", "removeItem");
                final View currentView = productsListView.getChildAt(position);

                // Moves a row from one removed-row height below its place back up to it, over 100
                // ms.
                TranslateAnimation animate = new TranslateAnimation(1, 1, currentView.getHeight(), 0);
                animate.setDuration(100);

                int lastHeight = BasketUtils.getListViewWidth(productsListView);
                basketManager.removeProductInBasket(position);

                // An empty basket switches to the empty layout. If the fragment was opened from a
                // product screen, the host activity is also closed.
                if(basketManager.productsGet().size() == 0){
                    emptyViewSetVisibility();
                    if(fromProduit){
                        getActivity().finish();
                    }

                }else{
                    // Shrink the list and slide up the rows that followed the removed one
                    collapse(productsListView, 100, lastHeight, currentView.getHeight());
                    // After removal the rows from position onward are the ones that followed the
                    // deleted row, so each is slid up into the gap.
                    for(int i = position; i< basketManager.productsGet().size();i++) {
                        productsListView.getChildAt(i).startAnimation(animate);
                    }
                }
                ajoutPanierActionAfterProductsChanged();
            }

            @Override
            public void quantityChanged(String productBrCode, int qty) {
                Log.v("PanierFragment", "quantityChanged");
                boolean result = basketManager.changeQuantity(productBrCode, qty);
                if(result) {
                    updateTotalPrice();
                    ajoutPanierActionAfterProductsChanged();

                }else if(getActivity() != null) {
                    AldalioHelperKT.Companion.showToast("La quantité n'a pas pu être changée", getActivity());
                }
            }

            @Override
            public void updateItemCheckbox(int position, Boolean checked) {
                Log.v("PanierFragment", "updateItemCheckbox");
                if(position >= (basketManager.productsGet()).size()){
                    return;
                }
                ProductInBasket productInBasket = (basketManager.productsGet()).get(position);
                if(productInBasket.getGarantieExtensionDeGarantie().getAccessible()){
                    productInBasket.getGarantieExtensionDeGarantie().isSelectedByUserSet(checked);
                }

                if(productInBasket.getGarantieJeuIndestructible().getAccessible()){
                    productInBasket.getGarantieJeuIndestructible().isSelectedByUserSet(checked);
                }

                updateTotalPrice();
                ajoutPanierActionAfterProductsChanged();
            }

            @Override
            public void setOrientation(Boolean lock) {
                if(lock)
                    getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else
                    getActivity().setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        });
        productsListView.setAdapter(productsListAdapter);
        productsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) { }

        });
        productsListView.setClickable(true);

        textView_add_code_avantage = (TextView) view.findViewById(R.id.textView_add_code_avantage);
        textView_add_code_avantage.setOnClickListener(this);

        but_code_avantage_clear = (ImageView) view.findViewById(R.id.but_code_avantage_clear);
        but_code_avantage_clear.setImageResource(R.drawable.ic_clear);
        but_code_avantage_clear.setOnClickListener(this);

        ll_QRcode.setOnClickListener(this);
        ll_creation_megacarte.setOnClickListener(this);

        libTransportTextView.setText(basketManager.basketDeliveryGet().defaultDeliveryMessageGet());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        Aldalio application = (Aldalio) getActivity().getApplication();
        // This flag is set by the order button before opening the login screen. When it is still
        // set, the basket is sent first, so the server gets the items added or removed while
        // logged out, and the Mégacarte creation row stays hidden meanwhile.
        if (application.nextLoginForBasketWithNoSyncButAddedOrDeletedGet()) {
            ll_creation_megacarte.setVisibility(View.GONE);
            basketManager.ajoutPanier(new BasketLoaderNicolas() {
                @Override
                public void success() {
                    Log.d("BasketManager", "Ajout panier success on sending elements to the server for user connection while in basket");
                    // On success the whole screen is redrawn. The flag is cleared and the email
                    // check / delivery flow resumes only if the fragment is still attached when
                    // the answer arrives.
                    PanierFragment.this.refreshAllView();
                    if(getActivity() == null) {
                        return;
                    }
                    ((Aldalio)(getActivity().getApplication())).nextLoginForBasketWithNoSyncButAddedOrDeletedSet(false);
                    PanierFragment.this.checkIfEmailEmptyAndDisplayDeliveryActivity();
                }

                @Override
                public void failure() {
                    // On failure the flag is cleared so the next resume does not send again, but
                    // the screen is not redrawn and the delivery flow does not start.
                    Log.d("BasketManager", "Ajout panier failed on sending elements to the server for user connection while in basket");
                    if (getActivity() == null) {
                        return;
                    }
                    ((Aldalio)(getActivity().getApplication())).nextLoginForBasketWithNoSyncButAddedOrDeletedSet(false);
                }
            });
        } else {
            refreshAllView();
        }

    }

    @Override
    public void onClick(View view) {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        switch (view.getId()) {
            case R.id.but_code_avantage_clear:
                // Clearing the code empties it and zeroes its sum. The redraw then shows the "add
                // code" link again, because codeAvantageSetVisibility only shows a code that is
                // non-empty with a non-zero amount.
                basketManager.setAdvantageCode("");
                basketManager.setAdvantageSum(0);
                refreshAllView();
                break;
            case R.id.but_commander:
                // Without an account the login screen opens for a result. Both flags are set so
                // onResume, after returning, syncs the basket and continues the order. The early
                // return keeps the delivery check from running without an account.
                if (compte == null) {
                    startActivityForResult(new Intent(getActivity(), LoginChoiceActivity.class), REQUEST_FOR_LOGIN);
                    ((Aldalio)(getActivity().getApplication())).userIsOnTheBasketOnlySet(true);
                    ((Aldalio)(getActivity().getApplication())).nextLoginForBasketWithNoSyncButAddedOrDeletedSet(true);
                    return;

                }
                checkIfEmailEmptyAndDisplayDeliveryActivity();
                break;
            case R.id.but_commencer_achat:
                if (getActivity() == null) {
                    return;
                }
                // Switching to the catalogue only works when the host is MainActivityKT; any other
                // host ignores the button.
                if(getActivity() instanceof MainActivityKT){
                    ((MainActivityKT) getActivity()).changeToCatalogueFragment();
                }

                break;
            case R.id.ll_QRcode:
                Intent intent = new Intent(context, GenerateQRCodeActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_creation_megacarte:

                Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // The picked date is kept in the fields so the picker reopens on it.
                        // DatePicker months are zero-based: picking 7 May 1990 gives month 4,
                        // stored as "1990-5-7" in the manager and shown as "7/5/1990".
                        birthDay = day;
                        birthMonth = month;
                        birthYear = year;
                        Log.v("PanierFragment", "Megacarte date set");
                        String date = year + "-" + (month+1) + "-" + day;
                        String dateLabel = day + "/" + (month+1) + "/" + year;
                        basketManager.megacarteInformationSet(date);
                        megacarteInformationLabelSet(dateLabel);
                    }
                };

                final DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                        R.style.CustomDatePickerDialogTheme,
                        dateSetListener,
                        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

                dialog.getDatePicker().setCalendarViewShown(false);

                // Birth dates are limited to the last 100 years up to now; the picker opens on
                // today unless a date was already chosen.
                final Calendar minDate = Calendar.getInstance();
                minDate.add(Calendar.YEAR, -100);
                dialog.getDatePicker().setMinDate(minDate.getTime().getTime());
                dialog.getDatePicker().setMaxDate(new Date().getTime());

                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        // Button colours can only be set once the dialog is shown, because
                        // getButton needs the dialog's views to exist.
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.blue_primary));
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.blue_primary));
                    }
                });

                // A day of 0 means no date was chosen yet, since real days run from 1 to 31.
                if(birthDay != 0) {
                    dialog.getDatePicker().init(birthYear, birthMonth, birthDay, null);
                }

                dialog.show();
                break;
            case R.id.textView_add_code_avantage:
                showModaleCodeAvantage();
                break;
            default:
                break;
        }
    }

    /**
     * Goes on to delivery unless both the basket email and the account email are empty, in which
     * case the email is asked for first. Without an account nothing happens.
     */
    private void checkIfEmailEmptyAndDisplayDeliveryActivity(){
        if(compte == null){
            return;
        }

        if(basketManager.emailGet().isEmpty() &&
                compte.isEmailNullOrEmpty()){
            popupForMailShow();

        }else{
            showDeliveryView();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged (newConfig);
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        productsListView.onMesureR = true;
        headerMessagesListView.onMesureR = true;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // Android delivers this result before onResume, so the account is set again here before
        // onResume's basket sync path calls the delivery check. The account screen is refreshed
        // through the host activity or, inside PanierActivity, through the application.
        if(requestCode == REQUEST_FOR_LOGIN && resultCode == Activity.RESULT_OK){
            compte = ((Aldalio)(getActivity().getApplication())).compteClientGet();
            if(getActivity() instanceof MainActivityKT){
                ((MainActivityKT) getActivity()).refreshCompteFragment();
            }else if(getActivity() instanceof PanierActivity){
                ((Aldalio)(getActivity().getApplication())).refreshCompteFragment();
            }
        }

    }

    /**
     * Called after a product is removed, a quantity changes or a guarantee checkbox toggles.
     * Callers that run updateTotalPrice first must do so before this call, since updateTotalPrice
     * would otherwise re-enable the button during the send.
     */
    private void ajoutPanierActionAfterProductsChanged(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        // The order button stays disabled while the basket is being sent. A successful answer
        // re-enables it and reloads the lists from the manager; a failure reloads them too (an
        // error reply has emptied the basket), which sets the button again, and shows a message.
        validateButtonSetEnabled(false);
        basketManager.ajoutPanier(new BasketLoaderNicolas() {
            @Override
            public void success() {
                validateButtonSetEnabled(true);
                refreshProductsOnly();
            }

            @Override
            public void failure() {
                refreshProductsOnly();
                if (getActivity() != null) {
                    AldalioHelperKT.Companion.showToast("Le panier n'a pas pu être mis à jour", getActivity());
                }
            }
        });
    }

    /**
     * Builds a dialog for entering an advantage code. A text watcher shows the "ko" message while
     * the field is empty and the "ok" message otherwise, and the validate button applies the same
     * test before storing the code.
     */
    public void showModaleCodeAvantage() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        final Dialog dialog_ca = new Dialog(getActivity());
        dialog_ca.setCanceledOnTouchOutside(true);
        dialog_ca.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_ca.setContentView(R.layout.modal_code_avantage);

        final EditText editText_code_avantage = (EditText) dialog_ca.findViewById(R.id.editText_code_avantage);
        editText_code_avantage.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence textEditText, int start, int before, int count) {
                TextView memberNumber_ko = (TextView) dialog_ca.findViewById(R.id.textView_ca_ko);
                TextView memberNumber_ok = (TextView) dialog_ca.findViewById(R.id.textView_ca_ok);

                if (textEditText.toString().equals("")) {
                    memberNumber_ko.setVisibility(View.VISIBLE);
                    memberNumber_ok.setVisibility(View.GONE);
                } else {
                    memberNumber_ok.setVisibility(View.VISIBLE);
                    memberNumber_ko.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard for typing in the dialog; the dismiss listener toggles it back
        // and hides it.
        imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
        dialog_ca.setCanceledOnTouchOutside(true);

        dialog_ca.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Any exception while hiding the keyboard is ignored so that dismissing still
                // completes, for example when the fragment's view is already gone.
                try {
                    imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                    imm.hideSoftInputFromInputMethod(PanierFragment.this.getView().getWindowToken(), 0);
                }catch (Exception ignore){}
                dialog_ca.dismiss();

            }
        });

        Button but_valider_code_avantage = (Button) dialog_ca.findViewById(R.id.but_valider_code_avantage);
        but_valider_code_avantage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                TextView memberNumber_ko = (TextView) dialog_ca.findViewById(R.id.textView_ca_ko);
                TextView memberNumber_ok = (TextView) dialog_ca.findViewById(R.id.textView_ca_ok);

                String code = editText_code_avantage.getText().toString();

                // An empty code keeps the dialog open with the error message. A non-empty code is
                // stored in the manager and its amount is requested from it before the dialog
                // closes.
                if (code.equals("")) {
                    memberNumber_ko.setVisibility(View.VISIBLE);
                    memberNumber_ok.setVisibility(View.GONE);
                } else {
                    memberNumber_ok.setVisibility(View.VISIBLE);
                    memberNumber_ko.setVisibility(View.GONE);

                    basketManager.setAdvantageCode(code);
                    basketManager.getAdvantageSumWithAdvantageCode(code);
                    dialog_ca.dismiss();
                }
            }
        });

        adjustDialog(dialog_ca);
        // Removing the window background leaves only the layout's own background visible around
        // the content.
        dialog_ca.getWindow().setBackgroundDrawable(null);
        dialog_ca.show();
    }

    /**
     * When set to true, removing the last product closes the host activity.
     */
    public void fromProduitSet(boolean isFromProduitActivity) {
        this.fromProduit = isFromProduitActivity;
    }

    /**
     * Last birth date picked in the Mégacarte dialog, in DatePicker form (zero-based month); all
     * three stay 0 until a date is chosen.
     */
    int birthDay;
    int birthMonth;
    int birthYear;

    /**
     * Shows the formatted products total and enables ordering unless the delivery info reports no
     * delivery mode, whatever state the button had before.
     */
    private void updateTotalPrice() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        textView_total_basket.setText(PriceHelper.formatPriceForFrance(basketManager.getTotalAmountOfProducts()));
        validateButtonSetEnabled(!basketManager.basketDeliveryGet().noDeliveryMode());
    }

    /**
     * A disabled button is also drawn at half opacity, so the state is visible.
     */
    private void validateButtonSetEnabled(boolean enabled){
        commanderButton.setEnabled(enabled);
        if(enabled) {
            commanderButton.setAlpha(1.f);
        }else{
            commanderButton.setAlpha(.5f);
        }
    }

    /**
     * The whole advantages section is hidden only when there are no advantages and no Mégacarte to
     * create. Its Mégacarte and QR code rows are then set on their own.
     */
    private void avantagesViewSetVisibility() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        if(basketManager.getAdvantages().size() < 1 && !basketManager.getCreationMegacarte()) {
            ll_advantagesAll.setVisibility(View.GONE);
        }else {
            ll_advantagesAll.setVisibility(View.VISIBLE);
        }

        creationMegacarteSetVisibility();
        qrCodeViewSetVisibility();
    }

    private void creationMegacarteSetVisibility(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        if(basketManager.getCreationMegacarte()) {
            ll_creation_megacarte.setVisibility(View.VISIBLE);
        }else{
            ll_creation_megacarte.setVisibility(View.GONE);
        }
    }

    private void qrCodeViewSetVisibility(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        if(basketManager.qrCodeShouldBeDisplayed()) {
            ll_QRcode.setVisibility(View.VISIBLE);
        }else{
            ll_QRcode.setVisibility(View.GONE);
        }
    }

    /**
     * A code is shown only when it is non-null, non-empty and its total amount is not 0. In every
     * other case the manager's code and sum are reset, so a code worth 0 is dropped on the next
     * redraw.
     */
    private void codeAvantageSetVisibility() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        String advantageCode = basketManager.getAdvantageCode();
        double price = basketManager.codeAvantageGetTotalAmount();

        if (advantageCode != null && !advantageCode.equals("") && price != 0) {

            textView_add_code_avantage.setVisibility(View.GONE);
            ll_code_avantage_price.setVisibility(View.VISIBLE);
            label_code_avantage_price.setVisibility(View.VISIBLE);
            // The amount is written as the raw double text, not through PriceHelper like the
            // basket total.
            label_code_avantage_price.setText(String.valueOf(basketManager.codeAvantageGetTotalAmount()));
            ll_code_avantage.setVisibility(View.VISIBLE);
            label_code_avantage.setText(advantageCode);
        } else {
            textView_add_code_avantage.setVisibility(View.VISIBLE);
            ll_code_avantage.setVisibility(View.GONE);
            label_code_avantage_price.setVisibility(View.GONE);
            ll_code_avantage_price.setVisibility(View.GONE);
            label_code_avantage.setText("");

            basketManager.setAdvantageSum(0);
            basketManager.setAdvantageCode("");
        }
    }


    private void adjustDialog(Dialog dialog) {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // The dialog takes three quarters of the screen width; on a 1080-pixel-wide screen that is
        // 810 pixels.
        lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.75);
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Switches between the empty-basket layout and the basket content by the manager's product
     * count.
     */
    private void emptyViewSetVisibility() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        if (basketManager.productsGet().size() == 0) {
            panier_empty_content.setVisibility(View.VISIBLE);
            panier_content.setVisibility(View.GONE);
        } else {
            panier_empty_content.setVisibility(View.GONE);
            panier_content.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads the adapters from the manager after a basket send. BasketUtils.getListViewSize is
     * called on each list right after its adapter is refilled. The total is refreshed last, which
     * also sets the order button from the delivery mode.
     */
    private void refreshProductsOnly(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        emptyViewSetVisibility();

        headerMessagesAdapter.clear();
        headerMessagesAdapter.addAll(basketManager.headerMessagesGet());
        headerMessagesAdapter.notifyDataSetChanged();
        BasketUtils.getListViewSize(headerMessagesListView);

        productsListAdapter.clear();
        productsListAdapter.addAll(basketManager.productsGet());
        productsListAdapter.notifyDataSetChanged();
        BasketUtils.getListViewSize(productsListView);

        libTransportTextView.setText(basketManager.basketDeliveryGet().defaultDeliveryMessageGet());

        avantagesViewSetVisibility();
        avantagesListAdapter.clear();
        avantagesListAdapter.addAll(basketManager.getAdvantages());
        avantagesListAdapter.notifyDataSetChanged();
        BasketUtils.getListViewSize(avantagesListView);

        updateTotalPrice();
    }

    /**
     * Redraws the parts that do not depend on adapter contents: empty state, delivery message,
     * advantage code block, advantages section, Mégacarte label and total. The list adapters are
     * not refilled here.
     */
    private void refreshAllView(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        emptyViewSetVisibility();

        libTransportTextView.setText(basketManager.basketDeliveryGet().defaultDeliveryMessageGet());

        codeAvantageSetVisibility();

        avantagesViewSetVisibility();

        updateMegacarteInformation();
        updateTotalPrice();
    }

    private void showDeliveryView(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        if(getContext() == null){
            return;
        }
        // Checkout is reported through OpenLinkingHelper before the delivery screen opens. Without
        // a context neither happens.
        OpenLinkingHelper.Companion.sendCheckout(getContext(), basketManager, 1);
        startActivity(new Intent(getActivity(), LivraisonActivity.class));
    }

    /**
     * Turns the stored date back into a label. The "yyyy-M-d" pattern matches the unpadded form
     * written by the date picker, and the output pads it: "1990-5-7" becomes "07/05/1990". A date
     * that does not parse only logs an error and leaves the label as it was.
     */
    private void updateMegacarteInformation(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        if(!basketManager.megacarteInformationGet().isEmpty()){
            String strCurrentDate = basketManager.megacarteInformationGet();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d");
            Date newDate = null;
            try {
                newDate = format.parse(strCurrentDate);
                format = new SimpleDateFormat("dd/MM/yyyy");
                String date = format.format(newDate);
                megacarteInformationLabelSet(date);
            } catch (ParseException e) {
                Log.e("PanierFragment", e.getLocalizedMessage());
            }
        }
    }

    private void megacarteInformationLabelSet(String date){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        String text = "Une Mégacarte sera créée avec pour date de naissance : " + date;
        megacarte_information_label.setText(text);
    }

    /**
     * Asks for an email when neither the basket nor the account has one.
     */
    private void popupForMailShow(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.popup_basket_ask_for_email, null);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setMessage(getString(R.string.basket_email_confirmation));
        dialog.setView(promptsView);

        final EditText userInput = promptsView
                .findViewById(R.id.editTextDialogUserInput);
        userInput.setTextColor(getResources().getColor(R.color.grayDate));

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String userMail = userInput.getText().toString();
                // Only emptiness is checked. A non-empty entry is stored in the manager and opens
                // delivery. An empty one shows a toast, and the dialog still closes, as
                // AlertDialog buttons dismiss it by default.
                if(!userMail.isEmpty()){
                    basketManager.emailSet(userMail);
                    showDeliveryView();
                }else{
                    Toast.makeText(getActivity(), "Votre adresse mail n'est pas correcte", Toast.LENGTH_LONG).show();
                }
            }
        });

        dialog.show();
    }
}
