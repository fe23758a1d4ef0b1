package fr.aldalio.app.model.basket;

/**
 * Callbacks invoked when basket loading finishes or succeeds, optionally with parameters.
 */
public interface BasketLoader {
    public void onFinishedLoad();

    public void onFinishedLoadBasketManger();

    public void onSuccedLoad();

    public void onSuccedLoadWithParam(Object... params);
}
