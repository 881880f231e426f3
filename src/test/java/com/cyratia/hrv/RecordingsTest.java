/*
 * Robolectric tests of the recording list dialog, the App Folder picker and the rules for reading
 * history.txt and RR files. The helpers rec() and add() write RR files and history entries
 * straight to the activity's folders, and read_recording_list() or the Recordings menu then loads
 * them. item() and shared() drive the list's long-press menu and read what a share chooser sends.
 * The list's contents and its dialog title are checked after each action.
 */
package com.cyratia.hrv;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Job 8 (Recordings), job 13 (App Folder) and the playback and history rules they rest on.
public class RecordingsTest extends HrvTestBase
{
	// FileProvider keeps the roots of an authority in a static cache, which would keep an earlier
	// test's files folder
	@Before
	public void clearFileProviderCache() throws Exception
		{
		// Reads FileProvider's private static sCache by reflection and empties it before each
		// test. A cached root would otherwise point at a folder from an earlier activity, and the
		// content URIs checked below would not resolve.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		}

	@Test
	public void listLoadsARecordingStepsThroughTheListAndExportsTheHistory() throws Exception
		{
		installed().putInt("rec_interval", 60).commit();
		start();
		add(rec("2000-01-01", "08:00:00", 1000, 1100));
		// Reloads the list from history.txt, so the entry written by add() is there before the new
		// recording is saved.
		activity.read_recording_list();
		connectAnt(5);
		click(activity.button_left);
		// Records 30 beats of 800 and 900 ms, and 31 more follow after the list is looked at. The
		// assertion on 61 values proves that opening the list did not load anything into
		// rr_vector.
		record(30, 800, 900);
		// the list, looked at during the recording, leaves the recording's values alone
		menu("Recordings");
		// The negative button closes the list without touching the running recording.
		click(activity.recording_list_diag.getNegativeButton());
		record(31, 800, 900);
		// All 61 beats are in the vector, and after the 60 s interval the recording is saved with
		// its RR file.
		assertEquals(61, activity.rr_vector.size());
		assertTrue(activity.recording_list.get(0).rr_file(activity.rr_folder).exists());
		menu("Recordings");
		assertEquals("  2  Recordings", activity.recording_list_diag.getTitleView().getText().toString());
		assertNotNull(find(list(), "2000-01-01  08:00      92  / 244"));
		// a tap loads the newest recording, >> wraps to the first, << back to the last
		list().performItemClick(list().getChildAt(1), 1, 1);
		idle();
		assertFalse(activity.recording_list_diag.isShowing());
		assertEquals("Recording    2 / 2", activity.tv_title.getText().toString());
		assertEquals("Avg 849", activity.tv_rr_avg.getText().toString());
		// button_right steps forward, and from the last entry it wraps to entry 1, whose RR file
		// holds 1000 and 1100, giving an average of (1000 + 1100) / 2 = 1050.
		click(activity.button_right);
		assertEquals("Recording    1 / 2", activity.tv_title.getText().toString());
		assertEquals("Avg 1050", activity.tv_rr_avg.getText().toString());
		assertEquals("2000-01-01   08:00:00       1:00", activity.tv_sensor.getText().toString());
		click(activity.button_left);
		assertEquals("Recording    2 / 2", activity.tv_title.getText().toString());
		// button_middle leaves the viewer and restores the live monitor: the middle button is
		// hidden, and the left button shows START again.
		click(activity.button_middle);
		assertEquals("HRV Monitor", activity.tv_title.getText().toString());
		assertEquals(View.GONE, activity.button_middle.getVisibility());
		assertEquals("START", activity.button_left.getText().toString());
		// the list's Export button shares the history as CSV
		menu("Recordings");
		// The list dialog's OK button starts the history export. The next dialog offers the
		// format, and its OK shares the chosen file.
		clickOk(dialog());
		click(find(root(dialog()), "CSV File"));
		clickOk(dialog());
		// history.csv is shared as a content URI under the app's authority and the files root.
		assertEquals("content://com.cyratia.hrv/files/history.csv", shared());
		}

	@Test
	public void itemMenuEditsLoadsPlaysExportsAndDeletes() throws Exception
		{
		installed().commit();
		start();
		add(rec("2000-01-02", "08:00:00", 800, 900, 850));
		HrvData second = rec("2000-01-03", "09:00:00", 1000, 1100);
		add(second);
		menu("Recordings");
		item(0, "Details");
		// The description is entered with surrounding spaces. The history keeps it trimmed, and
		// the list row shows it.
		all(root(dialog()), EditText.class).get(0).setText(" evening ");
		clickOk(dialog());
		assertTrue(history().contains("description: evening\n"));
		assertNotNull(find(list(), "evening"));

		// Load from the item menu shows the second recording at once and closes the list.
		item(1, "Load");
		assertFalse(activity.recording_list_diag.isShowing());
		assertEquals("Recording    2 / 2", activity.tv_title.getText().toString());
		assertEquals("Avg 1050", activity.tv_rr_avg.getText().toString());

		menu("Recordings");
		// Playback replays the RR values 800, 900 and 850 until "Finished". The title shows the
		// record's 60 s interval as both elapsed and total time, and the average is 850.
		item(0, "Playback");
		await(() -> activity.tv_title.getText().toString().startsWith("Finished"));
		assertEquals("Finished   1:00 / 1:00", activity.tv_title.getText().toString());
		assertEquals("Avg 850", activity.tv_rr_avg.getText().toString());

		menu("Recordings");
		item(0, "Export");
		clickOk(dialog());
		assertEquals("content://com.cyratia.hrv/files/RR/2000-01-02_08-00-00.txt", shared());
		// Robolectric's media provider numbers the new download 1
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The output stream is registered before the Download export, so the bytes written to that
		// Downloads URI can be read back from out.
		shadowOf(activity.getContentResolver()).registerOutputStream(
			Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), out);
		item(0, "Export");
		click(find(root(dialog()), "Download"));
		clickOk(dialog());
		assertEquals("800\n900\n850\n", out.toString());
		// The toast names the saved download by its folder and file name.
		assertEquals("Downloads/2000-01-02_08-00-00.txt", toast());

		// Delete asks for confirmation. Its OK then moves the RR file into backup_folder on a
		// worker thread and updates the list afterwards.
		item(1, "Delete");
		clickOk(dialog());
		File backup = new File(activity.backup_folder, "2000-01-03_09-00-00.txt");
		// the worker is done, the main thread not yet: a layout then finds the list unchanged
		for (int i = 0; i < 500 && !backup.exists(); i++) Thread.sleep(20);
		// Forces a layout while the adapter still holds the deleted row, which checks that a
		// relayout at that moment does not fail. The height grows by 1 so that the layout is not
		// skipped.
		list().layout(0, 0, list().getWidth(), list().getHeight() + 1);
		await(backup::exists);
		assertFalse(second.rr_file(activity.rr_folder).exists());
		// Only after the main thread has run is the list down to one row, and the title uses the
		// singular "Recording".
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("  1  Recording", activity.recording_list_diag.getTitleView().getText().toString());
		assertFalse(history().contains("2000-01-03"));
		}

