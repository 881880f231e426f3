/*
 * Plays a heart-rate belt through Robolectric's Bluetooth shadows: the adapter is enabled, one
 * scan result is queued, and after the device is picked in the Bluetooth dialog the test supplies
 * the GATT services the app discovers and calls its notification callback. startWithSensor must
 * run before connect, and connect before beat, as each uses the fields the one before sets:
 * adapter and device, then gatt and measurement. The tests cover the permission request,
 * connection and recording, a device lacking the heart-rate service, a disconnect, and the reset
 * of the Disconnect dialog with its adapter restart.
 */
package com.cyratia.hrv;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.widget.CheckBox;

import com.cyratia.share.dialog.MyDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Job 2 (Bluetooth sensor) and job 15 (Disconnect / Reset), the sensor played through Robolectric's
// Bluetooth shadows.
public class BluetoothTest extends HrvTestBase
{
	/**
	 * connect finds the device's row in the dialog by this text, so the dialog must show the
	 * address.
	 */
	static final String ADDR = "00:11:22:33:44:55";
	/**
	 * The first test compares the requested permissions with this array exactly, so order and
	 * content must match the app's request.
	 */
	static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
	BluetoothAdapter adapter;
	BluetoothDevice device;
	BluetoothGatt gatt;
	BluetoothGattCharacteristic measurement;

	/**
	 * Expands a 16-bit id into the Bluetooth base UUID, the form used for standard services,
	 * characteristics and descriptors.
	 */
	static UUID uuid(int id)
		{
		return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
		}

	// started with Bluetooth on, the permissions granted or not, and a sensor "Belt" for the scan to find
	void startWithSensor(boolean granted)
		{
		installed().commit();
		shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		adapter = context().getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(ADDR);
		shadowOf(device).setName("Belt");
		// The only result the LE scanner shadow hands out, with signal strength -60 and timestamp
		// 0.
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
			ScanRecord.parseFromBytes(new byte[] {3, 3, 0x0D, 0x18}), -60, 0));
		start();
		}

	// the listed sensor tapped in the Bluetooth dialog and its GATT connection made
	void connect(boolean heartRate)
		{
		click(find(root(activity.bt_dialog), ADDR));
		// Tapping the row makes the app open a GATT connection, which the device shadow records;
		// the newest entry belongs to this tap, since connections made earlier in the same test
		// stay in the list.
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		gatt = gatts.get(gatts.size() - 1);
		measurement = new BluetoothGattCharacteristic(uuid(0x2A37), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		measurement.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE));
		BluetoothGattService hr = new BluetoothGattService(uuid(0x180D), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		hr.addCharacteristic(measurement);
		BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(uuid(0x2A19), BluetoothGattCharacteristic.PROPERTY_READ, 0);
		level.setValue(new byte[] {87});
		BluetoothGattService battery = new BluetoothGattService(uuid(0x180F), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		battery.addCharacteristic(level);
		// Without heartRate only the battery service can be discovered, which the app reports as
		// no heart-rate monitor.
		if (heartRate) shadowOf(gatt).addDiscoverableService(hr);
		shadowOf(gatt).addDiscoverableService(battery);
		// The connection change runs the app's GATT callback; idle then lets the work it posts to
		// the main looper run.
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		idle();
		}

	// a notification of 72 bpm with RR 1000 and 750 ms, shown at the next tick
	void beat()
		{
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, new byte[] {0x10, 72, 0x00, 0x04, 0x00, 0x03});
		// The notification carries two RR values, and seconds(1) lets the display update pick them
		// up.
		seconds(1);
		}

	@Test
	public void bluetoothSensorIsScannedConnectedAndFeedsTheRecording()
		{
		startWithSensor(false);
		menu("Bluetooth");
		// Without granted permissions the menu entry requests all three and opens no dialog yet.
		assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertNull(activity.bt_dialog);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		// Request code 1 with three results of 0, PackageManager.PERMISSION_GRANTED, plays the
		// user's consent; the dialog opens in response.
		activity.onRequestPermissionsResult(1, PERMISSIONS, new int[3]);
		idle();
		assertTrue(activity.bt_dialog.isShowing());
		connect(true);
		assertTrue(showedToast("update_device: connected"));
		assertEquals("Belt", activity.tv_sensor.getText().toString());
		assertTrue(activity.button_left.isEnabled());
		click(activity.button_left);
		beat();
		assertEquals("72", activity.tv_hrate.getText().toString());
		// Both RR values of the one notification enter the recording, hence minimum 750 and
		// maximum 1000.
		assertEquals("Min 750", activity.tv_rr_min.getText().toString());
		assertEquals("Max 1000", activity.tv_rr_max.getText().toString());
		seconds(3);
		menu("Bluetooth");
		// The battery level 87 set on the characteristic in connect is shown as a percentage.
		assertEquals("87 %", activity.tv_battery.getText().toString());
		CheckBox auto = (CheckBox) find(root(activity.bt_dialog), "auto connect");
		CheckBox filter = (CheckBox) find(root(activity.bt_dialog), "filter");
		// One click each turns both flags false, so both boxes start checked.
		click(auto);
		click(filter);
		assertFalse(activity.bt_auto_connect);
		assertFalse(activity.bt_hrate_filter);
		}

	@Test
	public void sensorWithoutHeartRateOrDisconnectingIsReported()
		{
		startWithSensor(true);
		menu("Bluetooth");
		connect(false);
		assertTrue(showedToast("No HR-Monitor."));
		assertFalse(activity.button_left.isEnabled());
		// Dismissed so that the next menu call opens a fresh dialog; connect then takes the newest
		// GATT of the device.
		activity.bt_dialog.dismiss();
		menu("Bluetooth");
		connect(true);
		assertEquals("Belt", activity.tv_sensor.getText().toString());
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
		idle();
		assertTrue(showedToast("update_device: disconnected"));
		assertEquals("HR sensor not connected", activity.tv_sensor.getText().toString());
		}

	@Test
	public void disconnectResetsAndRestartCyclesTheAdapter()
		{
		startWithSensor(true);
		menu("Bluetooth");
		connect(true);
		click(activity.button_left);
		beat();
		assertTrue(activity.recording);
		menu("Disconnect");
		MyDialog dialog = dialog();
		// Ticks the restart-service option before confirming; that option makes the app turn the
		// adapter off and on.
		click(find(root(dialog), "restart service"));
		clickOk(dialog);
		// The default "x" would come back if the key were removed, so this checks that the address
		// is stored as empty.
		assertEquals("", prefs().getString("bt_connect_address", "x"));
		assertEquals("HR sensor not connected", activity.tv_sensor.getText().toString());
		assertFalse(activity.button_left.isEnabled());
		assertFalse(activity.recording);
		assertEquals("0", activity.tv_hrate.getText().toString());
		// The adapter goes off first and is back on by the time the dialog has closed, which the
		// second await waits for.
		await(() -> !adapter.isEnabled());
		assertFalse(adapter.isEnabled());
		await(() -> !dialog.isShowing());
		assertFalse(dialog.isShowing());
		assertTrue(adapter.isEnabled());
		}
}
