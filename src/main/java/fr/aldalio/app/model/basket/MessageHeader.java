/*
 * Holds a header's text and text color as strings; it is serializable and has only getters.
 */
package fr.aldalio.app.model.basket;

import java.io.Serializable;

public class MessageHeader implements Serializable {

    private String textColor;
    private String text;

    /**
     * Takes the text first and the color second.
     */
    public MessageHeader(String labelText, String labelColor) {
        this.textColor = labelColor;
        this.text = labelText;
    }

    public String getText() {
        return text;
    }

    public String getTextColor() {
        return textColor;
    }
}
