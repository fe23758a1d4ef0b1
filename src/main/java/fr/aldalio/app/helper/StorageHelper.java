/*
 * Keeps a reduced copy of the customer account as JSON in the private MegacartePrefs preferences
 * file: storeCompteMin writes it, getCompteMin reads it back, and clearCompte wipes it.
 */
package fr.aldalio.app.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.aldalio.app.model.account.CompteClient;
import fr.aldalio.app.model.account.CompteMin;

public class StorageHelper {

    private static final String MEGACARTE_PREFS = "MegacartePrefs";

    // ################### Compte #################
    private static final String COMPTE_KEY = "compte";

    public static void clearCompte(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(MEGACARTE_PREFS, Context.MODE_PRIVATE);
        // Clears every key in the file, not only the account, and applies the change
        // asynchronously.
        prefs.edit().clear().apply();
    }

    public static CompteMin getCompteMin(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(MEGACARTE_PREFS, Context.MODE_PRIVATE);

        String compte = prefs.getString(COMPTE_KEY, null);
        Gson gson = new GsonBuilder().create();
        CompteMin compteMin = null;
        // With nothing stored the method returns null, so callers must handle a missing account.
        if (compte != null) {
            compteMin = gson.fromJson(compte, CompteMin.class);
        }

        return compteMin;
    }

    public static void storeCompteMin(Context context, CompteClient compteClient) {
        // A reduced account is never stored; instead any account saved before is removed.
        if (compteClient.isReduced()) { clearCompte(context); }
        else {
            // Only the nom, prenom, carte and QR code values are kept in the stored copy.
            CompteMin compteMin = new CompteMin(compteClient.getNom(), compteClient.getPrenom(), compteClient.getCarte(), compteClient.getQrCode());
            String compteMinString = new GsonBuilder().create().toJson(compteMin);
            storeString(context, MEGACARTE_PREFS, COMPTE_KEY, compteMinString);
        }
    }

    private static void storeString(Context context, String pref, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        // commit writes synchronously, unlike the apply used when clearing.
        prefs.edit().putString(key, value).commit();
    }

    private static void storeBoolean(Context context, String pref, String key, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(key, value).commit();
    }
}
