/*
 * Shows the signed-in customer's account page: status and qualifying-purchase cursor, loyalty
 * points and annual gauges, the pme balance, the first voucher, the latest purchase, and tiles
 * that open detail activities. The account object comes from the Application subclass and is held
 * in the compte field. onCreateView draws most of the page and onViewCreated fills the
 * latest-purchase block; updateView redraws both parts later. onResume uses lastUpdate to choose
 * between a server fetch through updateCompteClient, once a day has passed, and a re-read of the
 * cached account. getLastAchat adds the latest purchase's title, platform and cover when its own
 * request returns, and confirmDisconnect clears the stored account and preferences before asking
 * the host activity to refresh.
 */
package fr.aldalio.app.controller.compte;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.controller.MainActivityKT;
import fr.aldalio.app.controller.compte.bonsAchats.BonsAchatsActivity;
import fr.aldalio.app.controller.compte.commandes.CommandesActivity;
import fr.aldalio.app.controller.compte.derniersAchats.DerniersAchatsActivity;
import fr.aldalio.app.controller.compte.dlc.DLCActivity;
import fr.aldalio.app.controller.compte.listeDesEnvies.ListeDesEnviesActivity;
import fr.aldalio.app.controller.compte.megacarte.MegacarteActivity;
import fr.aldalio.app.controller.compte.preferences.PreferencesActivity;
import fr.aldalio.app.controller.compte.reservations.ReservationsActivity;
import fr.aldalio.app.controller.compte.userInformation.UserInformationActivity;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.helper.PriceHelper;
import fr.aldalio.app.helper.TraceHelper;
import fr.aldalio.app.helper.UrlHelper;
import fr.aldalio.app.model.account.AchatClient;
import fr.aldalio.app.model.account.BonAchat;
import fr.aldalio.app.model.account.CompteClient;
import fr.aldalio.app.model.product.Produit;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that one onClick handles every tile and the disconnect link
 * registered in onCreateView, told apart by view id.
 */
public class MonCompteFragment extends Fragment implements View.OnClickListener
{
    /**
     * Maximum of the loyalty points bar, and the figure the remaining-points text subtracts the
     * current points from, e.g. 1500 points gives "Plus que 500 points".
     */
    private static final int PTSMAX = 2000;
    /**
     * Account being shown; refreshed from the application in onCreateView, onResume and
     * startWithArguments, and replaced by a fresh object after a successful fetch in
     * updateCompteClient. Null means no account is loaded, and the drawing methods then stop
     * early.
     */
    private CompteClient compte;
    /**
     * Time in milliseconds of the last fetch, or of fragment creation, compared with the current
     * time in onResume. updateCompteClient sets it before sending and its failure callback sets it
     * to 0.
     */
    private long lastUpdate;

    /**
     * Public no-argument constructor, which Android needs to re-create the fragment after a
     * configuration change or process restart.
     */
    public MonCompteFragment()
    {}

    /**
     * Factory that takes no arguments, so no Bundle is attached to the new fragment.
     */
    public static MonCompteFragment newInstance() {
        return new MonCompteFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // Starting the clock at creation means the first onResume within a day reuses the cached
        // account instead of fetching it.
        lastUpdate = System.currentTimeMillis();
    }

