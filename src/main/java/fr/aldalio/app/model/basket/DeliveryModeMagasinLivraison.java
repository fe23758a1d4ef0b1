/*
 * Store delivery mode with its type fixed to magasinLivraison. It holds the chosen store, which is
 * null until magasinSet.
 */
package fr.aldalio.app.model.basket;

class DeliveryModeMagasinLivraison extends DeliveryModeGeneric {
    private fr.aldalio.app.model.Magasin magasin;

    DeliveryModeMagasinLivraison() {
        super();
        livraisonTypeSet(LivraisonType.magasinLivraison);
    }

    fr.aldalio.app.model.Magasin magasinGet(){
        return magasin;
    }

    void magasinSet(fr.aldalio.app.model.Magasin magasinSet){
        magasin = magasinSet;
    }

}
