/*
 * Lists the account's addresses and lets the user add, edit or delete them. The account comes from
 * the application object, and its address list is changed in place by this screen and shown
 * through an adapter over that same list. Adding or editing starts AjouterEditerActivity for a
 * result: the request code is the tapped row's position for edits and 9000 for a new address, and
 * onActivityResult uses that code to replace or append the returned address. A long press asks for
 * confirmation, sends a delete request with the address id, and removes the entry once the
 * server's reply is accepted.
 */
package fr.aldalio.app.controller.compte.userInformation.adresse.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.controller.compte.userInformation.adresse.View.AdresseAdapter;
import fr.aldalio.app.controller.compte.userInformation.adresse.View.RecyclerViewEmptySupport;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.helper.TraceHelper;
import fr.aldalio.app.helper.UrlHelper;
import fr.aldalio.app.model.account.Address;
import fr.aldalio.app.model.account.CompteClient;

import org.json.JSONException;
import org.json.JSONObject;

public class CarnetAdressesActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity {

    /**
     * Application context; it is passed to the adapter.
     */
    Context context;
    /**
     * The account held by the application object; its address list is the data this screen shows
     * and edits.
     */
    private CompteClient compte;
    /**
     * Adapter over the account's own address list, so every change made to that list needs only
     * notifyDataSetChanged to show.
     */
    private AdresseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        setContentView(R.layout.activity_adresse_carnet_adresses);
        setTitle(R.string.mesAdresses);
        onCreateBackButton();

        context = getApplicationContext();
        compte = ((Aldalio) getApplication()).compteClientGet();

        setTitle(getString(R.string.mesAdresses));

        // Typefaces are loaded from the app's assets by path and applied to the empty-state texts
        // and the button title.
        Typeface boldFont = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/SF_UI_Display_Bold.otf");
        Typeface mediumFont = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/SF_UI_Display_Medium.otf");
        Typeface semiBoldFont = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/SF_UI_Display_Semibold.otf");

        TextView txtOuch = (TextView) findViewById(R.id.ouch);
        TextView txtNoAdresse = (TextView) findViewById(R.id.noAdresse);
        TextView titreConfirmer = (TextView) findViewById(R.id.titleButton);