	@Test
	public void appFolderPlaysBackTheChosenRRFile() throws Exception
		{
		installed().commit();
		start();
		// rec() writes only the RR file, and add() is not called, so this file has no entry in the
		// history.
		File file = rec("2000-01-02", "08:00:00", 800, 900, 850).rr_file(activity.rr_folder);
		menu("App Folder");
		// App Folder opens ExplorerActivity for result with request code 777 and the files folder
		// as its start path. The result returned here then selects Playback for the file.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(777, started.requestCode);
		assertEquals(HRV_Activity.ExplorerActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(activity.getFilesDir().getPath(), started.intent.getStringExtra("file_path"));
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
			new Intent().putExtra("file_path", file.getPath()).putExtra("select_mode", "Playback"));
		await(() -> activity.tv_title.getText().toString().startsWith("Finished"));
		assertEquals("Finished   0:03 / 0:03", activity.tv_title.getText().toString());
		assertEquals("Avg 850", activity.tv_rr_avg.getText().toString());
		assertEquals("Max 900", activity.tv_rr_max.getText().toString());
		}

	@Test
	public void playbackAndHistoryRules() throws Exception
		{
		installed().commit();
		start();
		// an external file, loaded at once: its duration is the interval, nothing is saved
		File external = new File(activity.tmp_folder, "external.txt");
		// Five values adding up to 5000 ms give a duration of 0:05 and an average of 1000.
		write(external, "1000\n1000\n1100\n900\n1000\n");
		shadowOf(activity).callOnActivityResult(777, Activity.RESULT_OK,
			new Intent().putExtra("file_path", external.getPath()).putExtra("select_mode", "Load"));
		idle();
		// callOnActivityResult hands the result straight to the activity with the same code 777,
		// and idle() lets the load finish.
		assertEquals("Finished   0:05 / 0:05", activity.tv_title.getText().toString());
		assertEquals("Avg 1000", activity.tv_rr_avg.getText().toString());
		assertEquals(120, activity.rec_interval);
		assertFalse(activity.history_file_txt.exists());
		// reading the history: a bad line ends an RR file, a missing RR file keeps the stored figures
		HrvData bad = rec("2000-01-02", "08:00:00");
		// Reading the RR file stops at the bad line "x", so only 800 and 900 count, for an average
		// of 850 and a maximum of 900. The 1300 after it is dropped, and the stored hrv_avg_rr of
		// 1 is replaced.
		write(bad.rr_file(activity.rr_folder), "800\n900\nx\n1300\n");
		bad.hrv_avg_rr = 1;
		HrvData missing = new HrvData();
		missing.date_string = "2000-01-03";
		missing.time_string = "08:00:00";
		missing.hrv_avg_rr = 777;
		missing.hrv_score = 42;
		add(bad);
		add(missing);
		// missing has no RR file, so its entry keeps the figures stored in the history: an average
		// of 777 and a score of 42.
		activity.read_recording_list();
		assertEquals(850, activity.recording_list.get(0).hrv_avg_rr, 0.01);
		assertEquals(900, activity.recording_list.get(0).hrv_max_rr, 0.01);
		assertEquals(777, activity.recording_list.get(1).hrv_avg_rr, 0.01);
		assertEquals(42, activity.recording_list.get(1).hrv_score, 0.01);
		}

