// Stand-in for Fabric (io.fabric.sdk.android.Fabric): starts the kits it is given, once each.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class Fabric {

    private static Fabric singleton;

    private final List<Kit> kits = new ArrayList<>();

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) singleton = new Fabric();
        for (Kit kit : kits) {
            boolean started = false;
            for (Kit running : singleton.kits) started |= running.getClass() == kit.getClass();
            if (!started) {
                // Starts the kit on the calling thread, unlike real Fabric, which initializes kits
                // in the background.
                kit.start(context.getApplicationContext());
                singleton.kits.add(kit);
            }
        }
        return singleton;
    }
}
