// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DeviceControl): this host has no vibrator.
package com.nokia.mid.ui;

public final class DeviceControl {
    private DeviceControl() {
    }

    public static void startVibra(int frequency, long duration) {
    }
}
