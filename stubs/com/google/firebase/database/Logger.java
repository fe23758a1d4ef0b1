// Stand-in for Firebase Realtime Database (com.google.firebase.database.Logger): log levels.
package com.google.firebase.database;

public interface Logger {

    enum Level {
        DEBUG,
        NONE
    }
}
