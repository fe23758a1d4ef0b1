/*
 * Holds the state every delivery mode shares: its type, title, price, and availability and
 * selection flags. The setters are package-private, so only classes in this package change them.
 * The type stays null until a subclass constructor or livraisonTypeSet assigns it.
 */
package fr.aldalio.app.model.basket;

public class DeliveryModeGeneric {
    private LivraisonType livraisonType;
    private String title = "";
    private Double price = 0.0;
    private boolean isAvailable = false;
    private boolean iSelected = false;


    public DeliveryModeGeneric() {
    }

    public String titleGet(){
        return title;
    }

    /**
     * Boxed price starting at 0.0. Callers that unbox it into double need it to be non-null.
     */
    public Double priceGet(){
        return price;
    }

    boolean isAvailableGet() {
        return isAvailable;
    }

    boolean isSelectedGet() {
        return iSelected;
    }

    public LivraisonType livraisonTypeGet(){
        return livraisonType;
    }


    void titleSet(String titleSet){
        title = titleSet;
    }

    void priceSet(Double priceSet){
        price = priceSet;
    }

    void isAvailableSet(boolean bool){
        isAvailable = bool;
    }

    void isSelectedSet(boolean bool){
        iSelected = bool;
    }

    void livraisonTypeSet(LivraisonType livraisonTypeSet){
        livraisonType = livraisonTypeSet;
    }
}