    /**
     * Inflates the page and fills everything except the latest-purchase block, which onViewCreated
     * fills once getView() returns this view. Listeners are attached before the null-account
     * check, so an empty page still reacts to clicks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // Reads whatever account the application currently holds; it may be null when no one is
        // signed in.
        compte = ((Aldalio) getActivity().getApplication()).compteClientGet();

        View view = inflater.inflate(R.layout.fragment_mon_compte, container, false);

        final ImageView ivCercle = (ImageView) view.findViewById(R.id.iv_mon_compte_cercle);
        final ImageView ivCurseur = (ImageView) view.findViewById(R.id.iv_mon_compte_curseur);

        // Every tile uses this fragment as its listener; onClick routes by view id.
        view.findViewById(R.id.fl_compte_pme).setOnClickListener(this);
        view.findViewById(R.id.fl_compte_bons).setOnClickListener(this);
        view.findViewById(R.id.fl_compte_megacarte).setOnClickListener(this);
        view.findViewById(R.id.fl_compte_derniers_achats).setOnClickListener(this);
        view.findViewById(R.id.fl_compte_dlc).setOnClickListener(this);
        view.findViewById(R.id.fl_compte_commandes).setOnClickListener(this);
        view.findViewById(R.id.fl_compte_resas).setOnClickListener(this);
        view.findViewById(R.id.fl_compte_infos).setOnClickListener(this);
        view.findViewById(R.id.tv_compte_disconnect).setOnClickListener(this);
        view.findViewById(R.id.fl_compte_envies).setOnClickListener(this);
        view.findViewById(R.id.fl_compte_preference).setOnClickListener(this);

        // Without an account the inflated layout is returned as it is, with only the listeners
        // attached.
        if (compte == null)
        {
            return view;
        }

        // The orders, bookings and DLC labels each switch to their "_no" wording when the list is
        // null or empty.
        if (compte.getCommandes() != null && compte.getCommandes().size() > 0)
        {
            ((TextView) view.findViewById(R.id.fl_compte_commandes_label)).setText(getResources().getString(R.string.compte_commandes_text));
        }
        else
        {
            ((TextView) view.findViewById(R.id.fl_compte_commandes_label)).setText(getResources().getString(R.string.compte_commandes_text_no));
        }

        if (compte.getReservations() != null && compte.getReservations().size() > 0)
        {
            ((TextView) view.findViewById(R.id.fl_compte_resas_label)).setText(getResources().getString(R.string.compte_reservations_text));
        }
        else
        {
            ((TextView) view.findViewById(R.id.fl_compte_resas_label)).setText(getResources().getString(R.string.compte_reservations_text_no));
        }
        if (compte.getDlcs() != null && compte.getDlcs().size() > 0)
        {
            ((TextView) view.findViewById(R.id.fl_compte_dlc_label)).setText(getResources().getString(R.string.compte_codes_dlc_text));
        }
        else
        {
            ((TextView) view.findViewById(R.id.fl_compte_dlc_label)).setText(getResources().getString(R.string.compte_codes_dlc_text_no));
        }

        // The pme value is a string: the literal text "null" means there is no balance, otherwise
        // it is parsed as a number, and zero or below also gets the "no" wording. A text that is
        // not a number would make Double.valueOf throw NumberFormatException.
        if (!compte.getPme().equals("null"))
        {
            if (!(Double.valueOf(compte.getPme()) > 0))
            {
                ((TextView) view.findViewById(R.id.tv_compte_pme)).setText(getResources().getString(R.string.tv_compte_pme_text_no));
            }
        }
        else
        {
            ((TextView) view.findViewById(R.id.tv_compte_pme)).setText(getResources().getString(R.string.tv_compte_pme_text_no));
        }

        // Only the exact, case-sensitive status "Premium" gets the premium ring; any other status
        // gets the classic one.
        if (compte.getStatut().equals("Premium"))
        {
            ivCercle.setImageResource(R.drawable.cercle_premium);
        }
        else
        {
            ivCercle.setImageResource(R.drawable.cercle_classic);
        }
        
        // A next threshold of 8 selects the eight-step cursor set for counts 0 to 7; any other
        // threshold selects the four-step set for counts 0 to 3. A count outside the chosen range
        // matches no case and leaves the cursor image as it was.
        if(compte.getNextQualifiants() == 8) {
            switch (compte.getNbQualifiants())
            {
                case 0:
                    ivCurseur.setImageResource(R.drawable.curseur_0_8);
                    break;
                case 1:
                    ivCurseur.setImageResource(R.drawable.curseur_1_8);
                    break;
                case 2:
                    ivCurseur.setImageResource(R.drawable.curseur_2_8);
                    break;
                case 3:
                    ivCurseur.setImageResource(R.drawable.curseur_3_8);
                    break;
                case 4:
                    ivCurseur.setImageResource(R.drawable.curseur_4_8);
                    break;
                case 5:
                    ivCurseur.setImageResource(R.drawable.curseur_5_8);
                    break;
                case 6:
                    ivCurseur.setImageResource(R.drawable.curseur_6_8);
                    break;
                case 7:
                    ivCurseur.setImageResource(R.drawable.curseur_7_8);
                    break;
            }
        } else {
            switch (compte.getNbQualifiants())
            {
                case 0:
                    ivCurseur.setImageResource(R.drawable.curseur_0_4);
                    break;
                case 1:
                    ivCurseur.setImageResource(R.drawable.curseur_1_4);
                    break;
                case 2:
                    ivCurseur.setImageResource(R.drawable.curseur_2_4);
                    break;
                case 3:
                    ivCurseur.setImageResource(R.drawable.curseur_3_4);
                    break;
            }
        }

        ((TextView) view.findViewById(R.id.tv_compte_nb_qualifiants)).setText(String.valueOf(compte.getNbQualifiants()));
        ((TextView) view.findViewById(R.id.tv_compte_statut)).setText(compte.getStatut());
        ((TextView) view.findViewById(R.id.tv_compte_statut_date)).setText(compte.getDateStatut());
        ((TextView) view.findViewById(R.id.tv_compte_next_statut_next_goal)).setText(compte.getNextGoal());
        ((TextView) view.findViewById(R.id.tv_compte_next_statut)).setText(compte.getNextStatut());
        ((TextView) view.findViewById(R.id.tv_compte_next_statut_next_condition)).setText(compte.getNextCondition());
        ((TextView) view.findViewById(R.id.tv_compte_next_statut_date_fin)).setText(compte.getDateFinAcquisition());

        // Plural only above 1, so 0 and 1 both read "point", e.g. 1 gives "1 point" and 250 gives
        // "250 points".
        String ptsText = String.valueOf(compte.getPtsFidelite()) + (compte.getPtsFidelite() > 1 ? " points" : " point");
        ((TextView) view.findViewById(R.id.tv_compte_nb_points)).setText(ptsText);

        final ProgressBar barPoints = (ProgressBar) view.findViewById(R.id.pb_compte_progress_bar);
        // ProgressBar keeps its progress within 0 and the max, so a count above PTSMAX shows as a
        // full bar.
        barPoints.setMax(PTSMAX);
        barPoints.setProgress(compte.getPtsFidelite());

        // Remainder = PTSMAX minus current points; only a remainder above 1 takes "points". E.g.
        // 1999 points leaves 1 and the singular text, and a count of 2000 or more gives 0 or a
        // negative remainder, also with the singular text.
        if ((PTSMAX - compte.getPtsFidelite()) > 1)
        {
            String ptsNextText = "Plus que " + String.valueOf(PTSMAX - compte.getPtsFidelite()) + " points avant d'obtenir un bon d'achat de 10 €";
            ((TextView) view.findViewById(R.id.tv_compte_next_bon_achat_pts)).setText(ptsNextText);
        }
        else
        {
            String ptsNextText = "Plus que " + String.valueOf(PTSMAX - compte.getPtsFidelite()) + " point avant d'obtenir un bon d'achat de 10 €";
            ((TextView) view.findViewById(R.id.tv_compte_next_bon_achat_pts)).setText(ptsNextText);
        }

        ProgressBar barAnnuel = (ProgressBar) view.findViewById(R.id.pb_compte_progress_bar_2);
        barAnnuel.setMax(100);
        // The annual gauge is drawn against a max of 100, rounded to the nearest int, e.g. 42.6
        // becomes 43.
        barAnnuel.setProgress((int) Math.round(compte.getJaugePointsAnnuel()));
        Log.d("progress", "v : " + (int) Math.round(compte.getJaugePointsAnnuel()));

        ((TextView) view.findViewById(R.id.tv_compte_text_pb2)).setText(compte.getTextePointsAnnuel());
        ((TextView) view.findViewById(R.id.tv_compte_text_under_pb2)).setText(compte.getNextBonusPointsAnnuel());

        // With no pme balance the amount view is hidden; otherwise the raw string is shown
        // followed by "€".
        if (compte.getPme().equals("null"))
        {
            final TextView tvPmeSolde = (TextView) view.findViewById(R.id.tv_compte_pme_solde);
            tvPmeSolde.setVisibility(View.GONE);
        }
        else
        {
            ((TextView) view.findViewById(R.id.tv_compte_pme_solde)).setText(compte.getPme() + "€");
        }

        // pmeNext is read by key: "solde", "devise" and "date_validite". A solde equal to the
        // exact string "0" leaves the text set above untouched; a null pmeNext shows the
        // compte_pme_null string.
        if (compte.getPmeNext() != null)
        {
            if (!compte.getPmeNext().get("solde").equals("0"))
            {
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                String pmeText = "Dont ";
                // The solde string is parsed as a Float and printed with two decimals in the
                // default locale, e.g. "12.5" gives "12.50", or "12,50" under a French locale.
                String solde = String.format("%.02f", Float.valueOf((String) compte.getPmeNext().get("solde")));
                pmeText += solde;
                pmeText += " " + compte.getPmeNext().get("devise");
                pmeText += " à utiliser avant le ";
                // DateFormat.format(Object) accepts a Date or a Number of milliseconds, so
                // date_validite must be one of these; it is printed as day/month/year.
                pmeText += formatter.format(compte.getPmeNext().get("date_validite"));
                ((TextView) view.findViewById(R.id.tv_compte_pme)).setText(pmeText);
            }
        }
        else
        {
            ((TextView) view.findViewById(R.id.tv_compte_pme)).setText(R.string.compte_pme_null);
        }

        // Only the first voucher in the list is shown; with an empty list the date field gets the
        // compte_bons_not_valid text and the value field keeps its layout text.
        BonAchat bonAchat = compte.getBonsAchat().size() > 0 ? compte.getBonsAchat().get(0) : null;
        if (bonAchat != null)
        {
            ((TextView) view.findViewById(R.id.tv_compte_bons_valeur)).setText(PriceHelper.formatPriceForFrance(bonAchat.getValeur()));
            ((TextView) view.findViewById(R.id.tv_compte_bons_date)).setText(bonAchat.getEtat());
        }
        else
        {
            ((TextView) view.findViewById(R.id.tv_compte_bons_date)).setText(R.string.compte_bons_not_valid);
        }

        return view;
    }

    /**
     * Runs after onCreateView, so getView() here returns the inflated page. Fills the
     * latest-purchase block from the first entry of the purchase list and starts the product
     * request for its title and cover.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // Same early exit as onCreateView when no account is loaded.
        if (compte == null)
        {
            return;
        }

        if (compte.getAchats() != null && compte.getAchats().size() > 0)
        {
            final AchatClient achatClient = compte.getAchats().get(0);
            // Asynchronous; the title, platform and cover appear only when getLastAchat's request
            // returns.
            getLastAchat(achatClient.getRef());

            ((TextView) getView().findViewById(R.id.tv_compte_achats_prix)).setText(PriceHelper.formatPriceForFrance(achatClient.getPrix()));
            // The trade-in row is shown only for a nonzero trade-in price with a quantity of 0 or
            // more; otherwise it becomes INVISIBLE, keeping its space in the layout.
            if (achatClient.getPrixReprise() != 0 && achatClient.getQuantite() >= 0)
            {
                getView().findViewById(R.id.ll_compte_achats_prix_reprise).setVisibility(View.VISIBLE);
                ((TextView) getView().findViewById(R.id.tv_compte_achats_prix_reprise)).setText(PriceHelper.formatPriceForFrance(achatClient.getPrixReprise()));
            }
            else
            {
                getView().findViewById(R.id.ll_compte_achats_prix_reprise).setVisibility(View.INVISIBLE);
            }

            final TextView tvPtsFid = (TextView) getView().findViewById(R.id.tv_compte_achats_pts_fid);
            // Gained points get a "+" prefix and lost points keep their minus sign; the plural
            // applies beyond ±1, e.g. 3 gives "+3 points" and -1 gives "-1 point". Zero points
            // sets no text.
            if (achatClient.getPoints() > 0)
            {
                if (achatClient.getPoints() > 1)
                {
                    tvPtsFid.setText("+"+String.valueOf(achatClient.getPoints()) + " points");
                }
                else
                {
                    tvPtsFid.setText("+"+String.valueOf(achatClient.getPoints()) + " point");
                }
            }
            else if (achatClient.getPoints() < 0)
            {
                if (achatClient.getPoints() < -1)
                {
                    tvPtsFid.setText(String.valueOf(achatClient.getPoints()) + " points");
                }
                else
                {
                    tvPtsFid.setText(String.valueOf(achatClient.getPoints()) + " point");
                }
            }

            ((TextView) getView().findViewById(R.id.tv_compte_achats_date_achat)).setText(achatClient.getTransactionTxt());
        }
        else
        {
            getView().findViewById(R.id.tv_compte_achats_no_last).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.ll_compte_achats_support).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens a detail activity for an action string passed in by the caller. The fragment must be
     * attached, since getActivity() is used at once, and the account is re-read from the
     * application before any list is checked.
     */
    public void startWithArguments(String action)
    {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        compte = ((Aldalio) getActivity().getApplication()).compteClientGet();

        // Only "showLastPurchases", "showUserBookings" and "showUserCommands" are handled; any
        // other action does nothing.
        switch (action)
        {
            // An empty purchase list opens nothing and shows no toast, unlike bookings and orders,
            // which toast.
            case "showLastPurchases":
                if (compte.getAchats().size() > 0)
                {
                    Intent activityDerniersAchats = new Intent(getActivity(), DerniersAchatsActivity.class);
                    startActivity(activityDerniersAchats);
                }
                break;
            case "showUserBookings":
                if (compte.getReservations().size() > 0)
                {
                    Intent activityReservations = new Intent(getActivity(), ReservationsActivity.class);
                    startActivity(activityReservations);
                }
                else
                {
                    Toast.makeText(getActivity(), R.string.compte_toast_reservations, Toast.LENGTH_SHORT).show();
                }
                break;
            case "showUserCommands":
                if (compte.getCommandes().size() > 0)
                {
                    Intent activityCommandes = new Intent(getActivity(), CommandesActivity.class);
                    startActivity(activityCommandes);
                }
                else
                {
                    Toast.makeText(getActivity(), R.string.compte_toast_commandes, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The daily threshold is 3600 × 24 × 1000 = 86,400,000 ms. After a failed fetch lastUpdate is
     * 0, so the difference is far above it and the next resume fetches again.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        Log.d("lastUpdate", "up : " + lastUpdate + " diff : " + (System.currentTimeMillis() - lastUpdate));

        // lastUpdate is in milliseconds: refresh the account once a day
        if ((System.currentTimeMillis() - lastUpdate) >= 3600 * 24 * 1000L)
        {
            updateCompteClient();
        }
        else
        {
            // Within the day the account is re-read from the application, which another screen may
            // have replaced, and the page is redrawn only if its view exists.
            compte = ((Aldalio) getActivity().getApplication()).compteClientGet();
            if (getView() != null)
            {
                updateView();
            }
        }
    }

    /**
     * Routes each registered view by id. Tiles backed by a list toast instead of opening when the
     * list is null or empty, except the latest purchases tile, which then does nothing.
     */
    @Override
    public void onClick(View v)
    {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        Intent activityClick;

        switch (v.getId())
        {
            case R.id.fl_compte_bons:
                if (compte.getBonsAchat() != null && compte.getBonsAchat().size() > 0)
                {
                    activityClick = new Intent(getActivity(), BonsAchatsActivity.class);
                    startActivity(activityClick);
                }
                else
                {
                    Toast.makeText(getActivity(), R.string.compte_toast_bons_achats, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.fl_compte_megacarte:
                activityClick = new Intent(getActivity(), MegacarteActivity.class);
                startActivity(activityClick);
                break;
            case R.id.fl_compte_derniers_achats:
                if (compte.getAchats() != null && compte.getAchats().size() > 0)
                {
                    activityClick = new Intent(getActivity(), DerniersAchatsActivity.class);
                    startActivity(activityClick);

                }
                break;
            case R.id.fl_compte_resas:
                if (compte.getReservations() != null && compte.getReservations().size() > 0)
                {
                    activityClick = new Intent(getActivity(), ReservationsActivity.class);
                    startActivity(activityClick);
                }
                else
                {
                    Toast.makeText(getActivity(), R.string.compte_toast_reservations, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.fl_compte_commandes:
                if (compte.getCommandes() != null && compte.getCommandes().size() > 0)
                {
                    activityClick = new Intent(getActivity(), CommandesActivity.class);
                    startActivity(activityClick);
                }
                else
                {
                    Toast.makeText(getActivity(), R.string.compte_toast_commandes, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.fl_compte_infos:
                activityClick = new Intent(getActivity(), UserInformationActivity.class);
                startActivity(activityClick);
                break;
            // Disconnecting is asked for in a dialog; only the positive button calls
            // confirmDisconnect.
            case R.id.tv_compte_disconnect:
                AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                dialog.setTitle(R.string.compte_dialogTitle_disconnect);
                dialog.setMessage(getString(R.string.compte_dialogText_disconnect));
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.confirm), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        confirmDisconnect();
                    }
                });
                // The negative listener is empty; the AlertDialog closes itself when any of its
                // buttons is pressed.
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                dialog.show();
                break;
            // Same pme rule as the label in onCreateView: only a numeric balance above zero opens
            // MegacarteActivity, and the text "null" or a zero balance shows a toast.
            case R.id.fl_compte_pme:
                if (!compte.getPme().equals("null"))
                {
                    if (Double.valueOf(compte.getPme()) > 0)
                    {
                        activityClick = new Intent(getActivity(), MegacarteActivity.class);
                        startActivity(activityClick);
                    }
                    else
                    {
                        Toast.makeText(getActivity(), R.string.compte_toast_pme, Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Toast.makeText(getActivity(), R.string.compte_toast_pme, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.fl_compte_dlc:
                if (compte.getDlcs() != null && compte.getDlcs().size() > 0)
                {
                    activityClick = new Intent(getActivity(), DLCActivity.class);
                    startActivity(activityClick);
                }
                else
                {
                    Toast.makeText(getActivity(), R.string.compte_toast_dlcs, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.fl_compte_envies:
                activityClick = new Intent(getActivity(), ListeDesEnviesActivity.class);
                startActivity(activityClick);
                break;
            case R.id.fl_compte_preference:
                activityClick = new Intent(getActivity(), PreferencesActivity.class);
                startActivity(activityClick);
                break;
            default:
                break;
        }
    }

    /**
     * Fetches the full account from the server, rebuilds a CompteClient from the response, stores
     * it in the application, syncs the preferences and redraws the page if it is still shown.
     */
    @SuppressWarnings("deprecation")
    private void updateCompteClient()
    {

        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // The timestamp is reset before the request is sent. A failed request clears it, so the
        // next resume tries again.
        lastUpdate = System.currentTimeMillis();

        UrlHelper.with(getActivity())
                .getInfosCompte(new UrlHelper.UrlHelperListener() {
                            @Override
                            public void onSuccess(String response) {

                                try {
                                    JSONObject jsonAllObjects = new JSONObject(response);
                                    // générer les objets si pas d'erreur (donc tout s'est bien passé)
                                    JSONObject jsonErrorObject = jsonAllObjects.getJSONObject("error");
                                    // Objects are built only when the helper accepts the "error"
                                    // object. Any missing key among user, bons, achats,
                                    // reservations, commandes, reduced and dlc makes the org.json
                                    // getters throw JSONException, which is caught and printed, so
                                    // the stored account stays unchanged.
                                    if (AldalioHelper.isJsonValid(jsonErrorObject)) {

                                        // générer les objets json
                                        JSONObject jsonUser = jsonAllObjects.getJSONObject("user");
                                        JSONArray jsonBons = jsonAllObjects.getJSONArray("bons");
                                        JSONArray jsonAchats = jsonAllObjects.getJSONArray("achats");
                                        JSONArray jsonReservations = jsonAllObjects.getJSONArray("reservations");
                                        JSONArray jsonCommandes = jsonAllObjects.getJSONArray("commandes");
                                        boolean reduced = jsonAllObjects.getBoolean("reduced");
                                        JSONArray jsonDlc = jsonAllObjects.getJSONArray("dlc");

                                        // The response arrives asynchronously; isAdded() keeps
                                        // getActivity() from being used after the fragment has
                                        // left its activity.
                                        if (isAdded()) {
                                            compte = new CompteClient(jsonUser, jsonBons, jsonAchats, jsonReservations,
                                                    jsonCommandes, ((Aldalio) getActivity().getApplication()).magasins, reduced, jsonDlc);
                                            ((Aldalio) getActivity().getApplication()).compteClientSet(compte);
                                            // Runs after compteClientSet, so the preferences are
                                            // derived from the newly stored account.
                                            AldalioHelper.updatePrefsFromAccount((Aldalio) getActivity().getApplication());
                                            // Also needed because the view may already be
                                            // destroyed while the fragment is still added.
                                            if (getView() != null)
                                            {
                                                updateView();
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            @Override
                            public void onFailure(Throwable error) { lastUpdate = 0; }

                            @Override
                            public void onFinish() {}
                        });

    }


    /**
     * Redraws the page from compte without re-inflating it. getView() must be non-null, as both
     * callers check, because it is used before the null-account test.
     */
    private void updateView()
    {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // Views are looked up before the null check, so the check only skips the drawing.
        final ImageView ivCercle = (ImageView) getView().findViewById(R.id.iv_mon_compte_cercle);
        final ImageView ivCurseur = (ImageView) getView().findViewById(R.id.iv_mon_compte_curseur);

        if (compte == null)
        {
            return;
        }


        if (compte.getStatut().equals("Premium"))
        {
            ivCercle.setImageResource(R.drawable.cercle_premium);
        }
        else
        {
            ivCercle.setImageResource(R.drawable.cercle_classic);
        }

        if(compte.getNextQualifiants() == 8) {
            switch (compte.getNbQualifiants())
            {
                case 0:
                    ivCurseur.setImageResource(R.drawable.curseur_0_8);
                    break;
                case 1:
                    ivCurseur.setImageResource(R.drawable.curseur_1_8);
                    break;
                case 2:
                    ivCurseur.setImageResource(R.drawable.curseur_2_8);
                    break;
                case 3:
                    ivCurseur.setImageResource(R.drawable.curseur_3_8);
                    break;
                case 4:
                    ivCurseur.setImageResource(R.drawable.curseur_4_8);
                    break;
                case 5:
                    ivCurseur.setImageResource(R.drawable.curseur_5_8);
                    break;
                case 6:
                    ivCurseur.setImageResource(R.drawable.curseur_6_8);
                    break;
                case 7:
                    ivCurseur.setImageResource(R.drawable.curseur_7_8);
                    break;
            }
        } else {
            switch (compte.getNbQualifiants())
            {
                case 0:
                    ivCurseur.setImageResource(R.drawable.curseur_0_4);
                    break;
                case 1:
                    ivCurseur.setImageResource(R.drawable.curseur_1_4);
                    break;
                case 2:
                    ivCurseur.setImageResource(R.drawable.curseur_2_4);
                    break;
                case 3:
                    ivCurseur.setImageResource(R.drawable.curseur_3_4);
                    break;
            }
        }

        ((TextView) getView().findViewById(R.id.tv_compte_nb_qualifiants)).setText(String.valueOf(compte.getNbQualifiants()));
        ((TextView) getView().findViewById(R.id.tv_compte_statut)).setText(compte.getStatut());
        ((TextView) getView().findViewById(R.id.tv_compte_statut_date)).setText(compte.getDateStatut());
        ((TextView) getView().findViewById(R.id.tv_compte_next_statut_next_goal)).setText(compte.getNextGoal());
        ((TextView) getView().findViewById(R.id.tv_compte_next_statut)).setText(compte.getNextStatut());
        ((TextView) getView().findViewById(R.id.tv_compte_next_statut_next_condition)).setText(compte.getNextCondition());
        ((TextView) getView().findViewById(R.id.tv_compte_next_statut_date_fin)).setText(compte.getDateFinAcquisition());

        // Same plural rule as onCreateView: "points" only above 1.
        if (compte.getPtsFidelite() > 1)
        {
            ((TextView) getView().findViewById(R.id.tv_compte_nb_points)).setText(String.valueOf(compte.getPtsFidelite()) + " points");
        }
        else
        {
            ((TextView) getView().findViewById(R.id.tv_compte_nb_points)).setText(String.valueOf(compte.getPtsFidelite()) + " point");
        }

        final ProgressBar barPoints = (ProgressBar) getView().findViewById(R.id.pb_compte_progress_bar);
        barPoints.setMax(PTSMAX);
        barPoints.setProgress(compte.getPtsFidelite());

        ProgressBar barAnnuel = (ProgressBar) getView().findViewById(R.id.pb_compte_progress_bar_2);
        barAnnuel.setMax(100);
        barAnnuel.setProgress((int) Math.round(compte.getJaugePointsAnnuel()));
        Log.d("progress", "v : " + (int) Math.round(compte.getJaugePointsAnnuel()));

        ((TextView) getView().findViewById(R.id.tv_compte_text_pb2)).setText(compte.getTextePointsAnnuel());
        ((TextView) getView().findViewById(R.id.tv_compte_text_under_pb2)).setText(compte.getNextBonusPointsAnnuel());

        if ((PTSMAX - compte.getPtsFidelite()) > 1)
        {
            ((TextView) getView().findViewById(R.id.tv_compte_next_bon_achat_pts)).setText("Plus que " + String.valueOf(PTSMAX - compte.getPtsFidelite()) + " points avant d'obtenir un bon d'achat de 10 €");
        }
        else
        {
            ((TextView) getView().findViewById(R.id.tv_compte_next_bon_achat_pts)).setText("Plus que " + String.valueOf(PTSMAX - compte.getPtsFidelite()) + " point avant d'obtenir un bon d'achat de 10 €");
        }

        // Unlike onCreateView, this neither hides the amount when the value is "null" nor updates
        // the orders, bookings and DLC labels; those keep what onCreateView set.
        if (!compte.getPme().equals("null"))
        {
            ((TextView) getView().findViewById(R.id.tv_compte_pme_solde)).setText(compte.getPme() + "€");
        }


        if (compte.getPmeNext() != null)
        {
            if (!compte.getPmeNext().get("solde").equals("0"))
            {
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                String pmeText = "Dont ";
                // Here the solde goes through PriceHelper.formatPriceForFrance as a Double instead
                // of the "%.02f" format used in onCreateView.
                String solde = PriceHelper.formatPriceForFrance(Double.valueOf((String) compte.getPmeNext().get("solde")));
                pmeText += solde;
                pmeText += " " + compte.getPmeNext().get("devise");
                pmeText += " à utiliser avant le ";
                pmeText += formatter.format(compte.getPmeNext().get("date_validite"));
                ((TextView) getView().findViewById(R.id.tv_compte_pme)).setText(pmeText);
            }
        }
        else
        {
            ((TextView) getView().findViewById(R.id.tv_compte_pme)).setText(R.string.compte_pme_null);
        }

        BonAchat bonAchat = compte.getBonsAchat().size() > 0 ? compte.getBonsAchat().get(0) : null;
        if (bonAchat != null)
        {
            ((TextView) getView().findViewById(R.id.tv_compte_bons_valeur)).setText(String.valueOf(PriceHelper.formatPriceForFrance(bonAchat.getValeur())));
            ((TextView) getView().findViewById(R.id.tv_compte_bons_date)).setText(bonAchat.getEtat());
        }
        else
        {
            ((TextView) getView().findViewById(R.id.tv_compte_bons_date)).setText(R.string.compte_bons_not_valid);
        }

        // The trade-in price is written directly, without the visibility rule onViewCreated
        // applies to its row, so the row keeps its earlier visibility.
        if (compte.getAchats() != null && compte.getAchats().size() > 0)
        {
            final AchatClient achatClient = compte.getAchats().get(0);

            // Starts a new product request on each redraw, so each resume or fetch that reaches
            // here asks for the product again.
            getLastAchat(achatClient.getRef());

            ((TextView) getView().findViewById(R.id.tv_compte_achats_prix)).setText(PriceHelper.formatPriceForFrance(achatClient.getPrix()));
            ((TextView) getView().findViewById(R.id.tv_compte_achats_prix_reprise)).setText(PriceHelper.formatPriceForFrance(achatClient.getPrixReprise()));

            final TextView tvPtsFid = (TextView) getView().findViewById(R.id.tv_compte_achats_pts_fid);
            if (achatClient.getPoints() > 0)
            {
                if (achatClient.getPoints() > 1)
                {
                    tvPtsFid.setText("+"+String.valueOf(achatClient.getPoints()) + " points");
                }
                else
                {
                    tvPtsFid.setText("+"+String.valueOf(achatClient.getPoints()) + " point");
                }
            }
            else if (achatClient.getPoints() < 0)
            {
                if (achatClient.getPoints() < -1)
                {
                    tvPtsFid.setText(String.valueOf(achatClient.getPoints()) + " points");
                }
                else
                {
                    tvPtsFid.setText(String.valueOf(achatClient.getPoints()) + " point");
                }
            }

            ((TextView) getView().findViewById(R.id.tv_compte_achats_date_achat)).setText(achatClient.getTransactionTxt());
        }
        else
        {
            getView().findViewById(R.id.tv_compte_achats_no_last).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.ll_compte_achats_support).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Récupère les informations de votre dernier achat
     */
    @SuppressWarnings({"deprecation", "ResourceType"})
    private void getLastAchat(String idProduit)
    {
        // Looks up a product by its reference and writes its title, platform and cover into the
        // latest-purchase block. Only the first entry of "produits" is used, and a failed request
        // changes nothing.
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        UrlHelper.with(getActivity())
                .getProductByRef(idProduit, getActivity().getApplication(), new UrlHelper.UrlHelperListener() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jsonAllObjects = new JSONObject(response);
                            // générer les objets si pas d'erreur (donc tout s'est bien passé)
                            JSONObject jsonErrorObject = jsonAllObjects.getJSONObject("error");
                            if (AldalioHelper.isJsonValid(jsonErrorObject)) {

                                // générer les objets json
                                JSONArray jsonEditeurs = jsonAllObjects.getJSONArray("editeurs");
                                JSONArray jsonPlateformes = jsonAllObjects.getJSONArray("plateformes");
                                JSONArray jsonLinksDLC = jsonAllObjects.getJSONArray("linksDLC");
                                JSONArray jsonProduits = jsonAllObjects.getJSONArray("produits");

                                // An empty "produits" array leaves the title, platform and cover
                                // as they were.
                                if (jsonProduits.length() > 0) {
                                    final Produit produit = new Produit(jsonProduits.getJSONObject(0), jsonEditeurs, jsonPlateformes, jsonLinksDLC);
                                    ImageView jaquette = null;

                                    // The view can be gone when the response arrives, so the
                                    // fields are filled only while it exists.
                                    if (getView() != null) {
                                        jaquette = (ImageView) getView().findViewById(R.id.iv_compte_achats_jaquette);
                                        ((TextView) getView().findViewById(R.id.tv_compte_achats_titre)).setText(produit.getTitre());

                                        ((TextView) getView().findViewById(R.id.tv_compte_achats_console)).setText(produit.getPlateforme());
                                    }

                                    // jaquette stays null when the view was gone, and then the
                                    // cover load is skipped.
                                    if (jaquette != null) {
                                        Ion.with(jaquette).load(produit.getJaquetteUrl());
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Request failures and completion need no handling here.
                    @Override public void onFailure(Throwable error) { }
                    @Override public void onFinish() {}
                });
    }

    /**
     * Signs the customer out locally whatever the network state; the server is told only when the
     * device is online, and that request's result is not awaited.
     */
    private void confirmDisconnect() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        if (AldalioHelper.isOnline(getActivity()))
        {
            UrlHelper.with(getActivity()).disconnect(compte, null);
        }
        ((Aldalio) getActivity().getApplication()).compteClientSet(null);

        // Removes every entry of the "comptePrefs" file, not only the account keys.
        SharedPreferences prefs = getActivity().getSharedPreferences("comptePrefs", Context.MODE_PRIVATE);
        prefs.edit().clear().apply();

        // The host calls run only for MainActivityKT, after the account and preferences are
        // cleared, so the refreshed account fragment sees no stored account.
        if (getActivity() instanceof MainActivityKT)
        {

            // Refresh
            ((MainActivityKT)getActivity()).refreshCompteFragment();

            // Show account fragment
            ((MainActivityKT)getActivity()).showAccountFragmentAfterLoginOrDisconnect();

            // Remove badge
            ((MainActivityKT)getActivity()).basketRemoveBadge();
        }
    }
}
