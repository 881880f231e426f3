// Stand-in for the maker's com.cyratia.share.bluetooth.Bluetooth: a Bluetooth LE heart-rate sensor
// over Android's GATT API. It connects to a device, turns on Heart Rate Measurement notifications,
// reads the battery level, follows the adapter turning off and on, and reports to the app (on the
// main thread) through update_device, update_data and handle_message, which the app overrides.
package com.cyratia.share.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class Bluetooth {
    static final UUID HEART_RATE_SERVICE = uuid(0x180D);
    static final UUID HEART_RATE_MEASUREMENT = uuid(0x2A37);
    static final UUID BATTERY_SERVICE = uuid(0x180F);
    static final UUID BATTERY_LEVEL = uuid(0x2A19);
    static final UUID CLIENT_CONFIGURATION = uuid(0x2902);

    private final Context context;
    private final String type;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private String device_name = "", device_address = "";
    private boolean auto_connect;

    // GATT events arrive on a binder thread; each is handled on the main thread, and events of a
    // connection that was closed meanwhile are dropped.
    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt source, int status, int state) {
            handler.post(() -> {
                if (source != gatt) return;
                if (status == BluetoothGatt.GATT_SUCCESS && state == BluetoothProfile.STATE_CONNECTED) {
                    report("connected", "");
                    gatt.discoverServices();
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    close();
                    report("disconnected", "");
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt source, int status) {
            handler.post(() -> {
                if (source == gatt) servicesDiscovered();
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt source, BluetoothGattCharacteristic characteristic, byte[] value) {
            handler.post(() -> {
                if (source == gatt && characteristic.getUuid().equals(HEART_RATE_MEASUREMENT)) measurement(value);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt source, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            handler.post(() -> {
                if (source == gatt && status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().equals(BATTERY_LEVEL))
                    update_data(new String[] {"bat", String.valueOf(value[0] & 0xff)});
            });
        }
    };

    // Adapter states arrive on the main thread. The message follows the report, which clears the
    // dialog's message.
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            writeLog("adapter state " + state);
            if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
                if (gatt == null) return;
                close();
                report("disconnected", "");
                handler.post(() -> handle_message("Bluetooth off"));
            } else if (state == BluetoothAdapter.STATE_ON && auto_connect && gatt == null && !device_address.isEmpty()) {
                connect(device_address);
            }
        }
    };

    public Bluetooth(Context context, String type) {
        this.context = context;
        this.type = type;
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
    }

    // Overridden by the app.
    public void writeLog(String message) {}
    public void handle_message(String message) {}
    public void update_device(String name, String address, String state, String value) {}
    public void update_data(String[] parts) {}

    public void setAutoConnect(boolean auto_connect) {
        this.auto_connect = auto_connect;
    }

    public void registerReceiver() {
        context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), Context.RECEIVER_EXPORTED);
    }

    public void unregisterReceiver() {
        context.unregisterReceiver(receiver);
    }

    public String getDeviceName() {
        return device_name;
    }

    public String getDeviceAddress() {
        return device_address;
    }

    public void connect(String address) {
        close();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        device_address = address;
        device_name = device.getName() != null ? device.getName() : address;
        writeLog("connect " + device_name + " " + address);
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
    }

    // The last device is forgotten, so that it is not connected again when the adapter comes back.
    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
            close();
            report("disconnected", "");
        }
        device_name = "";
        device_address = "";
    }

    public void close() {
        if (gatt == null) return;
        gatt.close();
        gatt = null;
    }

    // "battery" asks for the Battery Level, which arrives as {"bat", level} in update_data.
    public void status(String what) {
        BluetoothGattCharacteristic level = characteristic(BATTERY_SERVICE, BATTERY_LEVEL);
        if (what.equals("battery") && level != null) gatt.readCharacteristic(level);
    }

    private void servicesDiscovered() {
        BluetoothGattCharacteristic measurement = characteristic(HEART_RATE_SERVICE, HEART_RATE_MEASUREMENT);
        if (measurement == null) {
            report("unavailable", "");
            return;
        }
        gatt.setCharacteristicNotification(measurement, true);
        BluetoothGattDescriptor configuration = measurement.getDescriptor(CLIENT_CONFIGURATION);
        if (configuration != null) gatt.writeDescriptor(configuration, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        report("available", "");
    }

    // Heart Rate Measurement: flags, then an 8- or 16-bit rate, an optional 16-bit energy field and
    // any number of 16-bit RR intervals in 1/1024 s.
    private void measurement(byte[] value) {
        int flags = value[0];
        boolean wide = (flags & 0x01) != 0;
        String bpm = String.valueOf(wide ? uint16(value, 1) : value[1] & 0xff);
        int offset = wide ? 3 : 2;
        if ((flags & 0x08) != 0) offset += 2;
        if ((flags & 0x10) == 0 || offset + 1 >= value.length) {
            update_data(new String[] {type, bpm});
            return;
        }
        for (; offset + 1 < value.length; offset += 2) {
            long rr_ms = Math.round(uint16(value, offset) * 1000.0 / 1024);
            update_data(new String[] {type, bpm, String.valueOf(rr_ms)});
        }
    }

    private BluetoothGattCharacteristic characteristic(UUID service_uuid, UUID characteristic_uuid) {
        BluetoothGattService service = gatt == null ? null : gatt.getService(service_uuid);
        return service == null ? null : service.getCharacteristic(characteristic_uuid);
    }

    // The name and address are taken now; the app hears of it on the main thread after the caller returns.
    private void report(String state, String value) {
        String name = device_name, address = device_address;
        writeLog(state + " " + name + " " + address);
        handler.post(() -> update_device(name, address, state, value));
    }

    private static int uint16(byte[] value, int offset) {
        return (value[offset] & 0xff) | (value[offset + 1] & 0xff) << 8;
    }

    static UUID uuid(int short_uuid) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", short_uuid));
    }
}