	// a recording of interval 60 with its RR file
	HrvData rec(String date, String time, int... rr) throws Exception
		{
		HrvData data = new HrvData();
		data.date_string = date;
		data.time_string = time;
		data.interval = 60;
		// Joins the values one per line. With no values the RR file is written empty, as it is for
		// bad before its content is replaced.
		String text = "";
		for (int value : rr) text += value + "\n";
		write(data.rr_file(activity.rr_folder), text);
		return data;
		}

	// appends the recording to history.txt
	void add(HrvData data) throws Exception
		{
		// Opens history.txt in append mode, so each add() puts one more entry after the existing
		// ones, and write_txt() writes the record's own lines.
		try (FileWriter writer = new FileWriter(activity.history_file_txt, true)) { data.write_txt(writer); }
		}

	String history() throws Exception
		{
		return new String(Files.readAllBytes(activity.history_file_txt.toPath()));
		}

	ListView list()
		{
		// Takes the first ListView in the recording list dialog, which is the list of recordings.
		return all(root(activity.recording_list_diag), ListView.class).get(0);
		}

	// a long press on row i of the list, then the item menu's row with that label
	void item(int i, String label)
		{
		// A long press on row i opens a popup window. idle() lets it show before it is read as the
		// latest popup.
		list().getChildAt(i).performLongClick();
		idle();
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Clicks the parent of the label's text view, since the click listener is on the menu row
		// and not on the text.
		click((View) find(menu, label).getParent());
		}

	// the content URI that the last started chooser shares
	String shared()
		{
		// Takes the next started activity from the queue, which must be the chooser. Each call
		// uses up one started intent.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The chooser wraps the send intent in EXTRA_INTENT, and the file it shares is that
		// intent's EXTRA_STREAM URI.
		return send.getParcelableExtra(Intent.EXTRA_STREAM).toString();
		}
}
