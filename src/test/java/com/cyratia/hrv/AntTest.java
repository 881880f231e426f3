/*
 * Exercises the ANT+ path of the main activity: the menu entry with and without the plugin
 * installed, a sensor found through the ant object's callbacks, a short recording, and the restart
 * and timeout handling after failure messages. Each test commits the installed version before
 * start, so no update dialog gets in the way of the menu and toast checks.
 */
package com.cyratia.hrv;

import android.content.pm.PackageInfo;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Job 3: the ANT+ sensor, through the ANT+ stand-in.
public class AntTest extends HrvTestBase
{
	/**
	 * Registers the plugin package with the shadow package manager; before this call the ANT+
	 * entry only opens the not-available dialog, after it the entry starts a scan.
	 */
	static void plugin()
		{
		PackageInfo info = new PackageInfo();
		info.packageName = "com.dsi.ant.plugins.antplus";
		info.versionName = "3.8";
		shadowOf(context().getPackageManager()).installPackage(info);
		}

	@Test
	public void antSensorConnectsAndFeedsTheRecording()
		{
		installed().commit();
		start();
		menu("ANT+");
		assertEquals("ANT+ not available", dialog().getTitleView().getText().toString());
		plugin();
		menu("ANT+");
		assertEquals("Scanning ANT+ Devices", toast());
		connectAnt(4711);
		assertEquals("ANT+  HR-Sensor  4711", activity.tv_sensor.getText().toString());
		assertTrue(activity.button_left.isEnabled());
		click(activity.button_left);
		// Beats alternate 1000 and 900 ms, giving rates 60 and 66 (60000 / 900 truncated); over
		// 60, 66, 60, 66, 60 the average is 312 / 5 = 62.4, the RR average 4800 / 5 = 960, and the
		// last beat leaves 60 shown.
		record(5, 1000, 900);
		assertEquals("Recording    0:04 / 2:00", activity.tv_title.getText().toString());
		assertEquals("60", activity.tv_hrate.getText().toString());
		assertEquals("Max 66", activity.tv_hrate_max.getText().toString());
		assertEquals("Avg 62.4", activity.tv_hrate_avg.getText().toString());
		assertEquals("Min 900", activity.tv_rr_min.getText().toString());
		assertEquals("Avg 960", activity.tv_rr_avg.getText().toString());
		}

	// the restart's worker sleeps 1 s, then posts initAnt(true), which scans anew
	void restarts(String id, String message) throws InterruptedException
		{
		com.cyratia.share1.ant.Ant old = activity.ant;
		old.handleDeviceMessage("ant_hrate", 0, id, message);
		idle();
		assertEquals("ANT Restart: " + message, toast());
		// the main thread goes on meanwhile
		Thread.sleep(100);
		// Idling the main looper has to return within 500 ms, so the one-second wait of the
		// restart must not block it.
		long t = System.currentTimeMillis();
		idle();
		assertTrue(System.currentTimeMillis() - t < 500);
		// Waits until the restart has replaced the ant object; only then does the sensor label
		// show the new connection attempt.
		await(() -> activity.ant != old);
		assertEquals("ANT+  Connecting", activity.tv_sensor.getText().toString());
		}

	@Test
	public void failuresRestartTheScanAndTwelveSecondsWithoutSensorTimeOut() throws InterruptedException
		{
		installed().commit();
		plugin();
		start();
		long t0 = System.currentTimeMillis();
		menu("ANT+");
		restarts("stopped", "OTHER_FAILURE");
		restarts("connect_failed", "SEARCH_TIMEOUT");
		activity.ant.handleDeviceMessage("ant_hrate", 0, "connect_failed", "OTHER");
		idle();
		assertEquals("ANT: ant_hrate connect_failed", toast());
		// Only the two restart messages are counted; connect_failed with reason OTHER is just
		// reported as a toast.
		assertEquals(2, activity.ant_restart_count);
		// Each await gives up after 500 rounds of about 20 ms, so up to three rounds are allowed
		// for the timeout, which must come at least 12 s after t0.
		for (int i = 0; i < 3 && !"ANT+ Timeout".equals(toast()); i++) await(() -> "ANT+ Timeout".equals(toast()));
		assertEquals("ANT+ Timeout", toast());
		assertTrue(System.currentTimeMillis() - t0 >= 12000);
		assertEquals("HR sensor not connected", activity.tv_sensor.getText().toString());
		}
}
