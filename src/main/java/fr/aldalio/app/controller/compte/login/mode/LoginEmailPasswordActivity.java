/*
 * Signs a customer in with email and password: onClick validates the form after an optional
 * basket-loss warning, then login sends the credentials through UrlHelper. On a valid response it
 * builds a CompteClient from the JSON, sets it on the Aldalio application and in storage, and
 * saves the credentials to the "comptePrefs" preferences. It then broadcasts the change and
 * finishes with RESULT_OK. The other two clickable views open ActualitesWebViewActivity on
 * account-recovery and account-creation pages. The loading dialog created in onCreate is shown
 * before the request and dismissed in both the success and failure callbacks.
 */
package fr.aldalio.app.controller.compte.login.mode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.controller.accueil.ActualitesWebViewActivity;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.helper.BasketManager;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.helper.StorageHelper;
import fr.aldalio.app.helper.UrlHelper;
import fr.aldalio.app.model.account.CompteClient;
import fr.aldalio.app.view.LoadingDialogFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginEmailPasswordActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity implements View.OnClickListener {
    private EditText edtEmail;
    private EditText edtPassword;

    /**
     * Created once in onCreate and reused for each attempt; login shows it and the request
     * callbacks dismiss it.
     */
    private LoadingDialogFragment loadingView;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_aldalio);

        setTitle("Avec mon compte shop.example");
        onCreateBackButton();

        edtEmail = (EditText) findViewById(R.id.edt_login_email);
        edtPassword = (EditText) findViewById(R.id.edt_login_password);

        findViewById(R.id.fl_login_connexion).setOnClickListener(this);
        findViewById(R.id.tv_login_pass_forget).setOnClickListener(this);
        findViewById(R.id.tv_login_create_account).setOnClickListener(this);

        loadingView = LoadingDialogFragment.newInstance(getString(R.string.connect));
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        Bundle bundle;

        switch (view.getId()) {
            // The connect button goes through the basket check first; validation and the request
            // both start from checkForErrors.
            case R.id.fl_login_connexion:
                Aldalio aldalio = (Aldalio) getApplication();
                final BasketManager basketManager = aldalio.basketManagerGet();

                int nbProducts = 0;
                if(basketManager != null) {
                    nbProducts = basketManager.getNbProductsInBasket();
                }


                // Warns only when the user is not on the basket screen and the basket holds at
                // least one product; a missing BasketManager counts as an empty basket. Login
                // continues only from the dialog's OK button, so closing the dialog any other way
                // drops the attempt.
                if (!aldalio.userIsOnTheBasketGet() && nbProducts > 0)
                {
                    AlertDialog alertDialog;
                    alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setTitle(getString(R.string.message));
                    alertDialog.setMessage("Attention, vous allez perdre votre panier actuel");
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            checkForErrors();
                        }
                    });
                    alertDialog.show();
                } else {
                    checkForErrors();
                }
                break;
            // Both links reuse the web view activity, passing the page title and address under the
            // "ActusTitreKey" and "ActusUrlKey" extras.
            case R.id.tv_login_pass_forget:
                intent = new Intent(LoginEmailPasswordActivity.this, ActualitesWebViewActivity.class);
                bundle = new Bundle();
                bundle.putString("ActusTitreKey", "mot de passe oublié");
                bundle.putString("ActusUrlKey", "https://www.shop.example/customer/account/forgotpassword/ ");
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.tv_login_create_account:
                intent = new Intent(LoginEmailPasswordActivity.this, ActualitesWebViewActivity.class);
                bundle = new Bundle();
                bundle.putString("ActusTitreKey", "créer un compte");
                bundle.putString("ActusUrlKey", "https://www.shop.example/customer/account/create/");
                intent.putExtras(bundle);
                startActivity(intent);
                break;
        }
    }

    /**
     * Collects one line per failed check into errors; an empty result means every field passed and
     * the request starts, otherwise all messages appear together in one alert.
     */
    private void checkForErrors() {
        String errors = "";

        // The empty test comes first, so an empty email adds the email message once instead of
        // also failing the pattern; both cases share the same text.
        if (edtEmail.getText().length() == 0) {
            errors += getString(R.string.login_error_email) + "\n";
        } else if (!Patterns.EMAIL_ADDRESS.matcher(edtEmail.getText()).matches()) {
            errors += getString(R.string.login_error_email) + "\n";
        }

        if (edtPassword.getText().length() == 0) {
            errors += getString(R.string.login_error_password) + "\n";
        }

        if (errors.length() == 0) {
            hideKeyboard();
            login();
        } else {
            android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(this).create();
            alertDialog.setTitle("Erreur");
            alertDialog.setMessage(errors);
            alertDialog.show();
        }
    }

    /**
     * Reads the fields once into finals so the callback stores exactly the credentials that were
     * sent.
     */
    private void login() {
        final String email = edtEmail.getText().toString();
        final String password = edtPassword.getText().toString();

        FragmentManager fm = getSupportFragmentManager();
        loadingView.show(fm, "");

        UrlHelper.with(this).withProgressDialog("Authentification", null)
                .getInfos( email, password, new UrlHelper.UrlHelperListener() {
                    @Override
                    public void onFinish() {

                    }

                    @Override
                    public void onSuccess(String response) {
                        // Dismissed before parsing so the loading dialog never stays above a
                        // result or error alert.
                        loadingView.dismiss();

                        try {
                            JSONObject json = new JSONObject(response);
                            // The success branch runs when AldalioHelper.isJsonValid accepts the
                            // "error" object. Any required key that is missing or of the wrong
                            // type makes the org.json getters throw JSONException, which is
                            // handled below as an invalid server response.
                            if (AldalioHelper.isJsonValid(json.getJSONObject("error"))) {
                                JSONObject userJson = json.getJSONObject("user");
                                JSONArray couponsJson = json.getJSONArray("bons");
                                JSONArray historiqueJson = json.getJSONArray("achats");
                                JSONArray reservationsJson = json.getJSONArray("reservations");
                                JSONArray mmshoppingJson = json.getJSONArray("commandes");
                                boolean canUseCheque = json.getBoolean("reduced");

                                JSONArray DLCCoupon = json.getJSONArray("dlc");

                                // The account is built with the application's store list and set
                                // on the application before it is saved and before
                                // updatePrefsFromAccount receives the application.
                                CompteClient compteClient = new CompteClient(userJson, couponsJson, historiqueJson,
                                        reservationsJson, mmshoppingJson, ((Aldalio) getApplication()).magasins, canUseCheque, DLCCoupon);

                                ((Aldalio) getApplication()).compteClientSet(compteClient);
                                StorageHelper.storeCompteMin(LoginEmailPasswordActivity.this, compteClient);

                                // Saved only after the server accepted them, so a failed attempt
                                // leaves the previously stored login untouched.
                                storeAccount(email, password);

                                AldalioHelper.updatePrefsFromAccount((Aldalio) getApplication());

                                View view = getCurrentFocus();
                                if (view != null) {
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                }

                                // sendBroadcastSync runs matching receivers before returning, so
                                // listeners for "action" have reacted before the activity
                                // finishes; RESULT_OK tells the caller the login succeeded.
                                LocalBroadcastManager.getInstance(LoginEmailPasswordActivity.this).sendBroadcastSync(new Intent("action"));
                                Intent intent = new Intent();
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                // A rejected login shows the server's own text from error.message;
                                // if that key is missing, JSONException leads to the generic alert
                                // instead.
                                android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(LoginEmailPasswordActivity.this).create();
                                alertDialog.setTitle("Erreur d'authentification");
                                alertDialog.setMessage(json.getJSONObject("error").getString("message"));
                                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                alertDialog.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            new android.app.AlertDialog.Builder(LoginEmailPasswordActivity.this).setTitle("Erreur d'authentification")
                                    .setMessage("Réponse du serveur invalide").setPositiveButton("OK", null).show();
                        }
                    }

                    // Transport failures only dismiss the loader and show an alert; stored account
                    // data stays as it was.
                    @Override
                    public void onFailure(Throwable e) {
                        loadingView.dismiss();
                        new android.app.AlertDialog.Builder(LoginEmailPasswordActivity.this).setTitle("Erreur d'authentification")
                                .setMessage("Connexion impossible, veuillez réessayer").setPositiveButton("OK", null).show();
                    }
                });
    }

    /**
     * Both login modes share the "comptePrefs" file, and clear removes every earlier key,
     * including the Megacarte mode's, so only the email and password remain. The clear is applied
     * first, then the same editor writes the two new keys with a synchronous commit.
     */
    private void storeAccount(String email, String password) {
        SharedPreferences pref;
        SharedPreferences.Editor editor;

        pref = getSharedPreferences("comptePrefs", Context.MODE_PRIVATE);
        editor = pref.edit();

        editor.clear().apply();

        editor.putString("prefEmail", email);
        editor.putString("prefPassword", password);

        editor.commit();
    }
}
