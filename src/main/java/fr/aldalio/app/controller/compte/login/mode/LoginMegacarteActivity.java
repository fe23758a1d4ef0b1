/*
 * Signs a customer in with a card number, surname, date of birth and postal code. The keyboard's
 * Next action chains the form: from the name field it opens the date picker, and onDateSet fills
 * the date label and moves focus to the postal code. Next on the postal code runs the same path as
 * the connect button. connectionButtonClicked may first warn about losing the basket, and
 * checkForErrors validates the four fields. login then converts the date and sends the request
 * through UrlHelper; on success it stores the CompteClient and the entered values, broadcasts, and
 * finishes with RESULT_OK.
 */
package fr.aldalio.app.controller.compte.login.mode;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.helper.BasketManager;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.helper.AldalioHelperKT;
import fr.aldalio.app.helper.StorageHelper;
import fr.aldalio.app.helper.UrlHelper;
import fr.aldalio.app.model.account.CompteClient;
import fr.aldalio.app.view.LoadingDialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginMegacarteActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    private EditText edtMegacarte;
    private EditText edtNom;
    private TextView tvDOB;
    private EditText edtCP;

    /**
     * Application context, used by the date picker's show listener to read the button colour.
     */
    Context context;

    /**
     * Last date picked in onDateSet, with a zero-based month. All three stay 0 until a date is
     * chosen, and showDatePicker treats birthDay 0 as no date yet, since a day of month is never
     * 0.
     */
    int birthDay, birthMonth, birthYear;

    private LoadingDialogFragment loadingView;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_megacarte);

        setTitle("Avec ma Mégacarte");
        onCreateBackButton();

        context = getApplicationContext();

        findViewById(R.id.fl_login_connexion).setOnClickListener(this);
        findViewById(R.id.ll_login_dob).setOnClickListener(this);

        edtMegacarte = (EditText) findViewById(R.id.edt_login_megacarte);
        edtNom = (EditText) findViewById(R.id.edt_login_nom);
        tvDOB = (TextView) findViewById(R.id.tv_login_dob);
        edtCP = (EditText) findViewById(R.id.edt_login_cp);

        // Returning false leaves the Next action unconsumed, so the default focus move still
        // happens alongside opening the picker.
        edtNom.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    showDatePicker();
                }
                return false;
            }
        });

        // Next on the postal code, the last field, submits the form like the connect button.
        edtCP.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    connectionButtonClicked();
                }
                return false;
            }
        });

        loadingView = LoadingDialogFragment.newInstance(getString(R.string.connect));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fl_login_connexion) {
            connectionButtonClicked();
        } else if (v.getId() == R.id.ll_login_dob) {
            showDatePicker();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so entered values are cleared each time the user comes back to the
        // screen. birthDay, birthMonth and birthYear are not reset, so the picker still reopens on
        // the last chosen date while the label shows the hint.
        edtMegacarte.setText("");
        edtCP.setText("");
        edtNom.setText("");
        tvDOB.setText(R.string.login_dob_hint);

        // In development mode the form is prefilled with sample values; "01/01/1990" matches the
        // dd/MM/yyyy format that login parses.
        if (AldalioHelper.isInDevelopmentMode()) {
            edtMegacarte.setText("1234567");
            edtNom.setText("Martin");
            tvDOB.setText("01/01/1990");
            edtCP.setText("75000");
        }
    }

    private void connectionButtonClicked() {
        Aldalio aldalio = (Aldalio) getApplication();
        final BasketManager basketManager = aldalio.basketManagerGet();
        int nbProducts = 0;
        if(basketManager != null) {
            nbProducts = basketManager.getNbProductsInBasket();
        }

        // Unlike the email login, the basket warning is also skipped when
        // nextLoginForBasketWithNoSyncButAddedOrDeletedGet is true. Login continues only from the
        // dialog's OK button.
        if (!aldalio.nextLoginForBasketWithNoSyncButAddedOrDeletedGet() && !aldalio.userIsOnTheBasketGet() && nbProducts > 0) {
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
    }

    public void checkForErrors() {
        String errors = "";

        if (edtMegacarte.getText().length() == 0) {
            errors += getString(R.string.login_error_megacarte) + "\n";
        }

        if (edtNom.getText().length() == 0) {
            errors += getString(R.string.login_error_nom) + "\n";
        }

        // The date label counts as unset when its text contains "de"; a date written by onDateSet
        // holds only digits and slashes, so it never matches.
        if (tvDOB.getText().toString().contains("de")) {
            errors += getString(R.string.login_error_dob) + "\n";
        }

        if (edtCP.getText().length() == 0) {
            // Last check, so no trailing newline is appended.
            errors += getString(R.string.login_error_cp);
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

    private void showDatePicker() {
        // The current date only seeds the constructor; the init call below always replaces it.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());

        int year = calendar.get(Calendar.YEAR) ;
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        final DatePickerDialog dialog = new DatePickerDialog(this, R.style.CustomDatePickerDialogTheme,this, year, month, day);
        dialog.getDatePicker().setCalendarViewShown(false);
        dialog.setOnShowListener( new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface arg0) {
                // Colours are set in the show listener because the dialog's buttons exist only
                // once it is shown; getButton returns null before that.
                dialog.getButton(DatePickerDialog.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.colorPrimary));
                dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.colorPrimary));
            }
        });

        // Reopens on the previously chosen date, otherwise on year 1992, month 1, day 1; months
        // are zero-based, so that is 1 February 1992.
        if(birthDay != 0) {
            dialog.getDatePicker().init(birthYear,birthMonth,birthDay,null);
        } else {
            dialog.getDatePicker().init(1992,1,1,null);
        }
        dialog.show();
    }

    private void login() {
        // Converts the displayed date to the request format. Lenient SimpleDateFormat parsing
        // accepts the unpadded label, so "7/3/1990" becomes "1990-03-07". If parsing fails the
        // exception is only logged, dob stays empty, and the request is still sent with an empty
        // date.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
        String dob = "";

        try {
            Date dDOB = sdf.parse(tvDOB.getText().toString());
            dob = sdf2.format(dDOB);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        final String megacarte = edtMegacarte.getText().toString();
        final String nom = edtNom.getText().toString();
        // Final copies let the anonymous listener capture the values that were sent, so
        // storeAccount saves exactly those.
        final String dob2 = dob;
        final String cp = edtCP.getText().toString();

        FragmentManager fm = getSupportFragmentManager();
        loadingView.show(fm, "");

        UrlHelper.with(this).withProgressDialog("Authentification", null)
                .getInfos(megacarte, nom, dob2, cp, new UrlHelper.UrlHelperListener() {
                    @Override
                    public void onSuccess(String response) {
                        loadingView.dismiss();

                        try {
                            JSONObject json = new JSONObject(response);
                            // Same response contract as the email login: missing or mistyped keys
                            // throw JSONException and lead to the generic alert below.
                            if (AldalioHelper.isJsonValid(json.getJSONObject("error"))) {
                                JSONObject userJson = json.getJSONObject("user");
                                JSONArray couponsJson = json.getJSONArray("bons");
                                JSONArray historiqueJson = json.getJSONArray("achats");
                                JSONArray reservationsJson = json.getJSONArray("reservations");
                                JSONArray mmshoppingJson = json.getJSONArray("commandes");
                                boolean canUseCheque = json.getBoolean("reduced");
                                JSONArray DLCCoupon = json.getJSONArray("dlc");

                                CompteClient compteClient = new CompteClient(userJson, couponsJson, historiqueJson,
                                        reservationsJson, mmshoppingJson, ((Aldalio) getApplication()).magasins, canUseCheque, DLCCoupon);

                                ((Aldalio) getApplication()).compteClientSet(compteClient);
                                // The account is set on the application before it is saved and
                                // before updatePrefsFromAccount receives the application.
                                StorageHelper.storeCompteMin(LoginMegacarteActivity.this, compteClient);

                                // Stores the converted yyyy-MM-dd date, not the displayed one.
                                storeAccount(megacarte, nom, dob2, cp);

                                AldalioHelper.updatePrefsFromAccount((Aldalio) getApplication());

                                // Receivers of "action" run synchronously before the result is set
                                // and the activity finishes.
                                LocalBroadcastManager.getInstance(LoginMegacarteActivity.this).sendBroadcastSync(new Intent("action"));
                                Intent intent = new Intent();
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                // A rejected login shows the server-supplied error.message.
                                android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(LoginMegacarteActivity.this).create();
                                alertDialog.setTitle("Erreur d'authentification");
                                alertDialog.setMessage(json.getJSONObject("error").getString("message"));
                                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                alertDialog.show();
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(LoginMegacarteActivity.this).create();
                            alertDialog.setTitle("Erreur d'authentification");
                            alertDialog.setMessage("Une erreur est survenue, veuillez réessayer.");
                            alertDialog.show();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // Network failures and unreadable responses show the same generic message.
                        loadingView.dismiss();
                        android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(LoginMegacarteActivity.this).create();
                        alertDialog.setTitle("Erreur d'authentification");
                        alertDialog.setMessage("Une erreur est survenue, veuillez réessayer.");
                        alertDialog.show();
                    }

                    @Override
                    public void onFinish() {

                    }
                });
    }

    /**
     * Shares "comptePrefs" with the email login. clear removes whatever was stored before,
     * including the email and password keys, so only the four Megacarte values remain, written by
     * a synchronous commit on the same editor.
     */
    public void storeAccount(String megacarte, String nom, String dob, String cp) {
        SharedPreferences pref;
        SharedPreferences.Editor editor;

        pref = getSharedPreferences("comptePrefs", Context.MODE_PRIVATE);
        editor = pref.edit();

        editor.clear().apply();

        editor.putString("prefMegacarte", megacarte);
        editor.putString("prefNom", nom);
        editor.putString("prefDOB", dob);
        editor.putString("prefCP", cp);

        editor.commit();
    }

    /**
     * Records the picked date for the next showDatePicker call and shows it unpadded, with the
     * zero-based month incremented, so year 1990, month 2, day 7 displays "7/3/1990". It then
     * focuses the postal code field and opens the keyboard for the next step of the form.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        birthDay = day;
        birthMonth = month;
        birthYear = year;

        Log.v("PanierFragment", "Megacarte date set");

        String dob = String.valueOf(birthYear) + "-" + String.valueOf(month + 1) + "-" + String.valueOf(birthDay);

        String displayedDate = String.valueOf(birthDay) + "/" +
                String.valueOf(birthMonth + 1) + "/" +
                String.valueOf(birthYear);

        TextView tvDOB = (TextView)findViewById(R.id.tv_login_dob);

        tvDOB.setText(displayedDate);
        edtCP.requestFocusFromTouch();
        AldalioHelperKT.Companion.showKeyboard(this);
    }
}
