package fr.aldalio.app;

/**
 * Wrapper for referencing permissions from code
 */
public final class Manifest {

    public static final class permission {
        /**
         * The name carries the package prefix, so it stays unique to this application.
         */
        public static final String C2D_MESSAGE = "fr.aldalio.app.permission.C2D_MESSAGE";
    }

}
