package fr.aldalio.app.controller.catalogue.search;

/**
 * Thresholds for sending a search query: minimum text length, and delay in milliseconds.
 */
public interface Config {
    /**
     * The minimum characters to send query
     */
    int DEFAULT_LENGTH_QUERY = 3;
    /**
     * The time after typing to send the query
     */
    int DEFAULT_TIME_QUERY = 1000;// après 1 secondes
}
