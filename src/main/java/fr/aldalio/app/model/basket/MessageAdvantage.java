/*
 * An advantage text set once in the constructor and only read afterwards; being Serializable it
 * can be passed in a Bundle.
 */
package fr.aldalio.app.model.basket;

import java.io.Serializable;

/**
 * One advantage text of the basket.
 */
public class MessageAdvantage implements Serializable {

    private String message;

    public MessageAdvantage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
