/*
 * Lists the account's addresses and, when one is tapped, returns it to the calling activity with
 * RESULT_OK and finishes. Before the list is built, the account phone number is copied onto the
 * address whose id is 0. The adapter is built on the list that compte.getAdresses() returns, and
 * later changes go through the same getter before the adapter is notified. Adding an address
 * starts the editor activity, and its result is handled in onActivityResult, which can show a
 * message and append the new address to the list.
 */
package fr.aldalio.app.controller.panier.livraison.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.controller.compte.userInformation.adresse.View.RecyclerViewEmptySupport;
import fr.aldalio.app.controller.compte.userInformation.adresse.controller.AjouterEditerActivity;
import fr.aldalio.app.controller.compte.userInformation.adresse.controller.RecyclerItemClickListener;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.TraceHelper;
import fr.aldalio.app.model.account.Address;
import fr.aldalio.app.model.account.CompteClient;

public class AdressesSelectionActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity {

    /**
     * Application context, captured in onCreate and handed to the adapter for fonts and resources.
     */
    Context context;
    private CompteClient compte;
    private AdressesSelectionAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adresse_selection);

        setTitle(getString(R.string.mesAdresses));
        onCreateBackButton();

        context = getApplicationContext();

        compte = ((Aldalio) getApplication()).compteClientGet();

        // l'adresse d'id 0 reçoit le téléphone du compte.
        for( int i=0; i< compte.getAdresses().size(); i++) {
            Address address = compte.getAdresses().get(i);
            if (address.getId() == 0) {
                // With no account phone, the address keeps whatever telephone it already had.
                if (compte.getPhone() != null) {
                    address.setTelephone(compte.getPhone());
                    compte.getAdresses().set(i, address);
                }
            }

        }

        adapter = new AdressesSelectionAdapter(context, compte.getAdresses());
        RecyclerViewEmptySupport recyclerView = (RecyclerViewEmptySupport) findViewById(R.id.list);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setEmptyView(findViewById(R.id.empty));

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(), recyclerView ,new RecyclerItemClickListener.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {

                // The tapped position is used directly as an index into the account's address
                // list, the same list the adapter draws from.
                Address address = compte.getAdresses().get(position);

                // Create intent to deliver some kind of result data
                Intent result = new Intent();
                // The caller reads the chosen address from the "adresse" extra.
                result.putExtra("adresse", address);

                setResult(RESULT_OK, result);
                finish();
            }

            @Override
            public void onLongItemClick(View view, int position) {

            }
        }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // Data is null when the editor finishes without setting any result, so nothing changes.
        if (null == data) {
            return;
        }

        String message = data.getStringExtra("message");
        if(message!=null){
            Toast.makeText(getApplicationContext(), message + "", Toast.LENGTH_LONG).show();
        }

        // Neither the request code nor the result code is checked, so any returned intent carrying
        // this extra appends an address.
        Address addressAdded = (Address) data.getSerializableExtra("addressAddedExtra");
        if(addressAdded!=null)
            compte.getAdresses().add(addressAdded);

        // The refresh runs even when only a message came back, which is harmless.
        adapter.notifyDataSetChanged();
    }

    /**
     * Has the public (View) signature that a layout onClick handler requires, and opens the editor
     * with an empty Address to fill in.
     */
    public void addAdresse(View view) {
        Address address = new Address();

        Intent intent = new Intent(this, AjouterEditerActivity.class);
        intent.putExtra("adresse", address);

        // Request code 1 is not compared when the result arrives.
        startActivityForResult(intent, 1);
    }
}
