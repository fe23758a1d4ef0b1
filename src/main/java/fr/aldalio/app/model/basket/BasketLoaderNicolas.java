package fr.aldalio.app.model.basket;

/**
 * Callback pair reporting a basket operation's success or failure.
 */
public interface BasketLoaderNicolas {
    public void success();
    public void failure();
}
