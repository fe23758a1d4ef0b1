/*
 * Chooses whether the address form adds a new address or edits one.
 */
package fr.aldalio.app.controller.compte.userInformation.adresse.controller;

enum AjouterEditerActivityType {
    ADD,
    EDIT
}
