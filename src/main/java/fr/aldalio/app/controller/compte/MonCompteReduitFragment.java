/*
 * Shows a compact account menu in which each row opens an account screen. The rows for orders,
 * bookings and codes first check the account held by the application and show a toast instead when
 * that collection is null or empty. startWithArguments reads the account again and lets a
 * notification type open bookings or orders with the same checks. The disconnect row asks for
 * confirmation, ends the session on the server when online, clears the local account and the
 * comptePrefs preferences, and asks MainActivityKT to refresh its account display and basket
 * badge.
 */
package fr.aldalio.app.controller.compte;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.controller.MainActivityKT;
import fr.aldalio.app.controller.compte.commandes.CommandesActivity;
import fr.aldalio.app.controller.compte.dlc.DLCActivity;
import fr.aldalio.app.controller.compte.listeDesEnvies.ListeDesEnviesActivity;
import fr.aldalio.app.controller.compte.preferences.PreferencesActivity;
import fr.aldalio.app.controller.compte.reservations.ReservationsActivity;
import fr.aldalio.app.controller.compte.userInformation.UserInformationActivity;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.helper.TraceHelper;
import fr.aldalio.app.helper.UrlHelper;
import fr.aldalio.app.model.account.CompteClient;

/**
 * Registered as the click listener for every menu row, so onClick dispatches on the id of the
 * clicked view.
 */
public class MonCompteReduitFragment extends Fragment implements View.OnClickListener {

    // =========================================================================
    // ATTRIBUTES
    // =========================================================================
    private CompteClient compte;


    // =========================================================================
    // LIFE CYCLE FRAGMENT
    // =========================================================================
    public static MonCompteReduitFragment newInstance() {
        // Takes no arguments; the fragment reads what it needs from the application when its view
        // is created.
        return new MonCompteReduitFragment();
    }


