/*
 * Home-address delivery mode, used for both Colissimo-to-my-addresses and Chronopost as chosen by
 * the constructor's type. It holds the delivery address and a phone number entered separately.
 */
package fr.aldalio.app.model.basket;

import fr.aldalio.app.model.account.Address;

public class DeliveryModeMesAdresses extends  DeliveryModeGeneric {
    private Address deliveryAddress;
    private String phoneNumberAdded = "";


    DeliveryModeMesAdresses(LivraisonType livraisonType) {
        super();
        livraisonTypeSet(livraisonType);
    }

    Address deliveryAddressGet(){
        return deliveryAddress;
    }

    void deliveryAddressSet(Address deliveryAddressSet){
        deliveryAddress = deliveryAddressSet;
    }

    Boolean phoneNumberNeedsToBeAdded(){
        // The address must be set before this call. Only an empty telephone string counts as
        // missing, so a null telephone yields false.
        return ("".equals(deliveryAddress.getTelephone()));
    }

    String phoneNumberAddedGet(){
        return phoneNumberAdded;
    }

    public void phoneNumberAddedSet(String phoneNumberAddedSet){
        phoneNumberAdded = phoneNumberAddedSet;
    }

}
