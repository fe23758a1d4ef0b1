package fr.aldalio.app.model.basket;

import java.io.Serializable;

/**
 * Badge shown on a basket line: a text on a background colour given as hex digits without '#'.
 */
public class Pastille implements Serializable {

    private String message;
    private String color;

    public Pastille(String message, String color) {
        this.message = message;
        this.color = color;
    }

    public String getMessage() {
        return message;
    }

    public String getColor() {
        return color;
    }
}
