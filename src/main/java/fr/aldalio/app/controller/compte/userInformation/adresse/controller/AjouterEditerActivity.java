/*
 * Shows a form for adding or editing one postal address of the account held by the Application,
 * choosing the mode from the id of the Address passed in the launching intent. onCreate fills the
 * fields, the country spinner and the default-delivery and default-invoice switches.
 * sauvegarderFormulaire checks the fields through fieldsAreValid, copies them back into the
 * Address, and calls UrlHelper only when the address or one of its default flags changed. Results
 * go back to the caller as RESULT_OK with a "message", "addressAddedExtra" or
 * "addressDeletedExtra" extra, and after a request the Activity finishes from the onFinish
 * callback. supprimer asks for confirmation before sending a delete request, and AliasActivity is
 * started to pick the alias shown at the top.
 */
package fr.aldalio.app.controller.compte.userInformation.adresse.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.helper.CompteManager;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.helper.UrlHelper;
import fr.aldalio.app.model.account.Address;
import fr.aldalio.app.model.account.AddressAlias;
import fr.aldalio.app.model.account.CompteClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AjouterEditerActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity {

    /**
     * Field that the error dialog's OK button clears and focuses; it starts on adressePostale and
     * fieldsAreValid points it at the first field that failed.
     */
    private EditText wrongEditText;
    private CompteClient compte;
    /**
     * Address being added or edited, taken from the "adresse" extra; save and alias selection
     * change it in place, and it is the object returned in the result extras.
     */
    private Address adresse;
    /**
     * toString snapshot of the Address as received, taken before any edit, so
     * sauvegarderFormulaire can tell whether anything changed.
     */
    private String addressOld;
    View rootView;
    /**
     * Assigned only in sauvegarderFormulaire and read afterwards by
     * resetDeliveryAndInvoiceForExistingAddresses; onCreate works on local variables with the same
     * names.
     */
    Switch switch_facturation;
    Switch switch_livraison;
    /**
     * Stays ADD unless onCreate finds an id other than -1.
     */
    private AjouterEditerActivityType typeOfView = AjouterEditerActivityType.ADD;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_adresse_ajouter_editer);

        onCreateBackButton();

        // The account's address list is scanned below for existing defaults and is changed by
        // resetDeliveryAndInvoiceForExistingAddresses after a successful save.
        compte = ((Aldalio)getApplication()).compteClientGet();

        this.rootView = this.findViewById(android.R.id.content);

        final ScrollView sv = (ScrollView) findViewById(R.id.scrollView);
        wrongEditText = (EditText) findViewById(R.id.adressePostale);
        sv.setSmoothScrollingEnabled(true);

        // The launching intent must carry an Address under "adresse"; an id of -1 means a new
        // address, and any other id switches to EDIT.
        Bundle extras = getIntent().getExtras();
        this.adresse = (Address) extras.getSerializable("adresse");
        this.addressOld = extras.getSerializable("adresse").toString();

        if(this.adresse.getId() != -1 ){
            typeOfView = AjouterEditerActivityType.EDIT;
        }

        if(typeOfView == AjouterEditerActivityType.EDIT) {
            // In EDIT an empty string makes the spinner select the display name mapped from the
            // address's stored country code; in ADD "France" is preselected.
            addItemsOnSpinner("");
            // Change title Action Bar
            setTitle(getString(R.string.editadresse));
        }else{
            addItemsOnSpinner("France");
            setTitle(getString(R.string.ajouterUneAdresse));
        }

        ImageView imageAlias = (ImageView) findViewById(R.id.imageAlias);
        TextView labelAlias = (TextView) findViewById(R.id.labelAlias);

        EditText nom = (EditText) findViewById(R.id.nom);
        EditText prenom = (EditText) findViewById(R.id.prenom);
        EditText telephone = (EditText) findViewById(R.id.telephone);
        EditText societe = (EditText) findViewById(R.id.societe);
        EditText adressePostale = (EditText) findViewById(R.id.adressePostale);
        EditText complementAdresse = (EditText) findViewById(R.id.complementAdresse);
        EditText noteDeLivraison = (EditText) findViewById(R.id.noteDeLivraison);
        EditText ville = (EditText) findViewById(R.id.ville);
        Spinner pays = (Spinner) findViewById(R.id.pays);
        EditText codePostal = (EditText) findViewById(R.id.codePostal);

        TextView label_switch_livraison = (TextView) findViewById(R.id.label_switch_livraison);
        TextView label_switch_facturation = (TextView) findViewById(R.id.label_switch_facturation);
        Switch switch_facturation = (Switch) findViewById(R.id.switch_facturation);
        Switch switch_livraison = (Switch) findViewById(R.id.switch_livraison);
        Button but_enregistrer = (Button) findViewById(R.id.but_enregistrer);
        Button but_supprimer = (Button) findViewById(R.id.but_supprimer);

        // In EDIT, saving happens on back or home, so the save button is hidden and the delete
        // button is shown unless the address is already a default for delivery or invoice.
        if(typeOfView == AjouterEditerActivityType.EDIT){
            but_enregistrer.setVisibility(View.GONE);
            but_supprimer.setVisibility(View.VISIBLE);
            if(this.adresse.getLivraisonIsDefault()){
                switch_livraison.setVisibility(View.GONE);
                label_switch_livraison.setText(getResources().getString(R.string.switch_Livraison_default));
                but_supprimer.setVisibility(View.GONE);
            }else{
                switch_livraison.setVisibility(View.VISIBLE);
                label_switch_livraison.setText(getResources().getString(R.string.switch_Livraison));
            }
            if(this.adresse.getInvoiceIsDefault()){
                switch_facturation.setVisibility(View.GONE);
                label_switch_facturation.setText(getResources().getString(R.string.switch_Facturation_default));
                but_supprimer.setVisibility(View.GONE);
            }else{
                switch_facturation.setVisibility(View.VISIBLE);
                label_switch_facturation.setText(getResources().getString(R.string.switch_Facturation));
            }
            // The switches mirror the stored flags; sauvegarderFormulaire compares them with these
            // flags to detect a change.
            switch_livraison.setChecked(this.adresse.getLivraisonIsDefault());
            switch_facturation.setChecked(this.adresse.getInvoiceIsDefault());
        }else{
            but_enregistrer.setVisibility(View.VISIBLE);
            but_supprimer.setVisibility(View.GONE);
            boolean invoiceDefault = false;
            boolean livraisonDefault = false;
            // For a new address, check whether any existing address of the account is already the
            // default for invoice or for delivery.
            if(compte.getAdresses() != null){
                for(int i=0;i<compte.getAdresses().size();i++) {
                    Address address = compte.getAdresses().get(i);
                    if(!invoiceDefault && address.getInvoiceIsDefault()){
                        invoiceDefault = true;
                    }
                    if(!livraisonDefault && address.getLivraisonIsDefault()){
                        livraisonDefault = true;
                    }
                }
            }
            // If no address is the delivery default yet (for example an empty list), the switch is
            // hidden but checked, so the new address is saved as the default; otherwise it is
            // shown unchecked.
            if(livraisonDefault){
                switch_livraison.setVisibility(View.VISIBLE);
                switch_livraison.setChecked(false);
                label_switch_livraison.setText(getResources().getString(R.string.switch_Livraison));
            }else{
                switch_livraison.setVisibility(View.GONE);
                switch_livraison.setChecked(true);
                label_switch_livraison.setText(getResources().getString(R.string.switch_Livraison_default));
            }
            if(invoiceDefault){
                switch_facturation.setVisibility(View.VISIBLE);
                switch_facturation.setChecked(false);
                label_switch_facturation.setText(getResources().getString(R.string.switch_Facturation));
            }else{
                switch_facturation.setVisibility(View.GONE);
                switch_facturation.setChecked(true);
                label_switch_facturation.setText(getResources().getString(R.string.switch_Facturation_default));
            }
        }

        // An id of 0 hides the alias arrow, both switch rows, the delivery note, the company field
        // and the delete button; showAliasActivity also does nothing for this id.
        if(this.adresse.getId() == 0){
            ImageView ico_disclosure_alias = ((ImageView)findViewById(R.id.ico_disclosure_alias));
            ico_disclosure_alias.setVisibility(View.GONE);
            LinearLayout switch_facturation_ll = (LinearLayout) findViewById(R.id.switch_facturation_ll);
            LinearLayout switch_livraison_ll = (LinearLayout) findViewById(R.id.switch_livraison_ll);
            switch_facturation_ll.setVisibility(View.GONE);
            switch_livraison_ll.setVisibility(View.GONE);
            noteDeLivraison.setVisibility(View.GONE);
            societe.setVisibility(View.GONE);
            but_supprimer.setVisibility(View.GONE);
        }
        // On affiche :
        if(!this.adresse.getAlias().getImageName().equals("")) {
            // The alias image is found by its drawable name through getIdentifier in this package.
            Context context = getApplicationContext();
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(adresse.getAlias().getImageName(), "drawable", context.getPackageName()));
            imageAlias.setImageBitmap(bitmap);
        }else{
            imageAlias.setVisibility(View.GONE);
        }
        // The country is not set here because addItemsOnSpinner already selected it.
        labelAlias.setText(adresse.getAlias().getTitle());
        complementAdresse.setText(adresse.getComplementAdresse());
        nom.setText(adresse.getNom());
        prenom.setText(adresse.getPrenom());
        telephone.setText(adresse.getTelephone());
        societe.setText(adresse.getSociete());
        adressePostale.setText(adresse.getAdressePostale());
        noteDeLivraison.setText(adresse.getNoteDeLivraison());
        ville.setText(adresse.getVille());
        codePostal.setText(adresse.getCodePostal());
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.adresse, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The action bar home button behaves like onBackPressed: EDIT saves (and finishes from
        // there), ADD leaves without saving.
        switch(item.getItemId()){
            case android.R.id.home:
                if(typeOfView == AjouterEditerActivityType.EDIT){
                    sauvegarderFormulaire();
                }else{
                    this.finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Converts dp to pixels with the screen density; for example 16 dp on a density of 2.0 gives
     * 32 px.
     */
    public static float dpToPx(Context context, float valueInDp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, context.getResources().getDisplayMetrics());
    }

    /**
     * Maps the country code stored in an Address to the name shown in the spinner; a new map is
     * built on each call.
     */
    public Map<String, String> getCountrySpinner() {
        Map<String, String> p = new HashMap<>();
        p.put("fr","France"); p.put("be","Belgique"); p.put("ch","Suisse"); p.put("lu","Luxembourg");
        return p;
    }

    public void addItemsOnSpinner(String pays) {

        Spinner spinner = (Spinner) findViewById(R.id.pays);

        // The spinner shows the map's values in HashMap iteration order, not in the order of the
        // put calls.
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, R.layout.spinner_item, getCountrySpinner().values().toArray(new String[0]));
        adapter.setDropDownViewResource(R.layout.dropdown_item);

        spinner.setAdapter(adapter);

        // With an empty argument the name is looked up from the address's code, so a code missing
        // from the map gives a null name and position -1.
        if(pays.equals("")){
            int posSpinner = adapter.getPosition(getCountrySpinner().get(adresse.getPays()));
            spinner.setSelection(posSpinner);
        }else {
            int posSpinner = adapter.getPosition(pays);
            spinner.setSelection(posSpinner);
        }
    }

    public boolean validateFirstName() {
        EditText prenom = (EditText) findViewById(R.id.prenom);
        return this.validateName(prenom);
    }

    public boolean validateLastName() {
        EditText nom = (EditText) findViewById(R.id.nom);
        return this.validateName(nom);
    }

    /**
     * Accepts letters, including the U+0080 to U+024F range, in groups joined by a separator
     * ending in a space, hyphen or apostrophe; for example "Jean-Pierre" and "O'Neil" pass,
     * "Anne2" fails.
     */
    public boolean validateName(EditText editText) {
        // check if the camp is not empty
        if (editText.getText().toString().matches("")) {
            // if empty, invalid
            return false;
        }
        // if full, check that it only contains letters
        if(!editText.getText().toString().matches("^([a-zA-Z\\u0080-\\u024F]+(?:. |-| |'))*[a-zA-Z\\u0080-\\u024F]*$")) {
            // if it doesn't, invalid
            return false;
        }
        return true;
    }

    /**
     * For example "0612345678" and "+33612345678" pass, while "0012345678" fails because the digit
     * after the prefix must be 1 to 9.
     */
    public boolean validateTelephone() {
        EditText editText = (EditText) findViewById(R.id.telephone);
        // check if the camp is not empty
        if (editText.getText().toString().matches("")) {
            // if empty, invalid
            return false;
        }
        // if full, check the phone number format (leading 0 or +XX prefix, then 9 digits)...
        if(!editText.getText().toString().matches("(0|\\+[0-9]{2})[1-9][0-9]{8}")){
            // ... if it doesn't match, invalid
            return false;
        }
        return true;
    }

    public boolean validateAdressePostale() {
        EditText editText = (EditText) findViewById(R.id.adressePostale);
        // if the camp is not empty
        if (editText.getText().toString().matches("")) {
            // if empty, invalid
            return false;
        }
        return true;
    }

    /**
     * Exactly five digits for France, e.g. "75001"; exactly four digits for the other countries.
     */
    public boolean validateCodePostal() {
        EditText editText = (EditText) findViewById(R.id.codePostal);
        // check if campo is not empty
        if (editText.getText().toString().matches("")) {
            // if empty, invalid

            return false;
        }
        Spinner pays = (Spinner) findViewById(R.id.pays);
        // France is recognised by comparing the selected display name with the map value for "fr";
        // "Belgique", "Suisse" and "Luxembourg" all get the four-digit pattern.
        String format = getCountrySpinner().get("fr").equals(String.valueOf(pays.getSelectedItem())) ? "[0-9]{5}" : "[0-9]{4}";
        // if full, check if it contains the expected number of digits...
        if(!editText.getText().toString().matches(format)){
            // ... if it doesn't, invalid
            return false;
        }
        return true;
    }

    /**
     * Same emptiness and letter rules as validateName.
     */
    public boolean validateVille() {
        EditText editText = (EditText) findViewById(R.id.ville);
        // check if the camp is not empty
        if (editText.getText().toString().matches("")) {
            // if empty, invalid
            return false;
        }
        // if full, check that it only contains letters
        if(!editText.getText().toString().matches("^([a-zA-Z\\u0080-\\u024F]+(?:. |-| |'))*[a-zA-Z\\u0080-\\u024F]*$")) {
            // if it doesn't, invalid
            return false;
        }
        return true;
    }

    /**
     * Returns null when every field passes, otherwise the message of the first field that fails in
     * the fixed order nom, prenom, telephone, adressePostale, codePostal, ville; for example an
     * empty nom with a bad phone reports only the nom error. EDIT uses the short messages and ADD
     * the "_full" variants.
     */
    public String fieldsAreValid() {
        if(typeOfView == AjouterEditerActivityType.EDIT){
            if(!validateLastName()){
                wrongEditText = (EditText) findViewById(R.id.nom);
                return getString(R.string.errorNom);
            }else if(!validateFirstName()){
                wrongEditText = (EditText) findViewById(R.id.prenom);
                return getString(R.string.errorPrenom);
            }else if(!validateTelephone()){
                wrongEditText = (EditText) findViewById(R.id.telephone);
                return getString(R.string.errorTelephone);
            }else if(!validateAdressePostale()){
                wrongEditText = (EditText) findViewById(R.id.adressePostale);
                return getString(R.string.errorAdressePostale);
            }else if(!validateCodePostal()){
                wrongEditText = (EditText) findViewById(R.id.codePostal);
                return getString(R.string.errorCodePostal);
            }else if(!validateVille()){
                wrongEditText = (EditText) findViewById(R.id.ville);
                return getString(R.string.errorVille);
            }
        }else{
            if(!validateLastName()){
                wrongEditText = (EditText) findViewById(R.id.nom);
                return getString(R.string.errorNom_full);
            }else if(!validateFirstName()){
                wrongEditText = (EditText) findViewById(R.id.prenom);
                return getString(R.string.errorPrenom_full);
            }else if(!validateTelephone()){
                wrongEditText = (EditText) findViewById(R.id.telephone);
                return getString(R.string.errorTelephone_full);
            }else if(!validateAdressePostale()){
                wrongEditText = (EditText) findViewById(R.id.adressePostale);
                return getString(R.string.errorAdressePostale_full);
            }else if(!validateCodePostal()){
                wrongEditText = (EditText) findViewById(R.id.codePostal);
                return getString(R.string.errorCodePostal_full);
            }else if(!validateVille()){
                wrongEditText = (EditText) findViewById(R.id.ville);
                return getString(R.string.errorVille_full);
            }
        }
        return null;
    }

    /**
     * Called by the save button in ADD and by back or home in EDIT; each path ends with finish
     * except a validation error in ADD, which shows a dialog and keeps the form open.
     */
    public void sauvegarderFormulaire() {
        //check if all fields are valid
        String error = fieldsAreValid();
        if(error != null) {
            // In EDIT an invalid field does not block leaving: the message is returned to the
            // caller and the Activity closes without sending anything.
            if(typeOfView == AjouterEditerActivityType.EDIT) {
                Intent intent = new Intent();
                intent.putExtra("message", error);
                setResult(RESULT_OK, intent);
                finish();
            }else{
                sendAlert(error);
            }
        }else{
            final EditText nom = (EditText) findViewById(R.id.nom);
            final EditText prenom = (EditText) findViewById(R.id.prenom);
            final EditText telephone = (EditText) findViewById(R.id.telephone);
            final EditText societe = (EditText) findViewById(R.id.societe);
            final EditText adressePostale = (EditText) findViewById(R.id.adressePostale);
            final EditText noteDeLivraison = (EditText) findViewById(R.id.noteDeLivraison);
            final EditText complementAdresse = (EditText) findViewById(R.id.complementAdresse);
            final EditText ville = (EditText) findViewById(R.id.ville);
            final Spinner pays = (Spinner) findViewById(R.id.pays);
            final EditText codePostal = (EditText) findViewById(R.id.codePostal);
            // These assignments fill the fields that resetDeliveryAndInvoiceForExistingAddresses
            // and the callbacks read later.
            switch_facturation = (Switch) findViewById(R.id.switch_facturation);
            switch_livraison = (Switch) findViewById(R.id.switch_livraison);

            // The form values are written into adresse before the change check, so the check
            // compares the edited text with the snapshot taken in onCreate.
            adresse.setNom(nom.getText().toString());
            adresse.setPrenom(prenom.getText().toString());
            adresse.setTelephone(telephone.getText().toString());
            adresse.setSociete(societe.getText().toString());
            adresse.setAdressePostale(adressePostale.getText().toString());
            adresse.setComplementAdresse(complementAdresse.getText().toString());
            adresse.setNoteDeLivraison(noteDeLivraison.getText().toString());
            adresse.setVille(ville.getText().toString());
            adresse.setCodePostal(codePostal.getText().toString());

            // Reverse lookup from the selected display name to its country code; if no value
            // matches, the address keeps its previous code.
            for (Map.Entry<String, String> entry : getCountrySpinner().entrySet()) {
                System.out.println(entry.getKey()+ "/" + entry.getValue());
                if(pays.getSelectedItem().toString().equals(entry.getValue())) {
                    adresse.setPays(entry.getKey());
                }
            }

            // The default flags are compared before they are copied from the switches; if text and
            // both flags are unchanged, the caller gets RESULT_OK with no extras and no request is
            // sent.
            if(adresse.toString().equals(addressOld.toString())
                    && adresse.getInvoiceIsDefault().booleanValue() == switch_facturation.isChecked()
                    && adresse.getLivraisonIsDefault().booleanValue() == switch_livraison.isChecked()){
                setResult(RESULT_OK, new Intent());
                finish();
            }else{
                adresse.setInvoiceIsDefault(switch_facturation.isChecked());
                adresse.setLivraisonIsDefault(switch_livraison.isChecked());
                // The mode decides whether the server is asked to add or to edit this address,
                // sent as JSON.
                final String action = (typeOfView == AjouterEditerActivityType.EDIT) ? "edit" : "add";
                // An empty email sends no email parameter.
                String email = compte.getEmail().isEmpty() ? null : compte.getEmail();
                // The Activity is finished in onFinish, so onSuccess only prepares the result
                // intent.
                UrlHelper.with(this).setUsersAdresse(action, adresse.toJSONObject().toString(), email, new UrlHelper.UrlHelperListener() {
                    @Override
                    public void onSuccess(String response) {
                        JSONObject json = null;
                        try {
                            json = new JSONObject(response);
                            // This branch is taken when AldalioHelper.isJsonValid accepts the
                            // "error" object of the response; otherwise the server's error message
                            // is returned.
                            if (AldalioHelper.isJsonValid(json.getJSONObject("error"))) {
                                try {
                                    Intent intent = new Intent();
                                    // Si ce n'est pas la 1ere adresse et qu'on set une adresse de facturation ou de livraison
                                    // alors il faut mettre à false le champs IsShipping et/ou IsInvoice de toute les adresses
                                    if(switch_facturation.isChecked() || switch_livraison.isChecked()) {
                                        resetDeliveryAndInvoiceForExistingAddresses();
                                    }

                                    // A new address takes its id from the response's "id" string;
                                    // a non-numeric value throws inside the inner try, so no
                                    // result intent is set.
                                    if(typeOfView == AjouterEditerActivityType.ADD){
                                        adresse.setId(Integer.parseInt(json.getString("id")));
                                    }else {
                                        // Saving the address with id 0 also copies its phone
                                        // number to the account through CompteManager.
                                        if(adresse.getId() == 0){
                                            CompteManager.updatePhoneNumber(compte, adresse.getTelephone());
                                        }
                                    }
                                    intent.putExtra("addressAddedExtra", adresse);
                                    setResult(RESULT_OK, intent);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Intent intent = new Intent();
                                intent.putExtra("message", json.getJSONObject("error").getString("message"));
                                setResult(RESULT_OK, intent);
                                finish();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Finishes the Activity after the request, whatever branch onSuccess took.
                        finish();
                    }

                    @Override
                    public void onFailure(final Throwable e) {
                    }
                });

            }
        }
    }

    /**
     * Clears the previous defaults in the account's list only for the flags whose switch is
     * checked; for example with only the delivery switch on, invoice defaults stay untouched. The
     * switch fields must already be set by sauvegarderFormulaire.
     */
    void resetDeliveryAndInvoiceForExistingAddresses(){
        if(this.compte.getAdresses() != null){
            for(int i=0;i<this.compte.getAdresses().size();i++) {
                Address address = this.compte.getAdresses().get(i);
                if (address.getInvoiceIsDefault() && switch_facturation.isChecked()) {
                    address.setInvoiceIsDefault(false);
                }
                if (address.getLivraisonIsDefault() && switch_livraison.isChecked()) {
                    address.setLivraisonIsDefault(false);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Same rule as the home button: EDIT saves on leaving, ADD discards the form.
        if(typeOfView == AjouterEditerActivityType.EDIT){
            sauvegarderFormulaire();
        }else{
            this.finish();
        }
    }

    /**
     * Dispatches clicks by view id; other ids are ignored.
     */
    public void onClick(final View view) {
        switch(view.getId()){
            case R.id.but_enregistrer:
                sauvegarderFormulaire();
            break;
            case R.id.but_supprimer:
                supprimer();
            break;
        }
    }

    /**
     * Shows a confirmation dialog; only "Oui" sends the delete request, "Non" just closes the
     * dialog.
     */
    public void supprimer(){
        // *** invoke dialog box delete ***
        new AlertDialog.Builder(this)
                .setTitle("Suppression")
                .setMessage("Voulez-vous vraiment supprimer l'adresse "+adresse.getAlias().getTitle()+" ?")
                .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The delete request sends only the address id, as a JSON object inside
                        // the query parameters.
                        String param = "&action=delete" +
                                "&address={\"id\":"+adresse.getId()+"}";

                        UrlHelper.with(AjouterEditerActivity.this).setUsersAdresse(param, new UrlHelper.UrlHelperListener() {
                            @Override
                            public void onSuccess(String response) {
                                JSONObject json = null;
                                try {
                                    json = new JSONObject(response);
                                    // On success the deleted address goes back under
                                    // "addressDeletedExtra"; other responses set no result before
                                    // onFinish closes the Activity.
                                    if (AldalioHelper.isJsonValid(json.getJSONObject("error"))) {
                                        try {
                                            Intent intent = new Intent();
                                            intent.putExtra("addressDeletedExtra", adresse);
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFinish() {
                                finish();
                            }

                            @Override
                            public void onFailure(final Throwable e) {
                            }
                        });
                    }
                })
                .setNegativeButton("Non",null)
                .show();
    }

    /**
     * The OK button clears the field in wrongEditText, focuses it and forces the soft keyboard
     * open so the user can type again.
     */
    public void sendAlert(final String message) {
        final AlertDialog alertDialog = new AlertDialog.Builder(AjouterEditerActivity.this).create();
        alertDialog.setTitle(getString(R.string.erreur));
        alertDialog.setMessage(message);
        alertDialog.setButton(
                AlertDialog.BUTTON_NEUTRAL,
                getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        wrongEditText.setText("");
                        wrongEditText.requestFocus();
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                });
        alertDialog.show();
    }


    /**
     * Opens the alias picker with request code 1, except for the address with id 0.
     */
    public void showAliasActivity(View view) {

        if(adresse.getId() != 0){
            startActivityForResult(new Intent(AjouterEditerActivity.this, AliasActivity.class), 1);
        }
    }

    /**
     * Toggles the switch from another view's click, found by id each time.
     */
    public void switchFacturation(View view) {
        Switch s = ((Switch)this.findViewById(R.id.switch_facturation));
        s.setChecked(!s.isChecked());
    }

    public void switchLivraison(View view) {
        Switch s = ((Switch)this.findViewById(R.id.switch_livraison));
        s.setChecked(!s.isChecked());
    }

    // Hide the keyboard when touching outside the focused EditText
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Only on ACTION_UP: if an EditText has focus and the touch's screen coordinates fall
        // outside its visible rectangle, the keyboard is hidden.
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            View v = getCurrentFocus();
            if (v instanceof EditText)
            {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY()))
                {
                    hideKeyboard();
                }
            }
        }
        // The event is always passed on, so the touched view still receives it.
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // The request code is not checked; any RESULT_OK must carry an AddressAlias under "alias",
        // which replaces the address's alias and refreshes the image and label.
        if (resultCode == RESULT_OK) {
            AddressAlias alias = (AddressAlias)intent.getSerializableExtra("alias");
            adresse.setAlias(alias);
            ImageView imageAlias = (ImageView) findViewById(R.id.imageAlias);
            TextView labelAlias = (TextView) findViewById(R.id.labelAlias);

            // On affiche :
            if (!adresse.getAlias().getImageName().equals("")) {
                Context context = getApplicationContext();
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(adresse.getAlias().getImageName(), "drawable", context.getPackageName()));
                imageAlias.setImageBitmap(bitmap);
            } else {
                imageAlias.setVisibility(View.GONE);
            }
            labelAlias.setText(adresse.getAlias().getTitle());
        }
    }
}
