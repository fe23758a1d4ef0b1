// Stand-in for the Adjust SDK (com.adjust.sdk.LogLevel): how much the SDK logs.
package com.adjust.sdk;

import android.util.Log;

public enum LogLevel {
    INFO(Log.INFO),
    SUPRESS(Integer.MAX_VALUE);

    final int androidLogLevel;

    LogLevel(int androidLogLevel) {
        this.androidLogLevel = androidLogLevel;
    }
}
