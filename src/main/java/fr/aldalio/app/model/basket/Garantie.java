/*
 * Models a warranty option on a basket product: whether it is offered, whether the user chose it,
 * its amount and its reference. The two-argument constructor marks it offered; the no-argument one
 * leaves it not offered, with amount 0 and an empty reference.
 */
package fr.aldalio.app.model.basket;

import fr.aldalio.app.helper.AldalioHelper;

public class Garantie {

    private boolean isAccessible = false;
    private boolean isSelected = false;
    private double amount = 0;
    private String ref = "";

    public Garantie(){}

    public Garantie(double amount, String ref){
        this.amount = amount;
        this.ref = ref;
        isAccessible= true;
    }

    public boolean getAccessible()
    {
        return isAccessible;
    }

    public double getAmount() {
        return amount;
    }

    public String getRef() {
        return ref;
    }

    public boolean isSelectedByUserGet()
    {
        return (isSelected);
    }

    public void isAccessibleSet(boolean accessible) {
        isAccessible = accessible;
    }

    /**
     * Sets the choice without checking isAccessible; ProductInBasket.toJSONForSave reads this flag
     * to build its indestructibleCheck value.
     */
    public void isSelectedByUserSet(boolean selected) {
        isSelected = selected;
    }

    public void amountSet(double amount) {
        this.amount = amount;
    }

    public void refSet(String ref) {
        this.ref = ref;
    }

    @Override
    public String toString() {
        String descriptionGarantie = "{" +
        "isAccessible : " +  AldalioHelper.boolToString(isAccessible) +
        " - isSelected : " + AldalioHelper.boolToString(isSelected) +
        " - amount : " + String.valueOf(amount) +
        " - ref : " + ref +
        "}";
        return descriptionGarantie;
    }

}
