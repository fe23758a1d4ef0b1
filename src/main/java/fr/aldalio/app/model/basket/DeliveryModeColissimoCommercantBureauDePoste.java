/*
 * Colissimo pickup mode used for both the shop and post-office variants, told apart by the type
 * passed in. It holds the chosen pickup point, which is null until set.
 */
package fr.aldalio.app.model.basket;

class DeliveryModeColissimoCommercantBureauDePoste extends DeliveryModeGeneric {
    private PointRetraitAcheminement pointRetrait;
    DeliveryModeColissimoCommercantBureauDePoste(LivraisonType livraisonType) {
        super();
        livraisonTypeSet(livraisonType);
    }

    PointRetraitAcheminement pointRetraitGet(){
        return pointRetrait;
    }

    void pointRetraitSet(PointRetraitAcheminement pointRetraitSet){
        pointRetrait = pointRetraitSet;
    }
}
