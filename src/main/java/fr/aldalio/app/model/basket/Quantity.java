package fr.aldalio.app.model.basket;

/**
 * One choice of the quantity picker; its label is the number itself.
 */
public class Quantity {

    private int quantity;

    public Quantity(int quantity) {
        this.quantity = quantity;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getLabel() {
        return String.valueOf(quantity);
    }
}
