// Stand-in for Firebase Realtime Database (com.google.firebase.database.FirebaseDatabase): takes
// the log level the app sets.
package com.google.firebase.database;

public final class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private Logger.Level logLevel = Logger.Level.NONE;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public synchronized void setLogLevel(Logger.Level level) {
        logLevel = level;
    }

    public synchronized Logger.Level getLogLevel() {
        return logLevel;
    }
}
