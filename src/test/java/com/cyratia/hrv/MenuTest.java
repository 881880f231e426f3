/*
 * Walks the menu entries that leave the main screen: the About dialog and release notes, the
 * bundled help pages, the system app details page, the exit question, developer actions called by
 * number, and German strings. started takes the next started activity from the shadow's queue and
 * checks its class; viewer and web then start that activity with the same intent to check what it
 * shows. Each test commits the installed version before start, so no About dialog opens by itself.
 */
package com.cyratia.hrv;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import com.cyratia.share.activity.FileViewerActivity;
import com.cyratia.share.activity.WebViewActivity;
import com.cyratia.share.dialog.MyDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Jobs 11, 12, 14, 16, 17 (dev entries) and 19: the menu's other entries, exit and German.
public class MenuTest extends HrvTestBase
{
	/**
	 * The queue is consumed in order, so calls must follow the order in which the app started
	 * activities.
	 */
	Intent started(Class<?> type)
		{
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
		}

	// the text the viewer started with intent shows
	static String viewer(Intent intent)
		{
		Activity viewer = Robolectric.buildActivity(FileViewerActivity.class, intent).setup().get();
		// The first text view holding a line break is taken as the file text, which lets the check
		// skip the viewer's title.
		return find(viewer.getWindow().getDecorView(), "\n").getText().toString();
		}

	// the URL the web view started with intent loads, after checking the asset is there
	static String web(Intent intent) throws Exception
		{
		Activity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		String url = shadowOf(all(web.getWindow().getDecorView(), WebView.class).get(0)).getLastLoadedUrl();
		// The asset path is the URL without its asset prefix; open throws if the asset is missing,
		// and a first byte above 0 shows it has content.
		assertTrue(web.getAssets().open(url.replace("file:///android_asset/", "")).read() > 0);
		return url;
		}

	@Test
	public void releaseNotesShowsAboutDialogAndTheNotesFile()
		{
		installed().commit();
		start();
		menu("Release Notes");
		MyDialog about = dialog();
		assertTrue(about.getTitleView().getText().toString().startsWith("HRV Monitor  1.00"));
		// The About dialog's negative button leads on to the release notes, shown in a file viewer
		// on rnotes_file.
		click(about.getNegativeButton());
		Intent intent = started(FileViewerActivity.class);
		assertEquals(activity.rnotes_file.getPath(), intent.getStringExtra("file_name"));
		assertTrue(viewer(intent).startsWith("HRV Monitor - Release Notes\n"));
		}

	@Test
	public void knowledgeBaseAndHelpOpenTheBundledPages() throws Exception
		{
		installed().commit();
		start();
		menu("HRV Analysis");
		assertEquals("file:///android_asset/html/index.html", web(started(WebViewActivity.class)));
		menu("Settings");
		// The first image button of the settings dialog opens its help page.
		click(all(root(dialog()), ImageButton.class).get(0));
		assertEquals("file:///android_asset/help/settings.html", web(started(WebViewActivity.class)));
		// These pages are only checked to exist in the assets with content.
		for (String page : new String[] {"help/recordings.html", "help/bluetooth.html"})
			assertTrue(activity.getAssets().open(page).read() > 0);
		}

	@Test
	public void appInfoOpensTheSystemDetailsPage()
		{
		installed().commit();
		start();
		menu("App Info");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
		assertEquals(Uri.parse("package:com.cyratia.hrv"), intent.getData());
		}

	@Test
	public void exitAndBackAskThenFinish()
		{
		installed().commit();
		start();
		// Back and the right button both open the exit question; the negative button keeps the
		// activity running, OK finishes it, which the await allows time for.
		activity.onBackPressed();
		MyDialog dialog = dialog();
		assertEquals("Exit HRV Monitor", dialog.getTitleView().getText().toString());
		click(dialog.getNegativeButton());
		assertFalse(activity.isFinishing());
		click(activity.button_right);
		assertTrue(dialog().isShowing());
		clickOk(dialog());
		await(activity::isFinishing);
		assertTrue(activity.isFinishing());
		}

	@Test
	public void devMenuEntries()
		{
		installed().commit();
		start();
		// call_menu_action takes the entry number directly: 11 shows the log file, 14 starts
		// ChartActivity and 15 opens the language choice.
		activity.call_menu_action(11);
		Intent intent = started(FileViewerActivity.class);
		assertEquals(activity.log_file.getPath(), intent.getStringExtra("file_name"));
		assertTrue(viewer(intent).contains("load_preferences"));
		activity.call_menu_action(14);
		started(ChartActivity.class);
		activity.call_menu_action(15);
		MyDialog dialog = dialog();
		((RadioGroup) root(dialog).findViewById(1002).getParent()).check(1002);
		// Radio button 1002 selects German; confirming switches the language and the string fields
		// at once.
		clickOk(dialog);
		assertEquals("Deutsch", activity.language);
		assertEquals("Einstellungen", activity.string_settings);
		assertEquals("HR Sensor nicht verbunden", activity.string_sensor_not_connected);
		assertThrows(NullPointerException.class, () -> activity.call_menu_action(12));
		// the dev listener on the left RR label
		activity.show_text_file(activity.current_rr_file, 250);
		// show_text_file passes the file path and the refresh period in ms to the viewer as
		// extras.
		intent = started(FileViewerActivity.class);
		assertEquals(activity.current_rr_file.getPath(), intent.getStringExtra("file_name"));
		assertEquals(250, intent.getIntExtra("update_msec", 0));
		}

	@Test
	@Config(qualifiers = "de")
	public void germanDeviceShowsGermanStrings()
		{
		// The de qualifier sets the device locale, so the app picks German at start with no
		// language dialog.
		installed().commit();
		start();
		assertEquals("Deutsch", activity.language);
		assertEquals("HR Sensor nicht verbunden", activity.tv_sensor.getText().toString());
		menu("Einstellungen");
		assertEquals("Einstellungen", dialog().getTitleView().getText().toString());
		}
}
