/*
 * Robolectric tests of the settings dialog and the display mode: controls are set, OK is pressed,
 * and the stored preferences and the screen colours are checked. The SeekBars, CheckBoxes and
 * RadioGroup are found by type and index inside the dialog's view tree, so those indexes follow
 * the dialog's layout order. Sound choices go through pickSound(), which answers the ringtone
 * picker with a result.
 */
package com.cyratia.hrv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.cyratia.share.dialog.MyDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Jobs 9 and 10: the settings dialog and the display mode.
public class SettingsTest extends HrvTestBase
{
	// picks uri in the ringtone picker started by the dialog's n-th "Select Sound" button
	void pickSound(MyDialog dialog, int n, int request, Uri uri)
		{
		// a sound the host can open, as a phone's ringtones are
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, uri), new ShadowMediaPlayer.MediaInfo());
		// Collects every button in the dialog and keeps only those labelled "Select Sound", so n
		// counts only the sound buttons, in layout order.
		List<Button> buttons = all(root(dialog), Button.class);
		buttons.removeIf(button -> !button.getText().toString().equals("Select Sound"));
		click(buttons.get(n));
		// The button starts the ringtone picker for result, and its request code tells which sound
		// is being chosen.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(request, started.requestCode);
		Intent picker = started.intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		// Returns the picked URI as the picker's result. The test then expects it in the
		// preferences without pressing OK.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri));
		idle();
		}

	static int color(View view)
		{
		// Reads the view's background as a ColorDrawable, which throws a ClassCastException for
		// any other background.
		return ((ColorDrawable) view.getBackground()).getColor();
		}

	@Test
	public void settingsOkStoresEveryControlAndSelectedSounds()
		{
		installed().commit();
		start();
		menu("Settings");
		MyDialog dialog = dialog();
		// the dialog fills the screen
		assertEquals(android.view.ViewGroup.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().width);
		assertEquals(android.view.ViewGroup.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().height);
		Uri alarm = Uri.parse("content://media/internal/audio/media/7"), end = Uri.parse("content://media/internal/audio/media/9");
		pickSound(dialog, 0, 888, alarm);
		pickSound(dialog, 1, 999, end);
		// Each pick stores its URI as soon as it is chosen: 888 sets sound_alarm_uri, and 999 sets
		// sound_finish_uri.
		assertEquals(alarm.toString(), prefs().getString("sound_alarm_uri", null));
		assertEquals(end.toString(), prefs().getString("sound_finish_uri", null));

		// Progress 24 on the first bar stores rec_interval 300, progress 1 on the second stores
		// artefact_filter 0.05, and progress 80 on the third stores stress_index_limit 80.
		List<SeekBar> bars = all(root(dialog), SeekBar.class);
		bars.get(0).setProgress(24);
		bars.get(1).setProgress(1);
		bars.get(2).setProgress(80);
		// Clicks every checkbox once, which flips sliding_interval and auto_start to true and
		// play_finish_sound to false.
		for (CheckBox box : all(root(dialog), CheckBox.class)) click(box);
		// Checking radio id 1001 stores layout_mode 1.
		all(root(dialog), RadioGroup.class).get(0).check(1001);
		clickOk(dialog);
		assertFalse(dialog.isShowing());
		assertEquals(300, prefs().getInt("rec_interval", 0));
		assertEquals(0.05f, prefs().getFloat("artefact_filter", 0), 1e-6);
		assertEquals(80, prefs().getInt("stress_index_limit", 0));
		assertTrue(prefs().getBoolean("sliding_interval", false));
		assertTrue(prefs().getBoolean("auto_start", false));
		assertFalse(prefs().getBoolean("play_finish_sound", true));
		assertEquals(1, prefs().getInt("layout_mode", 0));
		}

	@Test
	public void resetRestoresTheDefaultsIntoTheControls()
		{
		installed().putInt("rec_interval", 300).putFloat("artefact_filter", 0.1f).putInt("stress_index_limit", 50)
			.putBoolean("sliding_interval", true).putBoolean("auto_start", true).putBoolean("play_finish_sound", false)
			.putInt("layout_mode", 1).commit();
		start();
		menu("Settings");
		MyDialog dialog = dialog();
		assertEquals(24, all(root(dialog), SeekBar.class).get(0).getProgress());
		// The negative button asks for a reset, and the OK of the confirmation dialog that follows
		// puts the defaults into the controls. The settings dialog stays open, and nothing is
		// stored until its own OK is pressed.
		click(dialog.getNegativeButton());
		clickOk(dialog());
		assertTrue(dialog.isShowing());
		List<SeekBar> bars = all(root(dialog), SeekBar.class);
		// After the reset the bars show 6, 21 and 0, in contrast to the stored 24.
		assertEquals(6, bars.get(0).getProgress());
		assertEquals(21, bars.get(1).getProgress());
		assertEquals(0, bars.get(2).getProgress());
		List<CheckBox> boxes = all(root(dialog), CheckBox.class);
		assertFalse(boxes.get(0).isChecked());
		assertFalse(boxes.get(1).isChecked());
		assertTrue(boxes.get(2).isChecked());
		// The reset selects radio id 1002.
		assertEquals(1002, all(root(dialog), RadioGroup.class).get(0).getCheckedRadioButtonId());
		}

	@Test
	public void displayModeColoursTheScreenAndAutoFollowsNightMode()
		{
		installed().commit();
		start();
		// The content background starts in its day colour, since the dark mode follows the system.
		assertEquals(0xfff7f7f7, color(activity.content_layout));
		RuntimeEnvironment.setQualifiers("+night");
		// Switches to the night qualifier and replays a configuration change, so the activity
		// applies the night colours.
		controller.configurationChange();
		assertEquals(0xff111111, color(activity.content_layout));
		assertEquals(0xff000000, color(activity.root_layout));
		assertTrue(MyDialog.isDark());
		for (int mode : new int[] {1001, 1000})
			{
			menu("Settings");
			all(root(dialog()), RadioGroup.class).get(0).check(mode);
			clickOk(dialog());
			// Id 1001 forces the dark look and id 1000 the light one, even though the system stays
			// in night mode.
			assertEquals(mode == 1001, MyDialog.isDark());
			assertEquals(mode == 1001 ? 0xff111111 : 0xfff7f7f7, color(activity.content_layout));
			}
		}
}
