/*
 * The constructor reads the fields in order and resolves the shop id against the given shop list.
 * A JSONException stops the reading there, so the later fields keep their defaults.
 */
package fr.aldalio.app.model.product;

import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.model.Magasin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;

/**
 * A product reserved in a shop, from the account reply:
 * {"ref", "QRCode", "etat", "acompte": double (deposit paid, 0 if none), "mag": shop id}.
 */
public class Reservation implements Serializable {

    private String ref;
    private String QRCode;
    private String etat;
    private double acompte;
    private Magasin mag;

    public Reservation(final JSONObject objResa, final List<Magasin> alMagasin) {
        try {
            ref = objResa.getString("ref");
            QRCode = objResa.getString("QRCode");
            etat = objResa.getString("etat");
            // A missing or non-numeric "acompte" gives 0.0 and never throws.
            acompte = objResa.optDouble("acompte", 0.0);
            if (objResa.has("mag")) {
                // mag stays null when the reply has no "mag" key.
                mag = AldalioHelper.getMagasinById(alMagasin, objResa.getString("mag"));
            }
        } catch (JSONException e) {
            // For example, a missing "etat" leaves etat null, acompte 0 and mag null, while ref
            // and QRCode keep their values.
            e.printStackTrace();
        }
    }

    public String getRef() {
        return ref;
    }

    public String getQRCode() {
        return QRCode;
    }

    public String getEtat() {
        return etat;
    }

    public double getAcompte() {
        return acompte;
    }

    public Magasin getMag() {
        return mag;
    }
}
