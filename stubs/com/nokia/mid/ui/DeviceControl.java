package com.nokia.mid.ui;

/**
 * Stand-in for the phone's backlight control, which this emulator has no device for: the call is
 * accepted and does nothing.
 */
public class DeviceControl {

    public static void setLights(int light, int level) {
    }
}