    /**
     * The empty public constructor lets the system recreate the fragment, for example after a
     * configuration change.
     */
    public MonCompteReduitFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_mon_compte_reduit, container, false);

        // All seven rows share this fragment as their listener; a new row needs both a listener
        // here and a case in onClick.
        rootView.findViewById(R.id.fl_compte_commandes).setOnClickListener(this);
        rootView.findViewById(R.id.fl_compte_resas).setOnClickListener(this);
        rootView.findViewById(R.id.fl_compte_infos).setOnClickListener(this);
        rootView.findViewById(R.id.fl_compte_dlc).setOnClickListener(this);
        rootView.findViewById(R.id.fl_compte_envies).setOnClickListener(this);
        rootView.findViewById(R.id.fl_compte_preference).setOnClickListener(this);
        rootView.findViewById(R.id.tv_compte_disconnect).setOnClickListener(this);


        // The account is cached in the field here and reused by onClick, so clicks see the account
        // as it was when the view was built. It expects compteClientGet to return an account; a
        // null one would throw NullPointerException on the first getter.
        Aldalio mmapp = (Aldalio) getActivity().getApplication();
        compte = mmapp.compteClientGet();
        // Each label uses its _no string when the matching collection is null or empty; for
        // example, zero orders shows compte_commandes_text_no.
        if (compte.getCommandes() != null && compte.getCommandes().size() > 0) {
            TextView tvCommandes = (TextView) rootView.findViewById(R.id.fl_compte_commandes_label);
            tvCommandes.setText(getResources().getString(R.string.compte_commandes_text));
        } else {
            TextView tvCommandes = (TextView) rootView.findViewById(R.id.fl_compte_commandes_label);
            tvCommandes.setText(getResources().getString(R.string.compte_commandes_text_no));
        }

        if (compte.getReservations() != null && compte.getReservations().size() > 0) {
            TextView tvCommandes = (TextView) rootView.findViewById(R.id.fl_compte_resas_label);
            tvCommandes.setText(getResources().getString(R.string.compte_reservations_text));
        } else {
            TextView tvCommandes = (TextView) rootView.findViewById(R.id.fl_compte_resas_label);
            tvCommandes.setText(getResources().getString(R.string.compte_reservations_text_no));
        }

        if (compte.getDlcs() != null && compte.getDlcs().size() > 0) {
            TextView tvCommandes = (TextView) rootView.findViewById(R.id.fl_compte_dlc_label);
            tvCommandes.setText(getResources().getString(R.string.compte_codes_dlc_text));
        } else {
            TextView tvCommandes = (TextView) rootView.findViewById(R.id.fl_compte_dlc_label);
            tvCommandes.setText(getResources().getString(R.string.compte_codes_dlc_text_no));
        }

        return rootView;

    }

    /**
     * Refetches the account first, so it works even if the cached field is stale or onCreateView
     * never ran, but the fragment must be attached for getActivity to supply the application. Only
     * showUserBookings and showUserCommands have an effect. Other values do nothing, and a null
     * type throws NullPointerException from the String switch.
     */
    public void startWithArguments(String notificationType) {

        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        Aldalio mmapp = (Aldalio) getActivity().getApplication();
        compte = mmapp.compteClientGet();

        switch (notificationType) {


            /**
             * User's bookings
             */
            case "showUserBookings":
                if (compte.getReservations() != null && compte.getReservations().size() > 0) {
                    Intent intent = new Intent(getActivity(), ReservationsActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), R.string.compte_toast_reservations, Toast.LENGTH_SHORT).show();

                }

                break;

            /**
             * User's orders
             */
            case "showUserCommands":
                if (compte.getCommandes() != null && compte.getCommandes().size() > 0) {
                    Intent intent = new Intent(getActivity(), CommandesActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), R.string.compte_toast_commandes, Toast.LENGTH_SHORT).show();
                }

                break;

        }

    }


    // =========================================================================
    // NAVIGATION
    // =========================================================================
    @Override
    public void onClick(View v) {
        // Orders, bookings and codes open only when their collection is non-empty; info, wishlist
        // and preferences open unconditionally.
        switch (v.getId()) {
            case R.id.fl_compte_commandes:
                if (compte.getCommandes() != null && compte.getCommandes().size() > 0) {
                    Intent intent = new Intent(getActivity(), CommandesActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), R.string.compte_toast_commandes, Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.fl_compte_resas:
                if (compte.getReservations() != null && compte.getReservations().size() > 0) {
                    Intent intent = new Intent(getActivity(), ReservationsActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), R.string.compte_toast_reservations, Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.fl_compte_infos:
                Intent intent = new Intent(getActivity(), UserInformationActivity.class);
                startActivity(intent);
                break;

            case R.id.fl_compte_dlc:
                if (compte.getDlcs() != null && compte.getDlcs().size() > 0) {
                    Intent intent2 = new Intent(getActivity(), DLCActivity.class);
                    startActivity(intent2);
                } else {
                    Toast.makeText(getActivity(), R.string.compte_toast_dlcs, Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.fl_compte_envies:
                Intent intent3 = new Intent(getActivity(), ListeDesEnviesActivity.class);
                startActivity(intent3);
                break;

            case R.id.fl_compte_preference:
                Intent intent4 = new Intent(getActivity(), PreferencesActivity.class);
                startActivity(intent4);
                break;

            case R.id.tv_compte_disconnect:
                // The confirm button runs confirmDisconnect. The cancel listener is empty because
                // AlertDialog already dismisses itself when either button is pressed.
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(R.string.compte_dialogTitle_disconnect);
                alertDialog.setMessage(getString(R.string.compte_dialogText_disconnect));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override

                    public void onClick(DialogInterface dialog, int which) {

                        confirmDisconnect();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                    }
                });
                alertDialog.show();

                break;
        }

    }

    private void confirmDisconnect() {
        // The dialog callback can arrive after the fragment has been detached, when getActivity
        // returns null and every later step would fail.
        if (getActivity() == null) return;

        // The server session is closed only when online, using the account still held in the
        // field, before the local account is cleared; offline, only the local state is reset.
        if (AldalioHelper.isOnline(getActivity())) {
            // On détruit la session auprès du WS
            UrlHelper.with(getActivity()).disconnect(compte, null);
        }

        // On déconnecte l'utilisateur en local
        ((Aldalio) getActivity().getApplication()).compteClientSet(null);

        // On clear les préférences
        SharedPreferences prefs = getActivity().getSharedPreferences("comptePrefs", Context.MODE_PRIVATE);
        // apply clears the in-memory preferences at once and writes to disk asynchronously.
        prefs.edit().clear().apply();

        // On met à jour la Main Activity
        if (getActivity() instanceof MainActivityKT) {
            // Only a MainActivityKT host is updated; under any other activity the account is still
            // cleared, but the screen is not refreshed.
            MainActivityKT activity = ((MainActivityKT) getActivity());
            activity.refreshCompteFragment();

            activity.showAccountFragmentAfterLoginOrDisconnect();
            activity.basketRemoveBadge();
        }
    }
}
