/*
 * Shows the signed-in customer's personal data screen: name, card number, email, date of birth,
 * phone, an address book entry, a demat option for purchase vouchers and four newsletter toggles.
 * onCreate reads the CompteClient held by the Aldalio application once, fills the fixed labels and
 * seeds both newsletter lists. onResume reads it again each time the screen returns, so values
 * changed in UserInformationEdit appear. Taps go through onClick, which opens the address book,
 * starts the editor for a result, asks about demat, or confirms a newsletter change. A newsletter
 * change is applied to selectedNewsletters first and sent to the server, then either kept in
 * confirmedNewsletters or rolled back.
 */
package fr.aldalio.app.controller.compte.userInformation;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.AldalioDatas;
import fr.aldalio.app.R;
import fr.aldalio.app.controller.catalogue.CatalogueSearchResultActivity;
import fr.aldalio.app.controller.compte.userInformation.adresse.controller.CarnetAdressesActivity;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.helper.UrlHelper;
import fr.aldalio.app.model.account.CompteClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Informations personnelles de l'utilisateur
 **/

public class UserInformationActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity implements View.OnClickListener {

    /**
     * Request code passed to startActivityForResult in showEditInfos; onActivityResult acts only
     * when this code comes back with RESULT_OK.
     */
    public static final int EDIT_REQUEST_CODE = 12;
    /**
     * These four keys are the values stored in selectedNewsletters and sent to the server; each
     * matches one fl_compte_newsletterN row and its iv_compte_newsletterN icon in onClick and
     * showNewsletters.
     */
    private static final String newsletter1 = "news";
    private static final String newsletter2 = "edito";
    private static final String newsletter3 = "produit";
    private static final String newsletter4 = "satisfaction";
    /**
     * Keys the user currently sees as checked. The list is changed before the server replies, so
     * it can briefly differ from confirmedNewsletters.
     */
    private List<String> selectedNewsletters;
    /**
     * The newsletter keys last accepted by the server, restored into selectedNewsletters when an
     * update is not accepted.
     */
    private List<String> confirmedNewsletters;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compte_infos);

        setTitle("Données personnelles");
        onCreateBackButton();

        // The account comes from the application object, not the intent, so this screen needs
        // compteClientGet to return an account; getEmailStatus is also read below without a null
        // check.
        CompteClient compte = ((Aldalio) getApplication()).compteClientGet();
        // The name is written only when both parts are present; otherwise the layout's default
        // text stays.
        if (compte.getNom() != null && compte.getPrenom() != null) {

            ((TextView) findViewById(R.id.tv_compte_infos_nom_prenom)).setText(compte.getPrenom() + " " + compte.getNom());
        }
        if (compte.getMegacarte() != null) {
            ((TextView) findViewById(R.id.tv_compte_infos_num)).setText(" " + compte.getMegacarte());
        }

        Log.d("compte", " " + compte.isReduced());

        // For a reduced account the card number title is hidden but keeps its space (INVISIBLE),
        // while the top view is removed from the layout (GONE).
        if (compte.isReduced()) {
            findViewById(R.id.tv_compte_infos_num_title).setVisibility(View.INVISIBLE);
            findViewById(R.id.compte_infos_topView).setVisibility(View.GONE);
        }


        // Éléments sélectionnables du menu
        findViewById(R.id.fl_infos_dob).setOnClickListener(this);
        // A reduced account gets no click listener on the email row, so it cannot open the editor;
        // only the row's icon is hidden.
        if (compte.isReduced()) {
            findViewById(R.id.iv_compte_infos_email).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.fl_infos_email).setOnClickListener(this);
        }
        // Gestion de l'affichage de l'adresse mail utilisateur
        if (compte.getEmailStatus().length() > 0) {
            findViewById(R.id.ll_compte_infos_email_content).setVisibility(View.GONE);
            findViewById(R.id.fl_compte_infos_email_modif).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_compte_email_modif)).setText(compte.getEmailStatus());
        } else {
            findViewById(R.id.ll_compte_infos_email_content).setVisibility(View.VISIBLE);
            findViewById(R.id.fl_compte_infos_email_modif).setVisibility(View.GONE);
        }

        findViewById(R.id.fl_infos_tel).setOnClickListener(this);

        // The demat row is removed when the account is already demat or is reduced; otherwise a
        // tap calls demat().
        if (compte.isDemat() || compte.isReduced()) {
            findViewById(R.id.fl_infos_bons_demat).setVisibility(View.GONE);
        } else {
            findViewById(R.id.fl_infos_bons_demat).setOnClickListener(this);
        }

        // Gestion des apparences des Newsletters

        selectedNewsletters = new ArrayList<>();
        // A null newsletter list from the account leaves the selection empty.
        if (compte.getNewsletters() != null)
            selectedNewsletters.addAll(compte.getNewsletters());
        // A separate copy, so later edits to selectedNewsletters do not change the rollback state.
        confirmedNewsletters = new ArrayList<>(selectedNewsletters);

        // All four icons are drawn here once; later changes redraw one icon at a time or all of
        // them through restoreNewsletters.
        showNewsletters();
    }

    /**
     * Refreshes email, date of birth and phone from the application account each time the activity
     * comes to the foreground, and decides again whether the newsletter rows accept taps.
     */
    @Override
    protected void onResume() {
        super.onResume();
        CompteClient compte = ((Aldalio) getApplication()).compteClientGet();

        // Dates show as day/month/year, e.g. 5 March 1990 becomes 05/03/1990.
        SimpleDateFormat dobFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);

        // A null or empty email both show compte_infos_empty.
        if (compte.getEmail() != null) {
            if (compte.getEmail().length() > 0) {
                ((TextView) findViewById(R.id.tv_compte_infos_email)).setText(compte.getEmail());
            } else {
                ((TextView) findViewById(R.id.tv_compte_infos_email)).setText(R.string.compte_infos_empty);
            }
        } else {
            ((TextView) findViewById(R.id.tv_compte_infos_email)).setText(R.string.compte_infos_empty);
        }

        // A non-null date is shown formatted; a null date shows compte_infos_empty.
        if (compte.getDob() != null) {
            if (dobFormat.format(compte.getDob()).length() > 0) {
                ((TextView) findViewById(R.id.tv_compte_infos_dob)).setText(dobFormat.format(compte.getDob()));
            } else {
                ((TextView) findViewById(R.id.tv_compte_infos_tel)).setText(R.string.compte_infos_empty);
            }
        } else {
            ((TextView) findViewById(R.id.tv_compte_infos_dob)).setText(R.string.compte_infos_empty);
        }

        if (compte.getPhone() != null) {
            if (compte.getPhone().length() > 0) {
                ((TextView) findViewById(R.id.tv_compte_infos_tel)).setText(compte.getPhone());
            } else {
                ((TextView) findViewById(R.id.tv_compte_infos_tel)).setText(R.string.compte_infos_empty);
            }
        } else {
            ((TextView) findViewById(R.id.tv_compte_infos_tel)).setText(R.string.compte_infos_empty);
        }

        // Comparaison avec l'email si l'utilisateur en possède un ou non
        if (((Aldalio) getApplication()).compteClientGet().getEmail() != null) {
            // The mask over the newsletter rows is hidden only when the account has a non-empty
            // email; a null or empty email shows it.
            if (((Aldalio) getApplication()).compteClientGet().getEmail().length() > 0) {
                findViewById(R.id.v_infos_newsletter_mask).setVisibility(View.GONE);
            } else {
                findViewById(R.id.v_infos_newsletter_mask).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.v_infos_newsletter_mask).setVisibility(View.VISIBLE);
        }

        // Gestion de la selection dans le menu et onClick sur les elements
        findViewById(R.id.fl_adresse).setOnClickListener(this);
        // The mask visibility set just above decides the listeners, so this check must come after
        // it. With the mask shown, the four rows get a null listener and newsletters cannot be
        // changed without an email.
        if (findViewById(R.id.v_infos_newsletter_mask).getVisibility() == View.VISIBLE) {
            findViewById(R.id.fl_compte_newsletter1).setOnClickListener(null);
            findViewById(R.id.fl_compte_newsletter2).setOnClickListener(null);
            findViewById(R.id.fl_compte_newsletter3).setOnClickListener(null);
            findViewById(R.id.fl_compte_newsletter4).setOnClickListener(null);
        } else {
            findViewById(R.id.fl_compte_newsletter1).setOnClickListener(this);
            findViewById(R.id.fl_compte_newsletter2).setOnClickListener(this);
            findViewById(R.id.fl_compte_newsletter3).setOnClickListener(this);
            findViewById(R.id.fl_compte_newsletter4).setOnClickListener(this);
        }
    }

    /**
     * Asks whether to switch vouchers to demat only while Aldalio.dematAlertShown is false; once a
     * request succeeds, tapping the row does nothing. "Non" only closes the dialog, so the
     * question comes back on the next tap.
     */
    private void demat() {

        if (!Aldalio.dematAlertShown) {
            new AlertDialog.Builder(this)
                    .setTitle("Bons d'achat")
                    .setMessage("Souhaitez-vous opter pour la dématérialisation de vos bons d'achat afin de les recevoir par mail et les consulter sur l'application mobile ?")
                    .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dematRequest();
                        }
                    }).setNegativeButton("Non", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        }
    }

    //Demande de dématérialisation des bons d'achat
    private void dematRequest() {
        // Sends the account's card number to the demat call; onFinish does nothing, so all
        // handling happens in onSuccess and onFailure.
        UrlHelper.with(this).setInfosCompteDemat(
                ((Aldalio) getApplication()).compteClientGet().getMegacarte(),
                new UrlHelper.UrlHelperListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject chaine = new JSONObject(response);
                            // A valid "error" object counts as success. If the "error" key is
                            // missing, getJSONObject throws JSONException, which is printed and
                            // reported to the user.
                            if (AldalioHelper.isJsonValid(chaine.getJSONObject("error"))) {
                                // Display demat going on, don't ask it again for now
                                Aldalio.dematAlertShown = true;
                                // Record demat for current user to not ask for it again
                                ((Aldalio) getApplication()).compteClientGet().setDemat(true);
                                // Hiding the row matches onCreate, which hides it for demat
                                // accounts, so the screen looks the same on its next creation.
                                findViewById(R.id.fl_infos_bons_demat).setVisibility(View.GONE);
                            } else {
                                // When the error object is not valid, it is passed to the shared
                                // error handler, which reports on this activity.
                                AldalioHelper.handleJsonErrors(chaine.getJSONObject("error"), UserInformationActivity.this);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showErrorToast();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        showErrorToast();
                    }

                    @Override
                    public void onFinish() {
                    }
                });
    }

    /**
     * Dispatches by view id. Each newsletter icon is looked up inside the tapped row v, so the
     * icon must be a child of its row. The date of birth, email and phone rows open the same
     * editor, with a key string naming the field.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_adresse:
                startActivity(new Intent(this, CarnetAdressesActivity.class));
                break;
            case R.id.fl_compte_newsletter1:
                handleNewsletterClick(newsletter1, this.getResources().getString(R.string.newsletter_1), v.findViewById(R.id.iv_compte_newsletter1));
                break;
            case R.id.fl_compte_newsletter2:
                handleNewsletterClick(newsletter2, this.getResources().getString(R.string.newsletter_2), v.findViewById(R.id.iv_compte_newsletter2));
                break;
            case R.id.fl_compte_newsletter3:
                handleNewsletterClick(newsletter3, this.getResources().getString(R.string.newsletter_3), v.findViewById(R.id.iv_compte_newsletter3));
                break;
            case R.id.fl_compte_newsletter4:
                handleNewsletterClick(newsletter4, this.getResources().getString(R.string.newsletter_4), v.findViewById(R.id.iv_compte_newsletter4));
                break;
            case R.id.fl_infos_bons_demat:
                demat();
                break;
            case R.id.fl_infos_dob:
                showEditInfos("DOB");
                break;
            case R.id.fl_infos_email:
                showEditInfos("Email");
                break;
            case R.id.fl_infos_tel:
                showEditInfos("Tel");
                break;
        }
    }


    /**
     * Picks the disable or enable dialog from the key's current membership in selectedNewsletters.
     * On "Oui" the list changes first, the icon is redrawn from the new membership, and then the
     * whole list is sent; the server reply decides whether the change is kept. "Non" changes
     * nothing. Example: with ["news"] selected, confirming on the "edito" row gives ["news",
     * "edito"], sent as a whole.
     */
    private void handleNewsletterClick(final String newsletter, String title, final View icon) {
        if (selectedNewsletters.contains(newsletter)) {
            // Toggle item off
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(R.string.newsletter_disable)
                    .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectedNewsletters.remove(newsletter);
                            setItemApparence(selectedNewsletters.contains(newsletter), icon);
                            sendNewsLettersInfos();
                        }
                    }).setNegativeButton("Non", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        } else {
            // Toggle item on
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(R.string.newsletter_enable)
                    .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // add does not check for duplicates, but this branch runs only when
                            // the key is absent.
                            selectedNewsletters.add(newsletter);
                            setItemApparence(selectedNewsletters.contains(newsletter), icon);
                            sendNewsLettersInfos();
                        }
                    }).setNegativeButton("Non", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
        }
    }

    /**
     * Sends the whole current selection, not just the change. On success the selection becomes the
     * confirmed state and a popover confirms it. On an invalid error object, a JSON parse failure
     * or a network failure, the selection is rolled back to confirmedNewsletters and all icons are
     * redrawn.
     */
    private void sendNewsLettersInfos() {
        UrlHelper.with(this).setInfosCompteNewsLetters(
                selectedNewsletters,
                new UrlHelper.UrlHelperListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject chaine = new JSONObject(response);
                            if (AldalioHelper.isJsonValid(chaine.getJSONObject("error"))) {
                                // A new copy, so later edits to selectedNewsletters cannot alter
                                // the confirmed state.
                                confirmedNewsletters = new ArrayList<>(selectedNewsletters);
                                showNewsletterPopover();
                            } else {
                                AldalioHelper.handleJsonErrors(chaine.getJSONObject("error"), UserInformationActivity.this);
                                restoreNewsletters();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            restoreNewsletters();
                            showErrorToast();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        restoreNewsletters();
                        showErrorToast();
                    }

                    @Override
                    public void onFinish() {
                    }
                }
        );
    }

    /**
     * Slides the popover down into place over 300 ms, holds it for 3 seconds, then slides it back
     * up over 300 ms and removes it. The height is read only inside a global layout callback,
     * after the view has been measured.
     */
    private void showNewsletterPopover() {
        final View popover = findViewById(R.id.tv_infos_newsletter_popover);
        popover.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed first, so the callback runs once per call of
                // showNewsletterPopover.
                popover.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Starts at minus the height on the Y axis: a 120 px popover begins 120 px above
                // its final place and ends at offset 0.
                TranslateAnimation animation = new TranslateAnimation(0, 0, -popover.getHeight(), 0);
                animation.setDuration(300);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        popover.setVisibility(View.VISIBLE);
                        Log.d("anim", "onAnimationStart");
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Timer runs its task on a background thread, so the hide animation is
                        // posted to the main looper, where views may be changed.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Cancelling inside the task lets the Timer thread end after this
                                // single run.
                                timer.cancel();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -popover.getHeight());
                                        animation.setDuration(300);
                                        animation.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart(Animation animation) {
                                            }

                                            @Override
                                            public void onAnimationEnd(Animation animation) {
                                                // GONE after the slide-up, so the popover no longer
                                                // takes layout space.
                                                popover.setVisibility(View.GONE);
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation animation) {
                                            }

                                        });
                                        popover.startAnimation(animation);
                                    }
                                });
                            }
                        }, 3000);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                popover.startAnimation(animation);
            }
        });
        // INVISIBLE rather than GONE makes the popover take part in the next layout pass, so the
        // listener above gets a measured height.
        popover.setVisibility(View.INVISIBLE);
    }

    /**
     * Clears and refills the same list instance, then showNewsletters redraws all four icons from
     * it.
     */
    private void restoreNewsletters() {
        selectedNewsletters.clear();
        selectedNewsletters.addAll(confirmedNewsletters);
        showNewsletters();
    }

    private void showNewsletters() {
        setItemApparence(selectedNewsletters.contains(newsletter1), findViewById(R.id.iv_compte_newsletter1));
        setItemApparence(selectedNewsletters.contains(newsletter2), findViewById(R.id.iv_compte_newsletter2));
        setItemApparence(selectedNewsletters.contains(newsletter3), findViewById(R.id.iv_compte_newsletter3));
        setItemApparence(selectedNewsletters.contains(newsletter4), findViewById(R.id.iv_compte_newsletter4));
    }

    private void showErrorToast() {
        Toast.makeText(this, "Une erreur est survenue, veuillez réessayer.", Toast.LENGTH_SHORT).show();
    }

    /**
     * v must be an ImageView or the cast throws ClassCastException. A selected item shows
     * ic_prefs_item_sel, any other shows ic_prefs_item.
     */
    private void setItemApparence(boolean selected, View v) {
        if (selected) {
            ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.ic_prefs_item_sel));
        } else {
            ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.ic_prefs_item));
        }
    }

    /**
     * The key "DOB", "Email" or "Tel", sent as EditInfosIntentKey, tells the editor which field to
     * edit. The result comes back to onActivityResult under EDIT_REQUEST_CODE.
     */
    private void showEditInfos(String key) {
        startActivityForResult(
                new Intent(this, UserInformationEdit.class).putExtra("EditInfosIntentKey", key),
                EDIT_REQUEST_CODE);
    }

    /**
     * After a successful edit, the email value block is always replaced by the status block. The
     * status text changes only when the account's email status is non-empty, so otherwise the
     * block keeps its earlier text. The field values refresh in onResume, which runs after this
     * callback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == EDIT_REQUEST_CODE && resultCode == RESULT_OK) {

            // Gestion de l'affichage de l'adresse mail utilisateur
            findViewById(R.id.ll_compte_infos_email_content).setVisibility(View.GONE);
            findViewById(R.id.fl_compte_infos_email_modif).setVisibility(View.VISIBLE);
            if (((Aldalio) getApplication()).compteClientGet().getEmailStatus().length() > 0) {
                ((TextView) findViewById(R.id.tv_compte_email_modif)).setText(((Aldalio) getApplication()).compteClientGet().getEmailStatus());
            }

        }
    }

    //Barre de recherche
    private void handleSearchViewVisibility() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        FrameLayout layout = (FrameLayout) findViewById(R.id.support);
        View searchView = layout.findViewById(R.id.search_view);
        View searchMask = layout.findViewById(R.id.search_mask);

        // The mask is set before the search view changes, because both lines read the search
        // view's old visibility.
        searchMask.setVisibility(searchView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        searchView.setVisibility(searchView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /**
     * Inflates a search bar and a mask into the support frame, wires their listeners, then focuses
     * the field and shows the keyboard. The mask is added first, so the bar sits above it.
     */
    private void addSearchView() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        FrameLayout layout = (FrameLayout) findViewById(R.id.support);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View viewSearch = inflater.inflate(R.layout.view_search, layout, false);
        final View searchMask = inflater.inflate(R.layout.view_search_mask, layout, false);
        final EditText edtSearch = (EditText) viewSearch.findViewById(R.id.edt_search);
        ImageButton ibtnSearch = (ImageButton) viewSearch.findViewById(R.id.ibtn_search);
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Log.d("Search", edtSearch.getText().toString());
                    String query = edtSearch.getText().toString();
                    // A query needs more than 3 characters: "sofa" (4) searches, while "tea" (3)
                    // shows search_nb_char_error in a centred toast.
                    if (query.length() > 3) {
                        // The query is URL-encoded and appended as a search parameter to the
                        // formatted catalogue URL. The results activity receives that URL, the raw
                        // query and a fromSearch flag.
                        String url = AldalioHelper.formatUrl(AldalioDatas.getCatalogue) + "&search=" + Uri.encode(query);
                        Intent intent = new Intent(UserInformationActivity.this, CatalogueSearchResultActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("urlUsed", url);
                        bundle.putBoolean("fromSearch", true);
                        bundle.putString("query", query);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        // After the results open, the bar and mask are hidden and the text is
                        // cleared, so coming back shows the page without an open search.
                        searchMask.setVisibility(View.INVISIBLE);
                        viewSearch.setVisibility(View.INVISIBLE);
                        edtSearch.setText("");
                    } else {
                        Toast toast = Toast.makeText(UserInformationActivity.this, R.string.search_nb_char_error, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
                // Returning false leaves the editor action unconsumed, so the default IME handling
                // still runs.
                return false;
            }
        });
        ibtnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button only clears the field; it does not search.
                edtSearch.setText("");
            }
        });
        // Tapping the mask closes the search: both views become invisible and the keyboard is
        // dismissed.
        searchMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewSearch.setVisibility(View.INVISIBLE);
                v.setVisibility(View.INVISIBLE);
                imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        layout.addView(searchMask);
        layout.addView(viewSearch);
        // Focus goes to the field before the keyboard toggle, so typed input lands in the search
        // field.
        edtSearch.requestFocusFromTouch();
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }
}
