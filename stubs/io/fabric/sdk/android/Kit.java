// Stand-in for Fabric (io.fabric.sdk.android.Kit): a component started by Fabric.with.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    private Context context;

    void start(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
