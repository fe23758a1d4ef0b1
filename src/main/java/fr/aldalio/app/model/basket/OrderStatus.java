/*
 * Enumerates the payment states of an order: to be paid, paid, rejected.
 */
package fr.aldalio.app.model.basket;

public enum OrderStatus {
    ToBePaid,
    Paid,
    Rejected
}
