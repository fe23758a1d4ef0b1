/*
 * Enumerates the delivery modes a basket can use, as plain constants with no data.
 */
package fr.aldalio.app.model.basket;

public enum LivraisonType {
    demat,
    magasinLivraison,
    magasinStock,
    colissimoMesAdresses,
    colissimoCommercant,
    colissimoBureauDePoste,
    chronopost
}
