// Stand-in for the maker's com.cyratia.share1.ant.Ant: a plain stand-in for the ANT+ radio and its
// plugin service app (com.dsi.ant.plugins.antplus), neither of which is here. It checks that the
// plugin service is installed, and answers a connect or disconnect request as the radio would.
// A found sensor and its heart-rate and RR events are reported by calling handleDeviceMessage(
// "ant_hrate", number, "device", ...), handleHeartRateEvent and handleRRIntervalEvent directly.
package com.cyratia.share1.ant;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public class Ant {
    private static final String PLUGIN_PACKAGE = "com.dsi.ant.plugins.antplus";
    private static final String HEART_RATE = "ant_hrate";

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int connected_device = 0;

    public Ant(Context context) {
        this.context = context;
    }

    public void writeLog(String message) {
    }

    public void handleDeviceMessage(String plugin_id, int device_number, String message_id, String message) {
    }

    public void handleHeartRateEvent(int device_number, long source_nsec, int heart_rate, long nsec_passed) {
    }

    public void handleRRIntervalEvent(int device_number, long source_nsec, float rr_ms) {
    }

    // Without the plugin service the scan stops at once; otherwise it waits for a sensor report.
    public void startHeartRateScanning() {
        try {
            context.getPackageManager().getPackageInfo(PLUGIN_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            report(0, "stopped", "DEPENDENCY_NOT_INSTALLED");
            return;
        }
        writeLog("heart-rate scan started");
    }

    public void stopHeartRateScanning() {
        writeLog("heart-rate scan stopped");
    }

    public void connectToHeartRateDevice(String device_number) {
        connected_device = Integer.parseInt(device_number);
        report(connected_device, "connected", "");
    }

    // An empty device number means the connected device.
    public void disconnectHeartRateDevice(String device_number) {
        int device = device_number.isEmpty() ? connected_device : Integer.parseInt(device_number);
        connected_device = 0;
        report(device, "disconnected", "");
    }

    // Device messages reach the app on the main thread, as the plugin service's callbacks do.
    private void report(int device_number, String message_id, String message) {
        writeLog(String.format("%s %d: %s %s", HEART_RATE, device_number, message_id, message));
        handler.post(() -> handleDeviceMessage(HEART_RATE, device_number, message_id, message));
    }
}
