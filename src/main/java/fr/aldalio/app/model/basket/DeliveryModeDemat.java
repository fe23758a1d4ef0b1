/*
 * Delivery mode whose type is fixed to demat, with no extra state.
 */
package fr.aldalio.app.model.basket;

public class DeliveryModeDemat extends DeliveryModeGeneric {
    public DeliveryModeDemat() {
        super();
        livraisonTypeSet(LivraisonType.demat);
    }
}
