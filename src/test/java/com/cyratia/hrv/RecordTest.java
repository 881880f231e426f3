/*
 * Robolectric tests of the recording path of HRV_Activity: each stores settings through
 * installed(), starts the activity, connects a sensor and presses START, then feeds beats through
 * record() and beat(). The assertions then read the activity's text views, its recording flag and
 * recording_list, and the files it writes under rr_folder and the history files. The steps must
 * run in order: settings are committed before start(), since the activity reads them when it
 * starts, and a sensor must be connected before START is pressed.
 */
package com.cyratia.hrv;

import android.media.AudioManager;
import android.provider.Settings;
import android.widget.CheckBox;

import com.cyratia.share.dialog.MyDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// Jobs 4 to 7: record, continuous recording and stress alarm, artefact filter, stop.
public class RecordTest extends HrvTestBase
{
	// a sensor connected, START pressed
	void startRecording()
		{
		// Runs start() before connectAnt(), because the activity has to exist before a sensor can
		// be attached to it; button_left is START only once a sensor is there.
		start();
		connectAnt(7);
		click(activity.button_left);
		}

	// the notification sound that the app plays, made known to the media player
	static void playableSound()
		{
		// Registers the default notification URI with the shadow media player, so that playing the
		// finish sound finds media info for it. Without this, playback of that URI has nothing to
		// prepare.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(), Settings.System.DEFAULT_NOTIFICATION_URI),
			new ShadowMediaPlayer.MediaInfo(300, 0));
		}

	// the stop dialog answered with its "discard" box set as given
	static void stop(boolean discard)
		{
		// Takes the latest dialog, which is the stop dialog opened just before by STOP or Back.
		// The box is found by its text, two leading spaces included, so the search string must
		// match the layout text exactly.
		MyDialog dialog = dialog();
		((CheckBox) find(root(dialog), "  discard")).setChecked(discard);
		clickOk(dialog);
		}

	@Test
	public void recordingRunsTheIntervalAndIsSaved() throws Exception
		{
		// Sets a 60 s interval, so roughly 60 beats of about 1 s fill it. The 30 beats first leave
		// it half done, and the next 31 finish it.
		installed().putInt("rec_interval", 60).commit();
		playableSound();
		startRecording();
		assertEquals("STOP", activity.button_right.getText().toString());
		// Passes 30 beats with the values 950, 1010, 1060 and 990.
		record(30, 950, 1010, 1060, 990);
		// the first tick shows 0:00
		assertEquals("Recording    0:29 / 1:00", activity.tv_title.getText().toString());
		assertEquals("RR Values: 30", activity.tv_rr_left.getText().toString());
		assertEquals("Avg 59.6", activity.tv_hrate_avg.getText().toString());
		assertFalse(activity.tv_sdnn.getText().toString().contains("---"));
		record(31, 950, 1010, 1060, 990);
		// The 31 further beats carry the elapsed time past 60 s, which ends the recording by
		// itself with no STOP press.
		assertTrue(activity.tv_title.getText().toString().startsWith("Finished   1:00 / 1:00"));
		assertFalse(activity.recording);
		AudioManager audio = (AudioManager) context().getSystemService(android.content.Context.AUDIO_SERVICE);
		// The music stream is set to 80 % of its maximum, truncated to an int, when the recording
		// finishes; for a maximum of 15 this gives (int) 12.0 = 12.
		assertEquals((int) (0.8 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// saved: history.txt, history.csv and the RR file named from the record
		HrvData saved = activity.recording_list.get(0);
		// The saved record leads history.txt, which starts with its date line.
		assertTrue(new String(Files.readAllBytes(activity.history_file_txt.toPath())).startsWith("date: " + saved.date_string));
		// history.csv holds two lines here, with a single recording saved.
		assertEquals(2, Files.readAllLines(activity.history_file_csv.toPath()).size());
		List<String> rr = Files.readAllLines(saved.rr_file(activity.rr_folder).toPath());
		// The RR file keeps all 61 values, one per line, written with a leading space, even though
		// only the last 60 s are counted in the figures below.
		assertEquals(61, rr.size());
		assertEquals(" 950", rr.get(0));
		assertEquals(60, saved.interval);
		assertEquals(59, saved.hrv_rr_num);		// the last 60 s of the 61 values
		assertEquals(1002.71f, saved.hrv_avg_rr, 0.01);
		}

	@Test
	public void continuousRecordingSlidesUntilFinishAndTheStressAlarmFires()
		{
		installed().putInt("rec_interval", 60).putBoolean("sliding_interval", true).putInt("stress_index_limit", 50).commit();
		startRecording();
		// Sliding mode does not stop at the interval: after 61 s the left button turns to FINISH,
		// and the recording goes on.
		record(61, 1000, 1000, 1000, 1010);
		// The toast is checked as absent first, so that the later assertion proves the alarm fired
		// during the 3 extra beats.
		assertEquals("FINISH", activity.button_left.getText().toString());
		assertTrue(activity.button_left.isEnabled());
		assertFalse(showedToast("Stress Alarm (50)"));
		record(3, 1000);	// stress index over 50 for 3 beats
		// The title now reads 1:03 against the 1:00 interval, which shows the window slides
		// instead of stopping.
		assertTrue(activity.tv_title.getText().toString().startsWith("Sliding    1:03 / 1:00"));
		assertTrue(showedToast("Stress Alarm (50)"));
		// FINISH ends a sliding recording and saves it as one entry.
		click(activity.button_left);
		assertTrue(activity.tv_title.getText().toString().startsWith("Finished"));
		assertEquals(1, activity.recording_list.size());
		}

	@Test
	public void artefactIsCountedWrittenAndShown() throws Exception
		{
		installed().commit();
		startRecording();
		// Five beats alternating between 1000 and 980 pass the filter, and the artefact counter
		// keeps its strong text colour.
		record(5, 1000, 980);
		assertEquals(activity.text_clr_strong, activity.tv_rr_right.getCurrentTextColor());
		// Sends a 1600 ms beat right after those, which the filter treats as an artefact. It is
		// counted and written to artefact_file, but it is not added, so the RR count stays at 5.
		beat(1600);
		idle();
		assertEquals("Artefacts: 1", activity.tv_rr_right.getText().toString());
		assertEquals(0xffe00020, activity.tv_rr_right.getCurrentTextColor());
		assertEquals("RR Values: 5", activity.tv_rr_left.getText().toString());
		assertTrue(new String(Files.readAllBytes(activity.artefact_file.toPath())).contains("1600"));
		// filter off: the same value is kept
		activity.rr_vector.setArtefactFilter(0);
		beat(1600);
		idle();
		assertEquals("RR Values: 6", activity.tv_rr_left.getText().toString());
		}

	@Test
	public void stopDiscardsOrSaves()
		{
		installed().commit();
		startRecording();
		record(5, 1000);
		// button_right is STOP during a recording and opens the stop dialog, which stop() then
		// answers.
		click(activity.button_right);
		stop(true);
		// Waits for the recording flag to drop, because the dialog's OK handler may finish
		// asynchronously.
		await(() -> !activity.recording);
		// With discard set, nothing is saved, and the screen goes back to the idle monitor title.
		assertEquals("HRV Monitor", activity.tv_title.getText().toString());
		assertEquals(0, activity.recording_list.size());
		// The same sensor is still connected, so START begins a new recording at once.
		click(activity.button_left);
		record(5, 1000);
		// Back during a recording opens the same stop dialog as STOP. idle() lets it show before
		// stop() reads it.
		activity.onBackPressed();
		idle();
		stop(false);
		await(() -> !activity.recording);
		assertTrue(activity.tv_title.getText().toString().startsWith("Finished"));
		assertEquals(1, activity.recording_list.size());
		// With discard cleared, the recording is saved, and its RR file is named from name() plus
		// ".txt" in rr_folder.
		assertTrue(new File(activity.rr_folder, activity.recording_list.get(0).name() + ".txt").exists());
		}
}
