/*
 * Store stock mode with its type fixed to magasinStock. It holds the chosen store and the ids of
 * stores eligible for 1h delivery, parsed from a comma-separated string. A store is eligible only
 * when its id exactly matches an entry.
 */
package fr.aldalio.app.model.basket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class DeliveryModeMagasinStock extends DeliveryModeGeneric {
    private fr.aldalio.app.model.Magasin magasin;
    private ArrayList<String> listOfMagFor1h = new ArrayList<>();

    DeliveryModeMagasinStock() {
        super();
        livraisonTypeSet(LivraisonType.magasinStock);
    }

    fr.aldalio.app.model.Magasin magasinGet(){
        return magasin;
    }

    void magasinSet(fr.aldalio.app.model.Magasin magasinSet){
        magasin = magasinSet;
    }

    boolean magasinIsCurrentChoiceCompatibleFor1hDelivery() {
        // False when no store is chosen. Otherwise the store id must be non-null, because it is
        // the receiver of equals.
        return (magasin != null && magasinIsMagAvailableFor1H(magasin.getId()));
    }

    boolean magasinIsMagAvailableFor1H(String magasinIdToAsk){
        for (String magId:listOfMagFor1h) {
            // Exact match: parsing "12, 40" stores " 40", which does not match "40".
            if(magasinIdToAsk.equals(magId)) {
                return true;
            }
        }
        return false;
    }

    // liste d'identifiants de magasins séparés par des virgules
    void listeOfMagFor1hSet(String strListeMag) {

        // The parts are not trimmed. An empty input gives a one-element list holding an empty
        // string, so listeOfMagFirstItem returns "" either way.
        listOfMagFor1h = new ArrayList<String>(Arrays.asList(strListeMag.split(",")));
    }

    String listeOfMagFirstItem() {
        if ( listOfMagFor1h.size() > 0) {
            return listOfMagFor1h.get(0);
        } else {
            return "";
        }
    }

    List<String> listOfMagFor1hGet(){
        return listOfMagFor1h;
    }

}
