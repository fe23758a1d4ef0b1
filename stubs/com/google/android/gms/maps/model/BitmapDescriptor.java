// Stand-in for Google Play services maps (com.google.android.gms.maps.model.BitmapDescriptor): the
// image of a marker, keeping what it was built from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** The drawable resource the descriptor was built from. */
    public int getResourceId() {
        return resourceId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BitmapDescriptor && ((BitmapDescriptor) o).resourceId == resourceId;
    }

    @Override
    public int hashCode() {
        return resourceId;
    }
}
