package com.cymevik.simplepanorama;

/**
 * Class containing the reference to the custom component's resources
 */
public final class R {

    private R() {
    }

    public static final class attr {
        public static final int enableAccelerometer = 0x7f0400db;
        public static final int enableInertia = 0x7f0400dc;
        public static final int enableReset = 0x7f0400dd;
        public static final int enableZoom = 0x7f0400de;
        public static final int pitch = 0x7f0401b1;
        public static final int rotationSensibility = 0x7f0401c2;
        public static final int yaw = 0x7f040267;
        public static final int zoomFactor = 0x7f040269;

        private attr() {
        }
    }

    public static final class styleable {
        public static final int SphericalView_enableAccelerometer = 0;
        public static final int SphericalView_enableInertia = 1;
        public static final int SphericalView_enableReset = 2;
        public static final int SphericalView_enableZoom = 3;
        public static final int SphericalView_pitch = 4;
        public static final int SphericalView_rotationSensibility = 5;
        public static final int SphericalView_yaw = 6;
        public static final int SphericalView_zoomFactor = 7;
        public static final int[] SphericalView = {
                attr.enableAccelerometer, attr.enableInertia,
                attr.enableReset, attr.enableZoom,
                attr.pitch, attr.rotationSensibility,
                attr.yaw, attr.zoomFactor
        };

        private styleable() {
        }
    }

}
