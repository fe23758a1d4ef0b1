package fr.aldalio.app.helper.location;

/**
 * Interface location services
 *
 */
public interface LocationServiceObserver {

	/**
	 * On location service connected
	 */
	void onLocationServiceConnected();
	
	/**
	 * On connection failed
	 */
	void onConnectionFailed();
	
	/**
	 * On providers controls failed
	 */
	void onProvidersControlsFailed(); 
}
