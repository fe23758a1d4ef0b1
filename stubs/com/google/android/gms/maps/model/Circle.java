// Stand-in for Google Play services maps (com.google.android.gms.maps.model.Circle): a circle on a
// GoogleMap, keeping its center, radius (metres), stroke colour and visibility.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

    private final List<Circle> owner;
    private final LatLng center;
    private final double radius;
    private final int strokeColor;
    private boolean visible = true;

    /** Made by GoogleMap.addCircle; the circle lives in the owner list until it is removed. */
    public Circle(CircleOptions options, List<Circle> owner) {
        if (options.getCenter() == null) throw new IllegalArgumentException("no center in CircleOptions");
        this.owner = owner;
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.strokeColor = options.getStrokeColor();
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        owner.remove(this);
    }
}
