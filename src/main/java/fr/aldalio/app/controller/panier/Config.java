/*
 * Names the file in which the basket is saved as JSON.
 */
package fr.aldalio.app.controller.panier;

public interface Config {

	
	String FILE_NAME_BASKET = "basket-save.json";
	
	
}
