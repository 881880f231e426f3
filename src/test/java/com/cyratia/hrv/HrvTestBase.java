package com.cyratia.hrv;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyratia.share.dialog.MyDialog;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

// Shared steps of the app's tests: start HRV_Activity in Robolectric, use its menu, dialogs and
// buttons as a user does, and play a sensor through the ANT+ stand-in's callbacks.
@RunWith(RobolectricTestRunner.class)
public abstract class HrvTestBase
{
	ActivityController<HRV_Activity> controller;
	HRV_Activity activity;

	static Context context()
		{
		return RuntimeEnvironment.getApplication();
		}

	static SharedPreferences prefs()
		{
		return context().getSharedPreferences("HRV-MonitorPrefsFile", Context.MODE_PRIVATE);
		}

	// the installed version is stored, so the About dialog of an update does not open
	static SharedPreferences.Editor installed()
		{
		return prefs().edit().putInt("version_code", 100);
		}

	HRV_Activity start()
		{
		controller = Robolectric.buildActivity(HRV_Activity.class).setup();
		activity = controller.get();
		idle();
		return activity;
		}

	static void idle()
		{
		shadowOf(Looper.getMainLooper()).idle();
		}

	static void seconds(int n)
		{
		for (int i = 0; i < n; i++) ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}

	// waits for the app's worker threads, running the main looper meanwhile
	static void await(java.util.function.BooleanSupplier done)
		{
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
			{
			idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { }
			}
		idle();
		}

	static MyDialog dialog()
		{
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		return (MyDialog) dialog;
		}

	static View root(MyDialog dialog)
		{
		return dialog.getWindow().getDecorView();
		}

	// the first view below root whose text contains text
	static TextView find(View root, String text)
		{
		if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return (TextView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				{
				TextView view = find(((ViewGroup) root).getChildAt(i), text);
				if (view != null) return view;
				}
		return null;
		}

	// the views of that type below root, in their order
	static <T extends View> List<T> all(View root, Class<T> type)
		{
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
		return found;
		}

	static void click(View view)
		{
		assertNotNull(view);
		view.performClick();
		idle();
		}

	static void clickOk(MyDialog dialog)
		{
		click(dialog.getPositiveButton());
		}

	// the text a toast shows on its view
	static String text(android.widget.Toast toast)
		{
		return toast == null ? null : ((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString();
		}

	static String toast()
		{
		return text(ShadowToast.getLatestToast());
		}

	static boolean showedToast(String message)
		{
		for (android.widget.Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
			if (message.equals(text(toast))) return true;
		return false;
		}

	// opens the options menu and clicks the item with that label
	void menu(String label)
		{
		click(activity.but_menu);
		View row = find(activity.options_menu.getContentView(), label);
		click((View) row.getParent());
		}

	// an ANT+ sensor found and connected through the stand-in's callbacks
	void connectAnt(int number)
		{
		activity.ant.handleDeviceMessage("ant_hrate", number, "device", "");
		idle();
		}

	// one heart beat of the connected ANT+ sensor
	void beat(int rr)
		{
		activity.ant.handleHeartRateEvent(1, 0, 60000 / rr, 0);
		activity.ant.handleRRIntervalEvent(1, 0, rr);
		}

	// a recording of n seconds, one beat a second, RR values taken in turn from rr
	void record(int n, int... rr)
		{
		for (int i = 0; i < n; i++)
			{
			beat(rr[i % rr.length]);
			seconds(1);
			}
		}

	static void write(File file, String text) throws IOException
		{
		file.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(file)) { writer.write(text); }
		}
}
