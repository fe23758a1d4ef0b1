// Stand-in for the Adjust SDK (com.adjust.sdk.AdjustConfig): the app token, environment and
// options Adjust is started with.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {

    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    final Context context;
    final String appToken;
    final String environment;
    final boolean allowSuppressLogLevel;
    LogLevel logLevel = LogLevel.INFO;
    double delayStart;
    boolean eventBufferingEnabled;

    public AdjustConfig(Context context, String appToken, String environment) {
        this(context, appToken, environment, false);
    }

    public AdjustConfig(Context context, String appToken, String environment, boolean allowSuppressLogLevel) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
        this.allowSuppressLogLevel = allowSuppressLogLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        // The silent level is only taken when the config was made to allow it.
        if (logLevel == LogLevel.SUPRESS && !allowSuppressLogLevel) return;
        this.logLevel = logLevel;
    }

    public void setDelayStart(double seconds) {
        delayStart = seconds;
    }

    public void setEventBufferingEnabled(Boolean enabled) {
        eventBufferingEnabled = enabled != null && enabled;
    }
}
