/*
 * Lets the user reserve one product in a chosen store and be alerted either by e-mail or by phone.
 * onCreate shows a sentence naming the product and platform with both names colored, and prefills
 * the e-mail from the signed-in account and the store from the app's preferred store. The store is
 * picked in ProduitDetailResaMagPickerActivity and comes back through onActivityResult; it is also
 * kept across recreation through the saved state. Submitting, by button or by the keyboard's Done
 * action, goes through controlInput, which gathers every input error before calling reservation. A
 * confirmed reservation refreshes the account data when the user is connected and then leaves the
 * screen.
 */
package fr.aldalio.app.controller.catalogue;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.helper.PriceHelper;
import fr.aldalio.app.helper.UrlHelper;
import fr.aldalio.app.model.Magasin;
import fr.aldalio.app.model.account.CompteClient;
import fr.aldalio.app.model.product.Produit;
import fr.aldalio.app.view.AldalioSwitch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProdDetailReservationActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Store for the reservation. It stays null until one is preferred, restored or picked, and
     * controlInput refuses to submit while it is null.
     */
    private Magasin selected;
    /**
     * Product received under ResaProd; its title and platform appear in the header and in the
     * confirmation message.
     */
    private Produit produit;

    /**
     * The LEFT state selects e-mail mode and any other state selects phone mode; both onClick and
     * controlInput read it.
     */
    private AldalioSwitch mSwitch;
    private LinearLayout llEmail;
    private LinearLayout llTel;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_prod_detail_reservations);
        setTitle("R\u00e9servation");

        onCreateBackButton();

        produit = (Produit) getIntent().getExtras().getSerializable("ResaProd");

        // Offsets are recorded as the sentence grows, so the spans cover exactly the product title
        // and the platform.
        String str1 = getResources().getString(R.string.prod_detail_resa_title1) + " ";
        int first = str1.length();
        str1 += produit.getTitre() + " ";
        int second = str1.length();
        str1 += getResources().getString(R.string.prod_detail_resa_title2) + " ";
        int third = str1.length();
        str1 += produit.getPlateforme();

        SpannableString spannable = new SpannableString(str1);
        // The span from first to second covers the title plus its trailing space. For example, if
        // title1 gave "Réserver " (first = 9) and the title were "Zelda", second would be 15.
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.aldalio_light_blue)), first, second, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The second span runs from just after title2's text and space to the end, which is the
        // platform name.
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.aldalio_light_blue)), third, str1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Log.d("text", String.valueOf(first));
        Log.d("text", String.valueOf(second));
        Log.d("text", String.valueOf(third));

        ((TextView) findViewById(R.id.tv_prod_detail_resa_desc)).setText(spannable);

        findViewById(R.id.ll_prod_detail_resa_mag).setOnClickListener(this);

        mSwitch = (AldalioSwitch) findViewById(R.id.switch_prod_detail_resa);
        mSwitch.setOnClickListener(this);

        llEmail = (LinearLayout) findViewById(R.id.ll_prod_detail_resa_email);
        llTel = (LinearLayout) findViewById(R.id.ll_prod_detail_resa_tel);

        findViewById(R.id.fl_prod_detail_resa_submit).setOnClickListener(this);

        CompteClient compteClient = ((Aldalio)getApplication()).compteClientGet();

        EditText email = (EditText) findViewById(R.id.et_prod_detail_resa_email);
        email.setOnClickListener(this);

        // Only a non-empty account e-mail is prefilled; otherwise the field keeps its own content.
        if (compteClient != null && compteClient.getEmail().length() > 0){
            email.setText(compteClient.getEmail());
        }

        EditText phone = (EditText) findViewById(R.id.et_prod_detail_resa_tel);
        phone.setOnEditorActionListener(this);
        email.setOnEditorActionListener(this);

        // The preferred store is used only when its id is non-empty.
        if (((Aldalio)getApplication()).magasinPref != null && ((Aldalio)getApplication()).magasinPref.getId().length() > 0 ){
            selected = ((Aldalio)getApplication()).magasinPref;
            ((TextView) findViewById(R.id.tv_prod_detail_resa_mag)).setText(selected.getNom());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try{
            // Keeps the picked store across recreation; onRestoreInstanceState reads the same
            // "shop" key.
            outState.putSerializable("shop",selected);
            super.onSaveInstanceState(outState);
        }catch(Exception e){
            e.getStackTrace();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        selected = (Magasin) savedInstanceState.getSerializable("shop");
        if(selected!=null){
            ((TextView) findViewById(R.id.tv_prod_detail_resa_mag)).setText(selected.getNom());
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker signals a choice with result code 12, so the result code is tested here, not
        // the request code.
        if (resultCode == 12) {
            selected = (Magasin) data.getSerializableExtra("ResaMag");
            if(selected!=null){
                ((TextView) findViewById(R.id.tv_prod_detail_resa_mag)).setText(selected.getNom());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch ( v.getId() ) {
            case R.id.ll_prod_detail_resa_mag:
                Intent intent = new Intent(this, ProduitDetailResaMagPickerActivity.class);
                // Passing the current store lets the picker start from it.
                if ( selected != null )
                    intent.putExtra("ResaMag", selected);
                startActivityForResult(intent, 12);
                break;

            case R.id.switch_prod_detail_resa:
                CompteClient compteClient = ((Aldalio)getApplication()).compteClientGet();
                // Switching modes shows only the matching input row. When an account is signed in,
                // it overwrites that field with the account's value, replacing anything typed
                // there earlier.
                if ( mSwitch.getState() == AldalioSwitch.SwitchState.LEFT ) {
                    llTel.setVisibility(View.GONE);
                    llEmail.setVisibility(View.VISIBLE);
                    if ( compteClient != null ) {
                        EditText email = (EditText) findViewById(R.id.et_prod_detail_resa_email);
                        email.setText(compteClient.getEmail());
                    }
                }
                else {
                    llEmail.setVisibility(View.GONE);
                    llTel.setVisibility(View.VISIBLE);
                    if ( compteClient != null ) {
                        EditText phone = (EditText) findViewById(R.id.et_prod_detail_resa_tel);
                        phone.setText(compteClient.getPhone());
                    }
                }
                break;
            case R.id.fl_prod_detail_resa_submit:
                controlInput();
                break;
            case R.id.et_prod_detail_resa_email:
                EditText et_mail=(EditText)v;
                // Tapping the field only warns when it is empty; its content is not validated
                // here.
                if(et_mail.getText().length()==0){
                    Toast.makeText(this, "Veuillez préciser une adresse mail valide", Toast.LENGTH_LONG).show();
                }
            default:
                break;
        }
    }

    /**
     * Validates the active field and the store together and shows every problem in one toast, one
     * per line. For example, in phone mode with "0612" and no store, the toast shows the phone and
     * store messages on two lines. The reservation is sent only when there is no message at all.
     */
    private void controlInput() {
        String typeEnregistre;
        if ( mSwitch.getState() == AldalioSwitch.SwitchState.LEFT )
            typeEnregistre = "email";
        else typeEnregistre = "phone";

        String inputUser;
        if ( typeEnregistre.equals("email") ) {
            inputUser = ((EditText) findViewById(R.id.et_prod_detail_resa_email)).getText().toString();
        }
        else {
            inputUser = ((EditText) findViewById(R.id.et_prod_detail_resa_tel)).getText().toString();
        }

        String message = "";
        if ( inputUser.length() == 0 ) {
            message += "Veuillez préciser par quel moyen vous souhaitez être alerté";
        }
        if ( typeEnregistre.equals("email") && !AldalioHelper.checkEmail(inputUser) ) {
            if ( message.length() > 0 )
                message += "\n";
            message += "Veuillez préciser une adresse e-mail valide";
        }
        // Phone numbers are checked only by length: fewer than 10 characters is rejected, and
        // anything of 10 or more passes.
        if ( typeEnregistre.equals("phone") && inputUser.length() < 10 ) {
            if ( message.length() > 0 )
                message += "\n";
            message += "Veuillez préciser un numéro de téléphone valide";
        }
        if ( selected == null ) {
            if ( message.length() > 0 )
                message += "\n";
            message += "Veuillez sélectionner un magasin";
        }

        if ( message.length() == 0 ) {
            reservation(typeEnregistre, inputUser);
        }
        else {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the reservation with the chosen mode ("email" or "phone") and its value. The reply
     * leads either to a confirmation dialog or to the server's error message.
     */
    private void reservation(String mode, String value) {
        UrlHelper.with(this).reserver(produit, selected, mode, value, new UrlHelper.UrlHelperListener() {
            @Override
            public void onFinish() {

            }

            @Override
            public void onFailure(Throwable error) {
                Toast.makeText(ProdDetailReservationActivity.this, "La réservation n'a pas pu être envoyée, veuillez réessayer", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // A missing "error" object throws JSONException here, before any dialog is
                    // built.
                    JSONObject errorTags = json.getJSONObject("error");

                    // A reply counts as a success only when AldalioHelper.isJsonValid accepts
                    // its error object. Otherwise the server's error message is shown as is. A
                    // JSONException only prints the stack trace, and the user sees nothing.
                    if ( AldalioHelper.isJsonValid(json.getJSONObject("error")) ) {
                        String resId = json.getString("resId");
                        String message = "Votre réservation de "+produit.getTitre()+" sur "+produit.getPlateforme()+" a bien été enregistrée.\n"+
                                         "Voici votre numéro de réservation : "+resId;

                        // A positive acompte adds a deposit notice with the amount formatted by
                        // PriceHelper; zero or a negative value adds nothing.
                        double resaDouble = json.getDouble("acompte");
                        if ( resaDouble > 0 ) {
                            message += "\n"+"Les quantités de ce produit étant limitées, vous devez payer un acompte de "+PriceHelper.formatPriceForFrance(resaDouble)+" en magasin à partir de demain afin de garantir votre réservation";
                        }

                        AlertDialog alertDialog = new AlertDialog.Builder(ProdDetailReservationActivity.this).create();
                        alertDialog.setTitle("Votre réservation");
                        alertDialog.setMessage(message);
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // For a connected user, the account is refreshed so the new
                                // reservation shows there, and updateCompteClient leaves the
                                // screen afterwards; otherwise the screen closes at once.
                                if ( ((Aldalio)getApplication()).userIsConnected() ) {
                                    updateCompteClient();
                                }
                                else {
                                    onBackPressed();
                                }
                            }
                        });
                        alertDialog.show();
                    }
                    else {
                        AlertDialog alertDialog = new AlertDialog.Builder(ProdDetailReservationActivity.this).create();
                        alertDialog.setTitle("Réservation");
                        alertDialog.setMessage(errorTags.getString("message"));
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertDialog.show();
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reloads the whole account and replaces the app's CompteClient with one built from the user,
     * bons, achats, reservations, commandes, the reduced flag, the dlc list and the app's store
     * list. Only a valid reply leads back; a failure, an invalid reply or a parse error leaves the
     * user on this screen.
     */
    private void updateCompteClient() {
        UrlHelper.with(this).withProgressDialog("Réservations", null).getInfosCompte(new UrlHelper.UrlHelperListener() {
            @Override
            public void onFinish() {

            }

            @Override
            public void onFailure(Throwable error) {

            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);

                    if ( AldalioHelper.isJsonValid(json.getJSONObject("error")) ) {
                        JSONObject user = json.getJSONObject("user");
                        JSONArray cartes = json.getJSONArray("bons");
                        JSONArray achats = json.getJSONArray("achats");
                        JSONArray reservations = json.getJSONArray("reservations");
                        JSONArray commandes = json.getJSONArray("commandes");
                        boolean reduced = json.getBoolean("reduced");
                        JSONArray dlcList = json.getJSONArray("dlc");
                        CompteClient compteClient=new CompteClient(user,cartes,achats,reservations,commandes,((Aldalio)getApplication()).magasins,reduced,dlcList);
                        ((Aldalio)getApplication()).compteClientSet(compteClient);
                        onBackPressed();
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done on either field submits the form, just as the button does.
        if ( actionId == EditorInfo.IME_ACTION_DONE ) {
            controlInput();
        }
        // Returning false also leaves the Done action to the default editor handling.
        return false;
    }
}
