/*
 * Updates the in-memory customer account: it sets phone numbers on a CompteClient and refreshes
 * the whole account from the server using values saved in the "comptePrefs" shared preferences.
 * updateCompteClient passes those saved values to UrlHelper.getInfos. When the reply passes the
 * error check, it builds a new CompteClient from the "user", "bons", "achats", "reservations",
 * "commandes" and "dlc" sections. That account is installed on the Aldalio application object, a
 * CompteMin copy is stored and the preferences are synced back. A reply with error code 7 wipes
 * the saved preferences instead.
 */
package fr.aldalio.app.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.model.account.Address;
import fr.aldalio.app.model.account.CompteClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompteManager {

    public static void updatePhoneNumber(CompteClient compteClient, String nouveauNumero) {
        compteClient.setPhone(nouveauNumero);
    }

    /**
     * Only addresses whose id is 0 get the new number; a null number leaves every address
     * unchanged, and an empty list is skipped.
     */
    public static void updateMegacartePhoneNumber(CompteClient compteClient, String nouveauNumero) {
        ArrayList<Address> adresses = compteClient.getAdresses();
        if (adresses.size() > 0) {
            for (int i = 0; i < adresses.size(); i++) {
                if (adresses.get(i).getId() == 0 && nouveauNumero != null) {
                    adresses.get(i).setTelephone(nouveauNumero);
                }
            }
        }
    }

    public static void updateCompteClient(final Activity context) {
        // The cast requires the activity's Application to be Aldalio; its magasins list is later
        // passed into the new CompteClient.
        final Aldalio aldalio = (Aldalio) context.getApplication();
        final Context appContext = Aldalio.getContext();

        SharedPreferences comptePrefs = appContext.getSharedPreferences("comptePrefs", 0);
        // Any key never saved comes back as null and is passed as is to getInfos.
        String prefMegacarte = comptePrefs.getString("prefMegacarte", null);
        String prefNom = comptePrefs.getString("prefNom", null);
        String prefDOB = comptePrefs.getString("prefDOB", null);
        String prefCP = comptePrefs.getString("prefCP", null);
        String prefEmail = comptePrefs.getString("prefEmail", null);
        String prefPassword = comptePrefs.getString("prefPassword", null);
        String prefFacebook = comptePrefs.getString("prefFacebook", null);

        UrlHelper.with().getInfos(prefMegacarte, prefNom, prefDOB, prefCP, prefEmail, prefPassword, prefFacebook, new UrlHelper.UrlHelperListener() {
            @Override
            public void onSuccess(String jsonString) {
                try {
                    CompteClient compteClient;
                    JSONObject json;

                    json = new JSONObject(jsonString);
                    // getJSONObject throws JSONException when "error" is absent, and so do the
                    // section reads below when a key is missing; both cases land in the catch
                    // block.
                    if (AldalioHelper.isJsonValid(json.getJSONObject("error"))) {
                        JSONObject userJson = json.getJSONObject("user");
                        JSONArray bonsJsonArray = json.getJSONArray("bons");
                        JSONArray achatsJsonArray = json.getJSONArray("achats");
                        JSONArray reservationsJsonArray = json.getJSONArray("reservations");
                        JSONArray commandesJsonArray = json.getJSONArray("commandes");
                        JSONArray dlcsJsonArray = json.getJSONArray("dlc");
                        boolean megacarteReduction = json.getBoolean("reduced");

                        // The reduced flag and the application's shop list are combined with the
                        // reply's sections in a single constructor call, so a partial reply never
                        // produces an account.
                        compteClient = new CompteClient(userJson, bonsJsonArray, achatsJsonArray, reservationsJsonArray, commandesJsonArray, aldalio.magasins, megacarteReduction, dlcsJsonArray);

                        // define new compte client
                        aldalio.compteClientSet(compteClient);
                        // Runs after the new account is installed on the application object, so
                        // the stored CompteMin and the preferences reflect the same reply.
                        StorageHelper.storeCompteMin(context, compteClient);
                        AldalioHelper.updatePrefsFromAccount(aldalio);

                    } else {
                        // Deconnexion si erreur 7
                        if (json.getJSONObject("error").getInt("code") == 7) {
                            appContext.getSharedPreferences("comptePrefs", 0).edit().clear().apply();
                        }
                    }

                } catch (JSONException e) {
                    // Goes through the package's Log, which prints nothing outside development
                    // mode; printStackTrace still writes to standard error. The current account is
                    // left as it was.
                    Log.d("JSONException : ", "" + e);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onFailure(Throwable error) {

            }
        });
    }

}
