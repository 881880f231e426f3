/*
 * Tests what the first start of the activity does on a fresh install and with a stored sensor
 * address.
 */
package com.cyratia.hrv;

import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Job 1: the start.
public class StartTest extends HrvTestBase
{
	@Test
	public void startShowsMainScreenMakesFoldersAndCountsRecordings()
		{
		start();
		assertEquals("HRV Monitor", activity.tv_title.getText().toString());
		assertEquals("HR sensor not connected", activity.tv_sensor.getText().toString());
		assertEquals("START", activity.button_left.getText().toString());
		assertFalse(activity.button_left.isEnabled());
		assertEquals("EXIT", activity.button_right.getText().toString());
		assertEquals(View.VISIBLE, activity.bar_chart1.getVisibility());
		// Each of the four folders must exist as a directory under the files folder after start().
		for (String name : new String[] {"RR", "log", "backup", "tmp"})
			assertTrue(name, new File(activity.getFilesDir(), name).isDirectory());
		// Release-Notes.txt is written into the files folder and must not be empty.
		assertTrue(new File(activity.getFilesDir(), "Release-Notes.txt").length() > 0);
		assertTrue(showedToast("0 recordings"));
		// first start: the stored version differs, so the About dialog opens
		assertTrue(dialog().getTitleView().getText().toString().startsWith("HRV Monitor  1.00"));
		}

	@Test
	public void startReconnectsTheStoredSensor()
		{
		installed().putString("bt_connect_address", "00:11:22:33:44:55").putString("bt_connect_name", "Belt").commit();
		// The stored sensor is reconnected only when the device reports Bluetooth LE and the
		// location and Bluetooth permissions are granted, so all of them are set before start().
		shadowOf(context().getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
			"android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
		start();
		assertEquals("Belt", activity.tv_sensor.getText().toString());
		// The stored name shows at once, and the progress indicator stays visible while the
		// connection is being made.
		assertEquals(View.VISIBLE, activity.progress_sensor.getVisibility());
		}
}
