/*
 * Callback contract for a load: success carries nothing, while failure carries a message.
 */
package fr.aldalio.app.model.basket;

public interface LoaderWithSuccessAndFailureWithMessage {
    public void success();
    public void failure(String message);
}
