/*
 * Models the gift-wrap option of a basket: whether it is offered, whether it is chosen, and its
 * price. The no-argument constructor leaves it not offered at price 0, while the price constructor
 * marks it offered; changeSelectedState toggles the choice only when offered, whereas
 * setEmballageCadeauIsSelected writes the flag directly.
 */
package fr.aldalio.app.model.basket;

public class EmballageCadeau
{
    private Boolean emballageCadeauIsAccessible = false;
    private Boolean emballageCadeauIsSelected = false;
    private double prixEmballageCadeau = 0;

    public EmballageCadeau()
    {

    }

    public EmballageCadeau(double prixEmballageCadeau)
    {
        this.emballageCadeauIsAccessible = true;
        this.prixEmballageCadeau = prixEmballageCadeau;
    }

    public Boolean getEmballageCadeauIsAccessible() {
        return emballageCadeauIsAccessible;
    }

    public Boolean getEmballageCadeauIsSelected() {
        return emballageCadeauIsSelected;
    }

    public double getPrixEmballageCadeau() {
        return prixEmballageCadeau;
    }

    public void setEmballageCadeauIsSelected(Boolean emballageCadeauIsSelected) {
        this.emballageCadeauIsSelected = emballageCadeauIsSelected;
    }

    public void changeSelectedState()
    {
        // Unboxes the Boolean flags; with the no-argument constructor accessibility stays false,
        // so this call never changes the selection.
        if (this.emballageCadeauIsAccessible)
        {
            this.emballageCadeauIsSelected = !this.emballageCadeauIsSelected;
        }
    }

    @Override
    public String toString() {
        return "EmballageCadeau{" +
                "emballageCadeauIsAccessible=" + emballageCadeauIsAccessible +
                ", emballageCadeauIsSelected=" + emballageCadeauIsSelected +
                ", prixEmballageCadeau=" + prixEmballageCadeau +
                '}';
    }
}
