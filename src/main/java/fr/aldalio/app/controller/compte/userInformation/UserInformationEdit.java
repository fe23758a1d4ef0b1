/*
 * Screen that lets the user edit the date of birth, email and phone of the account held by the
 * application object. onCreate fills the fields from that account and keeps the starting values as
 * a baseline. On validate, checkInput checks the formats and the baseline, editInfos posts the
 * three texts to the server, and once the user confirms the success dialog, updateCompte reloads
 * the whole account from the server, stores it in the application and closes the screen. The date
 * picker writes its chosen date back through onDateSet.
 */
package fr.aldalio.app.controller.compte.userInformation;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.controller.compte.login.DialogListener;
import fr.aldalio.app.controller.compte.login.mode.LoginDatePickerDialog;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.helper.UrlHelper;
import fr.aldalio.app.model.account.CompteClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the validate button and the date text, and as the
 * DialogListener that receives the picked date.
 */
public class UserInformationEdit extends BasicAppCompatActivityNotOnTopHierarchyActivity implements View.OnClickListener, DialogListener
{
    private TextView tvDOB;
    private EditText edtEmail;
    private EditText edtTel;

    /**
     * Values shown when the screen opened, or empty when the account had none; checkInput compares
     * the current fields with them to detect a cleared or changed value.
     */
    private String oldDob = "";
    private String oldEmail = "";
    private String oldTel = "";
    Boolean callbackViewPanier = false;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compte_edit_informations);

        setTitle("Modification de mes informations");
        onCreateBackButton();

        findViewById(R.id.fl_edit_infos_validate).setOnClickListener(this);
        findViewById(R.id.tv_edit_infos_dob).setOnClickListener(this);

        tvDOB = (TextView) findViewById(R.id.tv_edit_infos_dob);
        edtEmail = (EditText) findViewById(R.id.edt_edit_infos_email);
        edtTel = (EditText) findViewById(R.id.edt_edit_infos_tel);

        // Dates are shown and later parsed as dd/MM/yyyy, e.g. 5 March 1990 appears as 05/03/1990;
        // showDatePicker and the success dialog use the same pattern, so the three must stay in
        // step.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");

        if(((Aldalio) getApplication()).compteClientGet().getDob() != null)
        {
            tvDOB.setText(formatter.format(((Aldalio) getApplication()).compteClientGet().getDob()));
            oldDob = formatter.format(((Aldalio) getApplication()).compteClientGet().getDob());
        }

        if(((Aldalio) getApplication()).compteClientGet().getEmail() != null)
        {
            edtEmail.setText(((Aldalio) getApplication()).compteClientGet().getEmail());
            oldEmail = ((Aldalio) getApplication()).compteClientGet().getEmail();
        }

        if(((Aldalio) getApplication()).compteClientGet().getPhone() != null)
        {
            edtTel.setText(((Aldalio) getApplication()).compteClientGet().getPhone());
            oldTel = ((Aldalio) getApplication()).compteClientGet().getPhone();
        }

        // The caller names the field to edit: "DOB" opens the date picker at once, "Email" or
        // "Tel" focuses that field, and any other value leaves the form as is.
        String editInfosIntentKey = getIntent().getStringExtra("EditInfosIntentKey");

        switch (editInfosIntentKey)
        {
            case "DOB":
            {
                showDatePicker();
                break;
            }
            case "Email":
            {
                edtEmail.requestFocus();
                break;
            }
            case "Tel":
            {
                edtTel.requestFocus();
                break;
            }
            default:
                break;
        }

        // An account flagged as reduced cannot edit its email, but the email still shown in the
        // field is sent unchanged by editInfos.
        if(((Aldalio) getApplication()).compteClientGet().isReduced())
        {
            edtEmail.setEnabled(false);
        }
        callbackViewPanier = getIntent().getBooleanExtra("callbackViewPanier", false);
    }


    private void showDatePicker()
    {
        Bundle args = new Bundle();

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Date date;
        try
        {
            // The current text is parsed so the picker can start on it; empty or malformed text
            // throws ParseException, which is swallowed, and the bundle then has no "dateArgs"
            // entry.
            date = sdf.parse(tvDOB.getText().toString());
            args.putSerializable("dateArgs", date);
        }
        catch (ParseException e)
        {}

        @SuppressLint("ValidFragment")
        LoginDatePickerDialog datePicker = new LoginDatePickerDialog();
        datePicker.setArguments(args);
        datePicker.setOnDateSetListener(this);
        // The dialog reports the chosen date through onDateSet because this activity is registered
        // as its listener.
        datePicker.show(getSupportFragmentManager(), "LoginDatePicker");
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.fl_edit_infos_validate:
            {
                checkInput();
                break;
            }
            case R.id.tv_edit_infos_dob:
            {
                showDatePicker();
                break;
            }
        }
    }

    private void checkInput()
    {
        // Both format checks run before anything is decided, so the error dialog lists every
        // failing field, one per line.
        boolean save = true;

        String msgError = "";
        // An empty email or phone passes this stage; only non-empty text has to pass the check.
        if (edtEmail.getText().length() > 0 && !AldalioHelper.checkEmail(edtEmail.getText().toString()))
        {
            save = false;
            msgError += getString(R.string.login_error_email) + "\n";
        }

        // A non-empty phone must be exactly 10 characters long, e.g. "0612345678" passes while
        // "+33612345678" (12 characters) fails.
        if (edtTel.getText().length() > 0 && edtTel.getText().length() != 10)
        {
            save = false;
            msgError += getString(R.string.login_error_tel);
        }


        if (save)
        {
            boolean updateCompte;
            boolean emailChange = false;

            // A field that had a value when the screen opened may not be cleared: clearing the
            // date, the email or the phone sets updateCompte to false, and then nothing is sent
            // and no message is shown.
            updateCompte = !(oldDob.length() > 0 && tvDOB.getText().length() == 0);

            if (oldEmail.length() > 0)
            {
                if (edtEmail.getText().length() == 0)
                {
                    updateCompte = false;
                }
                else if (!oldEmail.equals(edtEmail.getText().toString()))
                {
                    emailChange = true;
                }
            }

            if (oldTel.length() > 0 && edtTel.getText().length() == 0)
            {
                updateCompte = false;
            }

            if (updateCompte)
            {
                editInfos(emailChange);
            }
        }
        else
        {
            AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setTitle("Erreur");
            alert.setMessage(msgError);
            alert.show();
        }
    }

    /**
     * Sends the current date text, email and phone to the server in one request. The success
     * dialog appears only when AldalioHelper.isJsonValid accepts the response's "error" object. A
     * response without that object raises a JSONException, which is only logged. emailChange is
     * carried through to updateCompte.
     */
    private void editInfos(final boolean emailChange)
    {
        try
        {
            UrlHelper.with(this).setInfosCompte(tvDOB.getText().toString(), edtEmail.getText().toString(), edtTel.getText().toString(),
                    new UrlHelper.UrlHelperListener()
                    {
                        @Override
                        public void onSuccess(String response)
                        {
                            try
                            {
                                JSONObject jsonObject = new JSONObject(response);

                                if (AldalioHelper.isJsonValid(jsonObject.getJSONObject("error")))
                                {
                                    try
                                    {
                                        AlertDialog alert = new AlertDialog.Builder(UserInformationEdit.this)
                                                .setTitle("Informations")
                                                .setMessage("La modification des informations a bien été prise en compte.")
                                                .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which)
                                                    {
                                                        // Only the date and the phone are copied into the
                                                        // local account here; the email and every other
                                                        // field come back through the reload in
                                                        // updateCompte. A date text that does not parse as
                                                        // dd/MM/yyyy leaves the stored date as it was.
                                                        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");

                                                        try
                                                        {
                                                            ((Aldalio) UserInformationEdit.this.getApplication()).compteClientGet().setDob(formatter.parse(tvDOB.getText().toString()));
                                                        }
                                                        catch (ParseException e)
                                                        {
                                                            e.printStackTrace();
                                                        }

                                                        ((Aldalio) UserInformationEdit.this.getApplication()).compteClientGet().setPhone(edtTel.getText().toString());

                                                        try
                                                        {
                                                            // Dismissal and keyboard hiding have their own try,
                                                            // so a failure there still lets the account reload
                                                            // run.
                                                            dialog.dismiss();
                                                            hideKeyboard();
                                                        }
                                                        catch (Exception e)
                                                        {
                                                            e.printStackTrace();
                                                        }
                                                            updateCompte(emailChange);

                                                    }
                                                }).show();
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Throwable error)
                        {}

                        @Override
                        public void onFinish()
                        {}
                    });
            }
            catch (Exception e)
            {
                e.getStackTrace();
            }
    }

    /**
     * Fetches the full account behind a progress dialog and continues only when
     * AldalioHelper.isJsonValid accepts the "error" object. It then builds a CompteClient from the
     * user, bons, achats, reservations, commandes and dlc entries, the reduced flag and the
     * application's magasins, and replaces the application's account with it. A missing key raises
     * a JSONException that is logged, and the screen stays open.
     */
    private void updateCompte(final boolean isEmailChange)
    {
        try
        {
            UrlHelper.with(this).withProgressDialog("Compte client", null).getInfosCompte(new UrlHelper.UrlHelperListener()
            {
                @Override
                public void onSuccess(String response)
                {
                    try
                    {
                        JSONObject jsonObject = new JSONObject(response);

                        if (AldalioHelper.isJsonValid(jsonObject.getJSONObject("error")))
                        {
                            JSONObject userJson = jsonObject.getJSONObject("user");
                            JSONArray bonsJson = jsonObject.getJSONArray("bons");
                            JSONArray achatsJson = jsonObject.getJSONArray("achats");
                            JSONArray reservationsJson = jsonObject.getJSONArray("reservations");
                            JSONArray commandesJson = jsonObject.getJSONArray("commandes");
                            JSONArray dlc = jsonObject.getJSONArray("dlc");
                            boolean isReduced = jsonObject.getBoolean("reduced");
                            CompteClient compte = new CompteClient(userJson, bonsJson, achatsJson, reservationsJson, commandesJson, ((Aldalio) getApplication()).magasins, isReduced, dlc);
                            ((Aldalio) getApplication()).compteClientSet(compte);

                            // Called after compteClientSet, so anything the helper reads from the
                            // application reflects the new account.
                            AldalioHelper.updatePrefsFromAccount(((Aldalio) getApplication()));

                            // RESULT_OK is set before finish(), which sends the result, and only
                            // when the email changed and the new account reports a pending change.
                            if (isEmailChange && compte.getEmailStatus().length() > 0)
                            {
                                setResult(RESULT_OK);
                            }

                            finish();
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error)
                {}

                @Override
                public void onFinish()
                {}
            });
        }
        catch (Exception e)
        {
            e.getStackTrace();
        }
    }

    /**
     * Only displays the text chosen in the picker; nothing is saved until validate is pressed, and
     * the text is parsed as dd/MM/yyyy only after a successful save.
     */
    @Override
    public void onDateSet(String date)
    {
        tvDOB.setText(date);
    }
}
