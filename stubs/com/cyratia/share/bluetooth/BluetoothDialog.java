// Stand-in for the maker's com.cyratia.share.bluetooth.BluetoothDialog: a dialog that shows the
// connected sensor, scans with BluetoothLeScanner for heart-rate sensors and lists them. The app
// overrides the handlers: a tapped device goes to connectHandler, the disconnect button to
// disconnectHandler, a changed box to flagHandler; showHandler runs once the dialog shows.
package com.cyratia.share.bluetooth;

import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyratia.share.dialog.MyDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BluetoothDialog extends MyDialog {
    private static final long SCAN_TIME = 30000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView connection_view, message_view;
    private final Button disconnect_button;
    private final CheckBox auto_connect_box, filter_box;
    private final LinearLayout device_list;
    private final List<String> found_addresses = new ArrayList<>();
    private View progress;
    private BluetoothLeScanner scanner;
    private String type = "hrt", connect_name = "", connect_address = "", battery_level = "";
    private String message = "", language = "English";
    private int connect_state, message_color;
    private boolean initial_scan, disconnect_before_scan;

    // Scan results arrive on the main thread; each device is listed once.
    private final ScanCallback scan_callback = new ScanCallback() {
        @Override
        public void onScanResult(int callback_type, ScanResult result) {
            String address = result.getDevice().getAddress();
            if (found_addresses.contains(address)) return;
            found_addresses.add(address);
            String name = result.getDevice().getName();
            if (name == null && result.getScanRecord() != null) name = result.getScanRecord().getDeviceName();
            addDevice(name, address);
        }

        @Override
        public void onScanFailed(int error_code) {
            stopScan();
            showToast("Scan failed: " + error_code);
        }
    };

    public BluetoothDialog(Context context) {
        super(context, "Bluetooth");
        connection_view = newTextView();
        message_view = newTextView();
        disconnect_button = new Button(context);
        disconnect_button.setOnClickListener(view -> disconnectHandler(connect_name, connect_address));
        auto_connect_box = newCheckBox();
        filter_box = newCheckBox();
        device_list = new LinearLayout(context);
        device_list.setOrientation(LinearLayout.VERTICAL);
        for (View view : new View[] {connection_view, disconnect_button, message_view, auto_connect_box, filter_box, device_list})
            addView(view);
        setAutoDismiss(false);
    }

    // Overridden by the app.
    public void writeLog(String message) {}
    public void showToast(String message) {}
    public void showHandler(String flag) {}
    public void flagHandler(String device, String flag, boolean value) {}
    public void connectHandler(String type, String name, String address) {}
    public void disconnectHandler(String device, String address) {}

    public void setType(String type) {
        this.type = type;
    }

    public void setConnectName(String name) {
        connect_name = name;
    }

    public void setConnectAddress(String address) {
        connect_address = address;
    }

    public void setConnectState(int state) {
        connect_state = state;
    }

    public int getConnectState() {
        return connect_state;
    }

    public void setBatteryLevel(String level) {
        battery_level = level;
    }

    public void setMessage(String message, int color) {
        this.message = message;
        message_color = color;
    }

    public void setInitialScan(boolean scan) {
        initial_scan = scan;
    }

    public void setAutoConnect(boolean auto_connect) {
        auto_connect_box.setChecked(auto_connect);
    }

    public void setFilter(boolean filter) {
        filter_box.setChecked(filter);
    }

    public void setShowAutoConnect(boolean show) {
        auto_connect_box.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setShowFilter(boolean show) {
        filter_box.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setDisconnectBeforeScan(boolean disconnect) {
        disconnect_before_scan = disconnect;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setTitleIcon(int icon) {
        getTitleView().setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }

    public void setTitleIconPadding(int padding) {
        getTitleView().setCompoundDrawablePadding(padding);
    }

    // The layout's view shows in the title bar while a scan runs.
    public void setTitleProgress(int layout) {
        progress = LayoutInflater.from(getContext()).inflate(layout, null);
        progress.setVisibility(View.GONE);
        addTitleView(progress);
    }

    public void update() {
        boolean connected = connect_state == BluetoothProfile.STATE_CONNECTED;
        String text = text("not connected", "nicht verbunden");
        if (connected) text = connect_name + "\n" + connect_address + "\n" + text("connected", "verbunden");
        if (connected && !battery_level.isEmpty()) text += "   " + text("Battery", "Batterie") + " " + battery_level + " %";
        connection_view.setText(text);
        disconnect_button.setVisibility(connected ? View.VISIBLE : View.GONE);
        message_view.setText(message);
        message_view.setTextColor(message_color);
        message_view.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    // The boxes report changes from now on, after their starting state was set. Without a
    // connected device the scan starts at once, if asked for by setInitialScan.
    @Override
    public void show() {
        disconnect_button.setText(text("disconnect", "trennen"));
        auto_connect_box.setText(text("auto connect", "automatisch verbinden"));
        auto_connect_box.setOnCheckedChangeListener((box, checked) -> flagHandler(type, "auto_connect", checked));
        filter_box.setText(text("filter", "Filter"));
        filter_box.setOnCheckedChangeListener((box, checked) -> flagHandler(type, "filter", checked));
        setPositiveButton(text("scan", "suchen"), (dialog, which) -> {
            if (disconnect_before_scan && connect_state == BluetoothProfile.STATE_CONNECTED)
                disconnectHandler(connect_name, connect_address);
            startScan();
        });
        setNegativeButton(text("close", "schlie\u00dfen"), (dialog, which) -> dismiss());
        update();
        super.show();
        showHandler("show");
        if (initial_scan && connect_state != BluetoothProfile.STATE_CONNECTED) startScan();
    }

    // Off the main thread MyDialog posts dismiss() to it, which comes back here.
    @Override
    public void dismiss() {
        if (Looper.myLooper() == Looper.getMainLooper()) stopScan();
        super.dismiss();
    }

    // Only devices that offer the Heart Rate service are found.
    private void startScan() {
        stopScan();
        found_addresses.clear();
        device_list.removeAllViews();
        scanner = getContext().getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            showToast(text("Bluetooth is off", "Bluetooth ist aus"));
            return;
        }
        List<ScanFilter> filters = Collections.singletonList(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(Bluetooth.HEART_RATE_SERVICE)).build());
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        writeLog("scan started");
        if (progress != null) progress.setVisibility(View.VISIBLE);
        handler.postDelayed(this::stopScan, SCAN_TIME);
        scanner.startScan(filters, settings, scan_callback);
    }

    private void stopScan() {
        handler.removeCallbacksAndMessages(null);
        if (progress != null) progress.setVisibility(View.GONE);
        if (scanner == null) return;
        scanner.stopScan(scan_callback);
        scanner = null;
        writeLog("scan stopped");
    }

    // A tapped device stops the scan and goes to connectHandler.
    private void addDevice(String name, String address) {
        TextView row = newTextView();
        row.setText((name != null ? name : "?") + "\n" + address);
        row.setPadding(0, 12, 0, 12);
        row.setOnClickListener(view -> {
            stopScan();
            connectHandler(type, name, address);
        });
        device_list.addView(row);
    }

    private String text(String english, String german) {
        return language.equals("Deutsch") ? german : english;
    }
}
