/*
 * Callback for a basket operation that ends in success, partial success or failure.
 */
package fr.aldalio.app.model.basket

interface BasketLoaderForGettingOrderID {
    fun success()
    fun successWithErrorInOrderID(errorMessage: String)
    fun failure(errorMessage: String)
}