        txtOuch.setTypeface(boldFont);
        txtNoAdresse.setTypeface(mediumFont);
        titreConfirmer.setTypeface(semiBoldFont);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.floatingActionButtonAjouter);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An account with an empty email gets a warning dialog instead of the add screen.
                if (compte.getEmail().equals("")) {
                    new AlertDialog.Builder(CarnetAdressesActivity.this)
                            .setTitle("Attention")
                            .setMessage("Vous devez avoir un e-mail et un compte sur boutique.example pour ajouter des adresses")
                            .setNegativeButton("OK", null)
                            .show();
                } else {
                    addAdresse(null);
                }
            }
        });

        //Remplissage du compte avec le phone récupéré dans le profile
        if (compte.getAdresses() != null) {
            // An address with id 0 takes the account's phone here, and in onActivityResult a
            // returned id-0 address with a non-empty phone writes its phone back to the account,
            // so the two stay in step.
            for (int i = 0; i < compte.getAdresses().size(); i++)
            {
                Address adresse = compte.getAdresses().get(i);

                if ((adresse.getId() == 0) && (compte.getPhone() != null))
                {
                    adresse.setTelephone(compte.getPhone());
                    compte.getAdresses().set(i, adresse);
                }

            }
        }

        // If the account has no address list, the adapter receives null here.
        adapter = new AdresseAdapter(context, compte.getAdresses());
        RecyclerViewEmptySupport recyclerView = (RecyclerViewEmptySupport) findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // The empty view is shown in place of the list when there are no addresses.
        recyclerView.setEmptyView(findViewById(R.id.empty));
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getApplicationContext(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Intent addIntent = new Intent(CarnetAdressesActivity.this, AjouterEditerActivity.class);
                        addIntent.putExtra("adresse", compte.getAdresses().get(position));
                        // The position doubles as the request code, so onActivityResult can
                        // overwrite that slot with the edited address.
                        startActivityForResult(addIntent, position);
                    }

                    @Override
                    public void onLongItemClick(View view, final int position) {
                        // An address with id 0, or one set as the default invoice or delivery
                        // address, cannot be deleted; the user only gets a toast.
                        if ((compte.getAdresses().get(position).getId() == 0 || compte.getAdresses().get(position).getInvoiceIsDefault() || compte.getAdresses().get(position).getLivraisonIsDefault())) {
                            Toast.makeText(getApplicationContext(), "Vous ne pouvez pas supprimer l'adresse " + compte.getAdresses().get(position).getAlias().getTitle(), Toast.LENGTH_LONG).show();
                        } else {
                            // Captured before the dialog is shown, so the removal after the reply
                            // targets this object even if positions have shifted since.
                            final Address adresseSupprimee = compte.getAdresses().get(position);
                            new AlertDialog.Builder(CarnetAdressesActivity.this)
                                    .setTitle("Suppression")
                                    .setMessage("Voulez-vous vraiment supprimer l'adresse " + compte.getAdresses().get(position).getAlias().getTitle() + " ?")
                                    .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // The server gets only the id of the captured address,
                                            // as a small JSON object in the query string.
                                            String stringParams = "&action=delete&address={\"id\":" + adresseSupprimee.getId() + "}";
                                            UrlHelper.with(CarnetAdressesActivity.this).setUsersAdresse(stringParams, new UrlHelper.UrlHelperListener() {
                                                @Override
                                                public void onSuccess(String response) {
                                                    try {
                                                        JSONObject object = new JSONObject(response);
                                                        // getJSONObject throws when the reply has no "error"
                                                        // key; the exception lands in the outer catch and
                                                        // nothing is removed.
                                                        if (AldalioHelper.isJsonValid(object.getJSONObject("error"))) {
                                                            try {
                                                                // The address was captured when the dialog opened.
                                                                // The removal uses that entry, not its position.
                                                                compte.getAdresses().remove(adresseSupprimee);
                                                                // Only reached when isJsonValid accepts the reply's
                                                                // error object and the removal does not throw.
                                                                adapter.notifyDataSetChanged();
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Throwable error) {

                                                }

                                                @Override
                                                public void onFinish() {

                                                }
                                            });
                                        }
                                    })
                                    .setNegativeButton("Non", null)
                                    .show();

                        }
                    }
                })
        );

    }

    /**
     * v is not read; the floating button calls this with null.
     */
    public void addAdresse(View v) {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        Address address = new Address();
        Intent addIntent = new Intent(CarnetAdressesActivity.this, AjouterEditerActivity.class);
        addIntent.putExtra("adresse", address);
        // 9000 marks a new address. In onActivityResult any other code is taken as a list
        // position, so a returned address with code 9000 is appended rather than replaced.
        startActivityForResult(addIntent, 9000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        // Results other than RESULT_OK leave the list untouched; with RESULT_OK, data is read
        // without a null check.
        if (resultCode == RESULT_OK) {
            Address addressOkExtra = (Address) data.getSerializableExtra("addressAddedExtra");
            Address addressToDeleteExtra = (Address) data.getSerializableExtra("addressDeletedExtra");
            String message = data.getStringExtra("message");
            if (addressOkExtra != null) {

                // Only the id-0 address feeds the account phone, and only when the returned phone
                // is non-empty.
                if (addressOkExtra.getId() == 0 && !addressOkExtra.getTelephone().equals(""))
                    compte.setPhone(addressOkExtra.getTelephone());
                if (requestCode != 9000) {
                    // Edit: the address at the tapped position is replaced with the returned one.
                    compte.getAdresses().set(requestCode, addressOkExtra);
                    Toast.makeText(getApplicationContext(), "Votre modification a bien été prise en compte", Toast.LENGTH_LONG).show();
                } else
                    compte.getAdresses().add(addressOkExtra);
                if (message != null) {
                    Toast.makeText(getApplicationContext(), "" + message, Toast.LENGTH_LONG).show();
                }
            } else if (addressToDeleteExtra != null) {
                // Entries are removed by id match rather than by position, since this result
                // carries no position.
                for (int i=0; i<compte.getAdresses().size(); i++) {
                    if (compte.getAdresses().get(i).getId() == addressToDeleteExtra.getId()) {
                        compte.getAdresses().remove(i);
                    }
                }
            } else if (message != null) {
                Toast.makeText(getApplicationContext(), "Votre adresse n'a pas pu être éditée, votre saisie comportait des erreurs sur votre " + message, Toast.LENGTH_LONG).show();
            }
            // Runs for every RESULT_OK branch, including the case where only a message or nothing
            // came back.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        // onActivityResult runs before onResume when this screen comes back, so the list is
        // redrawn here after any change made there.
        super.onResume();
        //notifier le changement d'adresses au moment du retour à la vue carnet d'adresse
        adapter.notifyDataSetChanged();
    }

}
