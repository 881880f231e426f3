/*
 * Drives the monitor's main screen: it formats and shows live heart-rate and HRV figures, runs the
 * recording lifecycle, persists preferences and the recording history, draws the histogram,
 * Gaussian curve and Poincaré charts, and replays RR-interval files. A recording goes through
 * reset_recording, then start_recording sets the recording flag, and finish_recording closes the
 * artefact and RR writers and, for a live sensor, calls save_recording, which appends an HrvData
 * entry, rewrites both history files and renames the current RR file into the RR folder. Playback
 * feeds file values through handleRREvent and handleHREvent, either inline or on a MyThread, and
 * posts screen work through handler. The state sits in inherited fields that these methods read
 * and change in turn, so the order of calls matters.
 */
package com.cyratia.hrv;

import android.bluetooth.BluetoothProfile;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.cyratia.share.activity.FileViewerActivity;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyPopupMenu;
import com.cyratia.share.system.MyThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Declared abstract and declares no fields of its own, so the views, charts, writers and recording
 * state used throughout come from HRV_Root or above, and a concrete subclass completes the
 * activity.
 */
public abstract class HRV_Basic extends HRV_Root
{

// *****************************************************
// common tools
// *****************************************************

// ********************************************************
// convert Dip to Pixels
// ********************************************************

	int DipToPixels(float dip)
		{
		// Scales by densityDpi/160 and adds 0.5 so the int cast rounds positive values to nearest,
		// e.g. 25 dip at 420 dpi gives 25*2.625 = 65.625, plus 0.5 is 66.125, so 66 pixels.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return (int)(dip*(metrics.densityDpi/160f) + 0.5);
		}


// *****************************************************
// convenience log functions
// *****************************************************

// write a line into a file, add a newline

	void writeLine(FileWriter writer, String line)
		{
		// A null writer is skipped silently, so log() can be called before the log or artefact
		// files are opened; an IOException is dropped, so a failed write never stops the caller.
		if (writer==null) return;
		try
			{
			writer.write(line, 0, line.length()); 
			writer.write('\n');
			// Flushing after every line puts each line into the file right away instead of leaving
			// it in the writer's buffer.
			writer.flush();
			}
		catch (IOException e) {}
		}    
		
// log a line to logcat and to the log file

	void log(String line)
		{
		// Every line goes to logcat under the tag "HRV Monitor" and, through the null-checked
		// writeLine, to log_writer when that is open.
		Log.v("HRV Monitor", line);
		writeLine(log_writer, line);
		}


// *****************************************************
// LOCALIZATION SECTION
// *****************************************************


// ********************************************************
// implement String.format() with guaranteed "."-PointDecimals

	String format(String format_str, Object... args)
		{
		// Locale.US fixes the decimal separator to a point whatever the device language, e.g.
		// "%4.1f" with 72.5 gives "72.5" and not "72,5"; if the pattern and arguments do not
		// match, the exception text is toasted and the empty string is returned instead of
		// throwing.
		String msg = "";
		try {
			msg = String.format(Locale.US, format_str, args);
			} catch(Exception e) {
			showToast(e.toString());
			}
		return msg;
		}


// ********************************************************
// initialize language

	void init_language()
		{
		// default is English
		
		string_ok = "OK";
		// Each string field first gets its English text unconditionally, so calling this again
		// after a language change resets everything, and the German branch below only has to
		// overwrite what it translates.
		string_done = "Done";
		string_cancel = "Cancel";
		string_display_mode = "Display Mode";
		string_language = "Language";
		string_light = "light";
		string_dark = "dark";
		string_ongoing_recording = "Ongoing Recording";
		string_year_of_birth = "Year of Birth";
		string_bin_width = "Class Width";
		
	    string_clear_history = "Clear History";
		string_edit = "Edit";
		string_export = "Export";
		string_download = "Download";
		string_load = "Load";
		string_playback = "Playback";
		string_delete = "Delete";
		string_delete_recording = "Delete Recording ?";
		string_delete_recordings = "Delete Recordings";
		string_export_recordings = "Export Recordings";
		string_delete_all_recordings = "Delete all recordings";
		string_really_delete_all_recordings = "Your really want to delete all recordings ?";
		string_reset_preferences = "Reset preferences to their default values ?";
		string_finish_app = "Terminate the application ?";	
		string_incomplete_recording = "Incomplete recording";
	    string_stop = "Stop";
	    string_stop_recording = "Stop Recording";
	    string_stop_discard = "Stop recording and discard all data ?";
	    string_discard = "discard";
	    string_keep = "keep";
	    string_continue = "Continue";
		
		string_rr_values = "RR Values";
		string_artefacts = "Artefacts";
	
		string_histogram = "Histogram";
		string_share = "Share";
		string_stress_alarm_limit = "Stress Alarm Limit";
		
		string_ant_sensors = "ANT+ Sensors";
		string_ant_not_available = "ANT+ not available";
		string_ant_restart = "ANT+ Restart";
		string_ant_connect_sensor = "Connect ANT+ Sensor";
		string_ant_lost_connection = "Lost connection to ANT+ device.";
		
		string_bluetooth = "Bluetooth LE";
		string_bt_sensors = "BT Sensors";
		string_bt_connect_sensor = "Connect BT Sensor";
		string_bt_restart_service = "restart service";
		string_no_sensors_detected = "No sensors detected.";
		string_disconnect = "Disconnect";
		string_disconnect_reset = "Reset";
	    string_disconnect_device = "disconnect device";
		string_sensor_not_connected = "HR sensor not connected";
		string_sensor_disconnected = "Sensor disconnected";
	
		string_about = "About";
		string_recording = "Recording";
		string_recordings = "Recordings";
		string_settings = "Settings";
		string_reset = "Reset";
		string_exit = "Exit";
		string_off = "OFF";
		
		string_hrv_analysis = "HRV Analysis";
		string_recording_interval = "Recording Interval";
		string_artefact_filter = "Artefact Filter";
		
	    string_continuous_recording = "continuous recording";
	    string_automatic_start = "automatic start";
		string_play_finish_sound = "end of recording signal";
		string_select_sound = "Select Sound";
		string_save_recording = "Save Recording";
		string_description = "Description";

		// if local language is Deutsch: use German strings
	
		if (language.equals("Deutsch"))
			{
		    // Only an exact match with "Deutsch" switches; fields this branch leaves alone, such
		    // as string_done and string_bluetooth, keep the English text set above.
		    string_ok = "OK";
		    string_cancel = "Abbrechen";
		    string_display_mode = "Display Modus";
		    string_language = "Sprache";
		    string_light = "hell";
		    string_dark = "dunkel";
		    string_ongoing_recording = "Laufende Aufnahme";
	        string_year_of_birth = "Geburtsjahr";
	        string_bin_width = "Klassenbreite";
	        
		    string_clear_history = "Aufnahmen löschen";
		    string_edit = "Bearbeiten";
		    string_load = "Laden";
		    string_playback = "Playback";
            string_export = "Export";
            string_download = "Download";
		    string_delete = "Löschen";
		    string_delete_recording = "Messung löschen ?";
		    string_delete_recordings = "Messungen löschen";
		    string_export_recordings = "Messungen exportieren";
		    string_delete_all_recordings = "Alle Aufnahmen löschen";
		    string_really_delete_all_recordings = "Wirklich alle Aufnahmen löschen ?";
		    string_reset_preferences = "Einstellungen auf ihre Standardwerte"
                                        + " zurücksetzen ?";
            string_finish_app = "Die Anwendung beenden ?";			                                        
		    string_stop = "Stoppen";
		    string_stop_recording = "Aufnahme stoppen";
		    string_stop_discard = "Aktuelle Aufnahme beenden und Daten verwerfen ?";
		    string_incomplete_recording = "Unvollständige Aufzeichnung";
		    string_discard = "verwerfen";
		    string_keep = "speichern";
		    string_continue = "Fortsetzen";
		    
		    string_share = "Teilen";
		    string_stress_alarm_limit = "Stress Alarm Limit";
		    string_about = "Über diese App";
		    string_disconnect = "Trennen";
		    string_disconnect_reset = "Trennen/Reset";
		    string_disconnect_device = "Device trennen";
		    string_ant_sensors = "ANT+ Sensoren";
		    string_ant_restart = "ANT+ Neustart";
		    string_ant_not_available = "ANT+ nicht verfügbar";
		    string_ant_connect_sensor = "Verbinde ANT+ Sensor";
		    string_ant_lost_connection = "Keine Verbindung zum ANT+ Device.";
		    string_bt_sensors = "BT Sensoren";
		    string_bt_connect_sensor = "Verbinde BT Sensor";
		    string_bt_restart_service = "BT-Service neu starten";
		    string_no_sensors_detected = "Keine Sensoren gefunden.";
	        string_sensor_not_connected = "HR Sensor nicht verbunden";
	        string_sensor_disconnected = "Sensor getrennt"; 
	        
	        string_recording = "Messung";
	        string_recordings = "Messungen";
	        string_settings = "Einstellungen";
	        string_reset = "Zurücksetzen";
	        string_exit = "Exit";
	        string_off = "AUS";
	        string_hrv_analysis = "HRV Analyse";
	        string_recording_interval = "Aufnahmeintervall";
	        
	        string_artefacts = "Artefakte";
		    string_histogram = "Histogramm";
		    string_rr_values = "RR-Werte";
		    string_artefact_filter = "Artefaktfilter";

		    string_continuous_recording = "kontinuierliche Aufname";
		    string_automatic_start = "automatischer Start";
		    string_play_finish_sound = "Ton bei Aufnahmeende";
		    string_select_sound = "Sound wählen";
	        string_save_recording = "Messung speichern";
		    string_description = "Beschreibung";
		    
			}
		}


// *****************************************************
// GRAPHICS SECTION
// *****************************************************


// ********************************************************
// recursively call setTextColor() and setAlpha() for all TextViews within a ViewGroup

	void setTextColor(View view, int color, float alpha)
		{
		// Button is a TextView subclass, so buttons inside the group are recoloured too; nested
		// groups are walked recursively and any other kind of view is left unchanged.
		if (view instanceof TextView)
			{
			TextView t = (TextView)view;
			t.setTextColor(color);
	        t.setAlpha(alpha);
			}
		else if (view instanceof ViewGroup)
			{
			ViewGroup vg = (ViewGroup)view;
			for (int i=0; i<vg.getChildCount(); i++)
				{
				View child = vg.getChildAt(i);
				setTextColor(child, color, alpha);
				}
			}
		}

// ********************************************************
// format seconds as minutes:seconds

	String time_to_ms(int time)
		{
		// Splits whole seconds into minutes and zero-padded seconds, e.g. 125 gives 125/60 = 2 and
		// 125%60 = 5, formatted as "2:05".
		int sec = time%60;
		return format("%d:%02d", time/60, sec);		
		}


// ********************************************************
// set sensor label line

	void set_sensor_line(CharSequence txt, int clr, int tf, boolean progress)
		{
		// The update is posted through handler, so callers such as the playback and replay threads
		// can use it; the battery strings and active_rec_item are read when the Runnable runs, not
		// when it is posted.
		handler.post(new Runnable() {
				public void run()
					{
					tv_sensor.setText(txt);
					tv_sensor.setTextColor(clr);
					tv_sensor.setTypeface(null, tf);
					// The progress indicator and the battery text take turns in the same place:
					// progress shows the indicator and hides the battery text, and the opposite
					// otherwise.
					if (progress)
						{
						progress_sensor.setVisibility(View.VISIBLE);
						tv_battery.setVisibility(View.GONE);
						}
					else
						{
						progress_sensor.setVisibility(View.GONE);
						tv_battery.setVisibility(View.VISIBLE);
						}
					
					// A Bluetooth battery value wins and gets a " %" suffix, an ANT+ value is
					// shown as it is, and with both empty the text is cleared.
					if (bt_battery_status.equals("") && ant_battery_status.equals(""))
						{
						tv_battery.setText(""); 
						}
					else if (!bt_battery_status.equals(""))
						{
						tv_battery.setText(bt_battery_status + " %");
						}
					else
						{
						tv_battery.setText(ant_battery_status);
						}
					
					// While a saved recording is being shown, the battery text is hidden whatever
					// the progress flag asked for.
					if (active_rec_item != -1)
						tv_battery.setVisibility(View.GONE);
					}
				});
		}

// ********************************************************
// update sensor label line

	void update_sensor_line()
		{
		// Picks one label by priority: a playback file while the sensor is disabled, then an ANT+
		// name, then a Bluetooth name only when its state is connected; any other case, including
		// a named Bluetooth device that is not connected, keeps the not-connected text.
		int clr = text_clr_medium;
		String txt = string_sensor_not_connected;
							
		if (!hr_sensor_enabled && playback_file != null)
			{
			// Drops the ".txt" extension for display, e.g. a playback file "rest.txt" shows as
			// "RR-File  rest".
			txt = "RR-File  " + playback_file.getName().replace(".txt", "");
			}
		else if (!ant_connect_name.equals(""))
			{
			txt = format("ANT+  HR-Sensor  %s", ant_connect_name);
			}
		else if (!bt_device_name.equals(""))
			{
			if (bt_connect_state == BluetoothProfile.STATE_CONNECTED)
				txt = bt_device_name;
			}
		set_sensor_line(txt, clr, Typeface.BOLD, false);
		}


// ********************************************************
// update recorded data display

	void update_display()
		{
		// The title bar colour encodes the phase: a negative tick_seconds (reset_recording sets
		// -1) means not started, a saved recording on view keeps the normal colour, green once the
		// full interval has elapsed, dark red while it is still incomplete.
		if (tick_seconds < 0)	
			{
			title_bar.setBackgroundColor(title_bar_bg);
			tv_title.setText(app_name);
			}
		else if (active_rec_item != -1)
			{
			title_bar.setBackgroundColor(title_bar_bg);
			}
		else if (tick_seconds >= rec_interval) 
			{
			title_bar.setBackgroundColor(DARKGREEN);
			}
		else	
			{
			title_bar.setBackgroundColor(DARKRED);
			}
				
		if (recording)
			{
			// "Sliding" appears only when tick_seconds is strictly past the interval, so at
			// exactly the interval it still says "Recording"; file playback with a non-negative
			// delay says "Reading", while replay (delay -1) keeps the other labels.
			String rec_mode = tick_seconds>rec_interval ? "Sliding" : "Recording";				
			if (!hr_sensor_enabled && playback_delay >= 0) rec_mode = "Reading";
			// Under one hour both elapsed and total time are shown, e.g. tick_seconds 95 with
			// interval 300 gives "Recording    1:35 / 5:00"; at 3600 or more, as set for external
			// files during playback, only the elapsed time appears.
			if (rec_interval < 3600)
				{
				tv_title.setText(format("%s    %d:%02d / %d:%02d", 
                            rec_mode, tick_seconds/60, tick_seconds%60,
                            rec_interval/60, rec_interval%60));
				}
			else
				{
				tv_title.setText(format("%s    %d:%02d", 
                            rec_mode, tick_seconds/60, tick_seconds%60));
				}

			}

        // full opacity once the recording interval is complete
        
		if (tick_seconds >= rec_interval)
			{
			// Raises the panels back to full opacity, undoing the dimming start_recording applies
			// while the interval is still filling.
			setTextColor(hrt_layout, hrt_text_clr, 1f);
            setTextColor(hrv_layout, hrv_text_clr, 1f);
			setTextColor(si_layout, si_text_clr, 1f);
			}
        
		// title line
			
		if (hrv_si >= 1.0f && hrv_si < 10.0f)
			tv_si.setText(format("%.1f", hrv_si));
	    else
			tv_si.setText(format("%.0f", hrv_si));

		// The score is rounded to a whole number, e.g. 63.6 shows "64"; the stress index above
		// keeps one decimal only in the range from 1 up to but not including 10, so 4.27 shows
		// "4.3" while 12.6 shows "13".
		tv_score.setText(format("%.0f", hrv_score));
	            
		// HRV panel
            
		tv_sdnn.setText(format("%4.1f", hrv_sdnn));
	    // Panel values use width 4 with one decimal, e.g. 8.25 shows as " 8.3" with a leading
	    // space, and the SD ratio below uses two decimals.
	    tv_pnn50.setText(format("%4.1f", hrv_pnn50));
		tv_rmssd.setText(format("%4.1f", hrv_rmssd));	
		tv_lnrmssd.setText(format("%4.1f", hrv_lnrmssd));	
		tv_sd1.setText(format("%4.1f", hrv_sd1));
		tv_sd2.setText(format("%4.1f", hrv_sd2));
		tv_sd_ratio.setText(format("%4.2f", hrv_sd_ratio));
		
		// heart rate
				
		tv_hrate.setText(format("%d", cur_hrate));
        // Html.fromHtml bolds only the number, so the label text keeps the normal weight, e.g.
        // "Min  <b>58</b>".
        tv_hrate_min.setText(Html.fromHtml(format("Min  <b>%d</b>", min_hrate)));
		tv_hrate_max.setText(Html.fromHtml(format("Max  <b>%d</b>", max_hrate)));
		tv_hrate_avg.setText(Html.fromHtml(format("Avg  <b>%.1f</b>", avg_hrate)));
			
		// RR - Values
		
		tv_rr_min.setText(Html.fromHtml(format("Min  <b>%.0f</b>", hrv_min_rr)));
		// RR values are in whole milliseconds, so "%.0f" rounds away any fraction of the averaged
		// values.
		tv_rr_max.setText(Html.fromHtml(format("Max  <b>%.0f</b>", hrv_max_rr)));
		tv_rr_avg.setText(Html.fromHtml(format("Avg  <b>%.0f</b>", hrv_avg_rr)));
		}


// ********************************************************
// enable/disable button

    void enable_button(Button button, String label)
    	{
		// The label picks the colour by exact string match: "START" and "FINISH" are green
		// (lighter in the dark layout), "STOP" is red, and anything else, including padded labels
		// like "  <<  ", uses the strong text colour.
		button.setEnabled(true);
		button.setTypeface(null, Typeface.BOLD);
		if (label.equals("START") || label.equals("FINISH"))
		    {
			if (dark_layout)
			    button.setTextColor(GREEN);
			else
			    button.setTextColor(DARKGREEN);
			}    
		else if (label.equals("STOP"))
		    button.setTextColor(RED);
		else	
			button.setTextColor(text_clr_strong);
		button.setText(label);
		}

	void disable_button(Button button, String label)
		{
		// A disabled button keeps its label but is drawn in the weak colour with normal weight,
		// the counterpart of the bold styling in enable_button.
		button.setEnabled(false);
		button.setTypeface(null, Typeface.NORMAL);
		button.setTextColor(text_clr_weak);
		button.setText(label);
		}
	
// ****************************************************************
// finish recording, close files and save the recording

	void finish_recording()
		{
		// Without an active recording only a log line is written, so a repeated call does not
		// close the writers again or save a second entry.
		if (!recording)
			{
			log("No active recording.");
			return;
			}
		
		recording = false;
		
		try {
			artefact_writer.close();
			} catch (IOException e) {}
				
		// Date and time are taken when the recording ends; save_recording copies these strings
		// into the new history entry, so they must be set before it runs.
		Date now = Calendar.getInstance().getTime();
		rec_date_string = new SimpleDateFormat("yyy-MM-dd").format(now);
		rec_time_string = new SimpleDateFormat("HH:mm:ss").format(now);
		
		if (active_rec_item == -1)
			{
			// Live mode shows elapsed against planned time; when a saved entry is on view the
			// title shows its one-based position instead, e.g. index 0 of 5 entries gives "1 / 5".
			tv_title.setText("Finished   " + format("%d:%02d / %d:%02d", 
                            tick_seconds/60, tick_seconds%60,
                            rec_interval/60, rec_interval%60));
			}
		else	
			{
			tv_title.setText(string_recording + format("    %d / %d",
                active_rec_item+1, recording_list.size()));
			}

		tv_rr_right.setTextColor(text_clr_medium);
	
		// Bluetooth name first, ANT+ name as fallback; the result only decides below whether START
		// can be pressed.
		String sensor_name = bt_device_name;
		if (sensor_name.equals(""))
			sensor_name = ant_connect_name;

		if (active_rec_item != -1)
			{
			// In viewing mode the side buttons become back and forward; the right button only gets
			// a new label here, so its enabled state and colour stay as they were.
			enable_button(button_left, "  <<  ");
			button_right.setText("  >>  ");
			button_middle.setVisibility(View.VISIBLE);
			}
		else
			{
			// START can be pressed when any sensor is known or a playback file is set.
			if (sensor_name.equals("") && playback_file == null)
				disable_button(button_left, "START");
			else
				enable_button(button_left, "START");
			enable_button(button_right, "EXIT");
			button_middle.setVisibility(View.GONE);
			}
			
	    // Full opacity here ends the dimming from start_recording even when the interval was not
	    // completed.
	    setTextColor(hrt_layout, hrt_text_clr, 1f);
        setTextColor(hrv_layout, hrv_text_clr, 1f);
		setTextColor(si_layout, si_text_clr, 1f);
	
		// The end signal plays for live recordings and for threaded playback with a positive
		// delay; instant playback (delay 0) and replay while the sensor is disabled stay silent.
		if (play_finish_sound && (hr_sensor_enabled || playback_delay > 0))
			playSound(sound_finish_uri);
	
		try {
			// The RR writer is closed before save_recording so the file is complete before it is
			// renamed into the RR folder.
			rr_writer.close();
			} catch (IOException e) {}
	
		// Only live sensor recordings reach the history; playback runs finish with
		// hr_sensor_enabled still false and are not saved.
		if (hr_sensor_enabled) save_recording();
		}
	
	
// ********************************************************
// reset all values and start a new recording
	
	void start_recording()
		{
		// Resets statistics and reopens files first, then dims the result panels until the
		// interval is complete, swaps the buttons, and only at the end sets the recording flag.
		log("");
		log("start_recording");
			
		reset_recording();
		
	    // The dark layout dims the stress panel less than the light layout, and the HRV panel is
	    // dimmed only in the light layout.
	    if (dark_layout)
			{
			setTextColor(hrt_layout, hrt_text_clr, 0.85f);	
            setTextColor(hrv_layout, hrv_text_clr, 0.85f);
			setTextColor(si_layout, si_text_clr, 0.75f);
			}
		else
			{
			setTextColor(hrt_layout, hrt_text_clr, 0.85f);	
            setTextColor(hrv_layout, hrv_text_clr, 0.75f);
			setTextColor(si_layout, si_text_clr, 0.65f);
			}
		
		disable_button(button_left, "START");
		enable_button(button_right, "STOP");
	
		// Set last on purpose: the threaded path of load_rr_values waits for this flag, so all the
		// reset work above is finished before playback feeds values.
		recording = true;
		}
			
	
// ********************************************************
// resetting all values to zero, open artefact and rr files
	
	void reset_recording()
		{
		// Starts from full opacity so dimming left from an earlier start_recording does not carry
		// over.
		setTextColor(hrt_layout, hrt_text_clr, 1f);
        setTextColor(hrv_layout, hrv_text_clr, 1f);
		setTextColor(si_layout, si_text_clr, 1f);
			
		// title line
			
		if (active_rec_item != -1)
			{
			// For a saved entry the sensor line shows its stored date, time and interval, e.g. an
			// interval of 300 seconds appears as "5:00".
			HrvData data = recording_list.get(active_rec_item);
			CharSequence txt = format("%s   %s       %d:%02d",
                        data.date_string, data.time_string,
                        data.interval/60, data.interval%60);
			if (data.description.equals(""))
				{
				set_sensor_line(txt, text_clr_strong, Typeface.BOLD, false);
				}
			else
				{
				// append description after newline
					
				int n = txt.length();
				// n holds the header length before the newline and description are appended, so
				// the bold span covers the header only; concatenating with a String turns the
				// CharSequence into a String.
				txt = txt + "\n";
				txt = txt + data.description;
				Spannable spanRange = new SpannableString(txt);
				spanRange.setSpan(new StyleSpan(Typeface.BOLD), 0, n, 
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Multi-line mode lets the description show on its own second line; the live-mode
				// branch switches back to a single line.
				tv_sensor.setSingleLine(false);
				set_sensor_line(spanRange, text_clr_strong, Typeface.NORMAL, false);			
				}
			}
		else
			{
			tv_sensor.setSingleLine(true);
			// In live mode the title bar and title text go back to their idle look and the sensor
			// line is rebuilt from the current connection.
			title_bar.setBackgroundColor(title_bar_bg);
			tv_title.setText(app_name);

			update_sensor_line();
	
			String sensor_name = bt_device_name;
			if (sensor_name.equals("")) sensor_name = ant_connect_name;

			if (sensor_name.equals("") && playback_file==null)
				disable_button(button_left, "START");
			else
				enable_button(button_left, "START");
			enable_button(button_right, "EXIT");
			}
			
		// open write-files, clear data
			
		try {
			// The writers of the last reset are closed first. FileWriter truncates, so every reset
			// starts empty artefact and RR files. Open errors are ignored.
			if (artefact_writer != null) artefact_writer.close();
			if (rr_writer != null) rr_writer.close();
			artefact_writer = new FileWriter(artefact_file);
			rr_writer = new FileWriter(current_rr_file);
			} catch (IOException e) {}
			
		// Cleared even if called during a recording; start_recording sets it again after this
		// reset.
		recording = false;
       
        stress_alarm_count = 0;
        
		// -1 marks "not started": update_display then shows the app name with the normal title bar
		// colour.
		tick_seconds = -1;
		// The recording interval is handed to rr_vector before it is emptied, the same order
		// recompute_values uses.
		rr_vector.setRecInterval(rec_interval);
		rr_vector.clear();
		
		cur_hrate = 0;
		min_hrate = 0;
		max_hrate = 0;
		sum_hrate = 0;
		avg_hrate = 0;
		num_hrate = 0;
		
		hrv_total_time = 0;
		hrv_time = 0;
		hrv_score = 0;
		hrv_rr = 0;
		hrv_min_rr = 0;
		hrv_max_rr = 0;
		hrv_avg_rr = 0;
		hrv_rmssd = 0;
		hrv_lnrmssd = 0;
		hrv_sdnn = 0;
		hrv_pnn50 = 0;
		hrv_sd1 = 0;
		hrv_sd2 = 0;
		hrv_sd_ratio = 0;
		hrv_si = 0;
		hrv_artefacts = 0;
	
		// Charts are emptied in both modes, but a saved entry on view returns before the text
		// reset and update_charts, so that path must fill the display itself.
		bar_chart1.clearChart(0);
		line_chart1.clearChart(0);
		point_chart1.clearChart(0);
	
		if (active_rec_item != -1) return;

		// reset values
		
		tv_si.setText("0");
		// Placeholders stay until the first computed values replace them through update_display.
		tv_score.setText("0");
		tv_sdnn.setText("---  ");
		tv_pnn50.setText("---  ");
		tv_rmssd.setText("---  ");
		tv_lnrmssd.setText("---  ");
		tv_sd1.setText("---  ");
		tv_sd2.setText("---  ");
		tv_sd_ratio.setText("---");
			
		tv_hrate.setText("0");
        tv_hrate_min.setText("Min");
		tv_hrate_max.setText("Max");
		tv_hrate_avg.setText("Avg");
		
		tv_rr_min.setText("Min");
		tv_rr_max.setText("Max");
		tv_rr_avg.setText("Avg");
			
		// With an empty rr_vector the charts fall back to a y range of 8 and a default Poincaré
		// range.
		update_charts();
		}


// ********************************************************
// read history file

	void read_recording_list()
	  	{
		log("");
		log("read_recording_list");
		// Cleared first, so a missing or unreadable history file leaves an empty list rather than
		// stale entries.
		recording_list.clear();
		if (!history_file_txt.exists())
			{
			log("history file does not exist");
			log("");
			return;
			}

		try
			{
	        FileReader file_reader = new FileReader(history_file_txt);
			BufferedReader file_stream = new BufferedReader(file_reader);
			
			// The history file holds blocks of lines; every line, blank ones included, goes to
			// scan, and an empty line completes the current entry, so only blocks ended by a blank
			// line are added.
			HrvData data = new HrvData();
			
	        for (;;)
	        	{
	        	String line = file_stream.readLine();
	        	if (line==null) break;
	        	
	        	data.scan(line);
	        	
	        	if (line.equals("")) 
	        		{
	        		recording_list.add(data);
	        		data = new HrvData();
        			}
        		}			

	        file_stream.close();
			}
	         
	          catch (Exception e)
	          	{ log("read exception: " + e.toString()); }
	
	    // Sorted by HrvData's natural order, the same order write_recording_list uses before
	    // writing.
	    Collections.sort(recording_list);
	    			
	    // Each entry's stored figures are replaced with values recomputed from its RR file; this
	    // reuses rr_vector and empties it, and each entry's name goes to artefact_writer after a
	    // blank line, skipped while that writer is null.
	    for (int i=0; i<recording_list.size(); i++)
	    	{
	    	HrvData data = recording_list.get(i);
			writeLine(artefact_writer, "");
			writeLine(artefact_writer, data.name());
	    	recompute_values(data);
	    	}
	    	
		log("number of recordings: " + recording_list.size());
		log("");
		}

	  	
// ********************************************************
// write recording list

	void write_recording_list()
	  	{
		log("write_recording_list");
		// Sorting before writing keeps both files in the same order as the list read back by
		// read_recording_list.
		Collections.sort(recording_list);

        // .txt version

        try {
	    	   // The text history is rewritten completely from the list; an IOException here does
	    	   // not stop the CSV version below.
	    	   FileWriter file = new FileWriter(history_file_txt);
	    	   for (int i=0; i<recording_list.size(); i++)
	    		  recording_list.get(i).write_txt(file);
	    	   file.close();
	    	   }
	      catch (IOException ignore)  {}

	    // .csv version
	      
	    try {
	    	   FileWriter file = new FileWriter(history_file_csv);
	    	   // One header row, then one row per entry, in the sorted order.
	    	   HrvData.write_csv_header(file);
	    	   for (int i=0; i<recording_list.size(); i++)
	    		  recording_list.get(i).write_csv(file);
	    	   file.close();
	    	   }
	      catch (IOException ignore)  {}
	    }
	 		
	    
// ********************************************************
// add the current recording to the recording list and keep its rr file

    void save_recording()
	  	{
		log("save_recording");
		// Collects the current totals into a new entry; it depends on finish_recording having set
		// rec_date_string and rec_time_string, and the stress index is stored from hrv_si.
		HrvData data = new HrvData();
	
		data.date_string = rec_date_string;
		data.time_string = rec_time_string;
		data.interval = rec_interval;

		data.avg_hrate = avg_hrate;
		data.min_hrate = min_hrate;
		data.max_hrate = max_hrate;

		data.hrv_score = hrv_score;
	
		data.hrv_sdnn = hrv_sdnn;
		data.hrv_rmssd = hrv_rmssd;
		data.hrv_lnrmssd = hrv_lnrmssd;
		data.hrv_pnn50 = hrv_pnn50;
		data.hrv_sd1 = hrv_sd1;
		data.hrv_sd2 = hrv_sd2;
		data.hrv_sd_ratio = hrv_sd_ratio;
	
		data.hrv_avg_rr = hrv_avg_rr;
		data.hrv_min_rr = hrv_min_rr;
		data.hrv_max_rr = hrv_max_rr;

		data.hrv_stress = hrv_si;
	
		data.hrv_artefacts = hrv_artefacts;
		// The number of RR values comes straight from rr_vector's current size.
		data.hrv_rr_num = rr_vector.size();
		
		showToastLong(rec_date_string + "-" + rec_time_string);

		// The new entry is added and the whole history is rewritten, sorted, in both formats.
		recording_list.add(data);
		write_recording_list();
	
		// The target name comes from the entry itself, the same call recompute_values uses to find
		// the file again; if renameTo returns false the entry stays in the history, but
		// recompute_values will log "RR-FILE NOT EXISTING" for it and leave its values as saved.
		File rr_to_file = data.rr_file(rr_folder);
		log("save rr_data to " + rr_to_file.getName());
		if (!current_rr_file.renameTo(rr_to_file))
			{
			log("renameTo failed");
			showToast("Saving " + rr_to_file.getName() + " failed.");
			}
		}
	
	
// ********************************************************
// display given text file

	void show_text_file(File file, int update_msec)
		{
        // The viewer receives the file path, a menu icon, no buttons and the refresh period in
        // milliseconds as given by the caller.
        Bundle bundle = new Bundle();
        bundle.putString("file_name", file.getPath());
		bundle.putInt("menu_image", R.drawable.action_menu_white48);
		bundle.putBoolean("buttons", false);
		bundle.putInt("update_msec", update_msec);
        Intent intent = new Intent(HRV_Basic.this, FileViewerActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
		}
	
	
// ********************************************************
// open picker dialog to select one of the pre-defined sounds

	void select_sound(String which)
		{
	    Uri existing_uri = null;
	    int ringtone_id = 0;

		// The request code tells the result handler which sound was picked: SELECT_STRESS_SOUND_REQUEST
		// for the alarm, SELECT_FINISH_SOUND_REQUEST for end of recording. Any other name gives code 0 and no preset URI.
		if (which.equals("Stress Alarm"))
			{
			existing_uri = sound_alarm_uri;
			ringtone_id = SELECT_STRESS_SOUND_REQUEST;
			}

		if (which.equals("End of Recording"))
			{
			existing_uri = sound_finish_uri;
			ringtone_id = SELECT_FINISH_SOUND_REQUEST;
			}

	    // Opens the system notification sound picker with the current choice preselected, no
	    // silent option and a default entry; the chosen URI comes back to the activity result
	    // handler under ringtone_id.
	    Intent ti = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
	    ti.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
	    ti.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, which);
	    ti.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existing_uri);
	    ti.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
	    ti.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
	    startActivityForResult(ti, ringtone_id);
	    }


// ********************************************************
// restore all default values
	
	void reset_preferences()
		{
		// Layout mode 2 makes layout_config follow the system night mode; rr_vector is
		// null-checked because this can run before it is created, and a stress limit of 0 is the
		// default.
		layout_mode = 2;
	
		rec_interval = rec_interval_def;
		
		artefact_filter = artefact_filter_def;
		if (rr_vector!=null) rr_vector.setArtefactFilter(artefact_filter);

		rr_bin_width = rr_bin_width_def;						
		if (rr_vector!=null) rr_vector.setBinWidth(rr_bin_width);

		stress_index_limit = 0; 
		
		year_of_birth = year_of_birth_def;
		
	    sliding_interval = false;
	    auto_start = false;
	    play_finish_sound = true;
	    
	    sound_finish_uri = Settings.System.DEFAULT_NOTIFICATION_URI;
	    sound_alarm_uri = Settings.System.DEFAULT_NOTIFICATION_URI;
		
		bt_hrate_filter = true;
		bt_auto_connect = true;
		
		// Forcing the address write stores the current Bluetooth address and name even when no
		// device is connected; they are not reset above.
		write_preferences(true);

		// Reapplies colours and button states for the restored layout mode.
		layout_config();
		}
	
				
// ********************************************************
// write preferences
	
	void write_preferences(boolean force_addr)
		{
		// Writes every preference under PREFS_NAME together with build_time and version_code;
		// load_preferences compares the stored version_code with the current one to detect an
		// update.
		log("write_preferences");
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putLong("build_time", build_time);
		editor.putInt("version_code", version_code);
	
		editor.putInt("rec_interval", rec_interval);	
		editor.putInt("stress_index_limit", stress_index_limit);	
		editor.putInt("year_of_birth", year_of_birth);	
		editor.putInt("layout_mode", layout_mode);
		editor.putFloat("artefact_filter", artefact_filter);
	
		editor.putBoolean("sliding_interval", sliding_interval);
		editor.putBoolean("auto_start", auto_start);
		editor.putBoolean("play_finish_sound", play_finish_sound);
		// URIs are stored as strings and turned back with Uri.parse in load_preferences.
		editor.putString("sound_finish_uri", sound_finish_uri.toString());
		editor.putString("sound_alarm_uri", sound_alarm_uri.toString());
		
		// Without a live connection or force_addr, the stored Bluetooth address and name are not
		// rewritten, so the last connected device is kept.
		if (bt_connect_state == BluetoothProfile.STATE_CONNECTED || force_addr)
			{
			editor.putString("bt_connect_address", bt_connect_address);
			editor.putString("bt_connect_name", bt_connect_name);
			}
		editor.putBoolean("bt_hrate_filter", bt_hrate_filter);
		editor.putBoolean("bt_auto_connect", bt_auto_connect);
		
		editor.putString("ant_connect_name", ant_connect_name);
	
		// commit writes synchronously, so the values are on disk when this method returns.
		editor.commit();
		}
	
	
	void write_preferences()
		{
		// The plain form writes the Bluetooth address only while a device is connected.
		write_preferences(false);
		}


// ********************************************************
// load preferences and update layout

	void load_preferences()
		{
		log("");
		log("load_preferences");
		log("");
	
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
	
		// Defaults mirror reset_preferences, so a first start behaves like a reset.
		layout_mode = prefs.getInt("layout_mode", 2);
		log("layout_mode = " + layout_mode);
	
		rec_interval = prefs.getInt("rec_interval", rec_interval_def);
		log("rec_interval = " + rec_interval);
	
		artefact_filter = prefs.getFloat("artefact_filter", artefact_filter_def);
		log("artefact_filter = " + artefact_filter);

		sliding_interval = prefs.getBoolean("sliding_interval", false);
		log("sliding_interval = " + sliding_interval);

		auto_start = prefs.getBoolean("auto_start", false);
		log("auto_start = " + auto_start);

		play_finish_sound = prefs.getBoolean("play_finish_sound", true);
		log("play_finish_sound = " + play_finish_sound);
	
		stress_index_limit = prefs.getInt("stress_index_limit", 0);
		log("stress_index_limit = " + stress_index_limit);
		
		// The sound URIs are replaced only when a stored value exists; otherwise the fields keep
		// whatever they already held.
		String uri_str = prefs.getString("sound_finish_uri", null);
		log("sound_finish_uri = " + uri_str);
		if (uri_str != null) sound_finish_uri = Uri.parse(uri_str);

		uri_str = prefs.getString("sound_alarm_uri", null);
		log("sound_alarm_uri = " + uri_str);
		if (uri_str != null) sound_alarm_uri = Uri.parse(uri_str);
	
		year_of_birth = prefs.getInt("year_of_birth", year_of_birth_def);	
		log("year_of_birth = " + year_of_birth);

		bt_connect_address = prefs.getString("bt_connect_address", "");	
		log("bt_connect_address = " + bt_connect_address);
		
		bt_connect_name = prefs.getString("bt_connect_name", "");	
		log("bt_connect_name = " + bt_connect_name);
		
		bt_hrate_filter = prefs.getBoolean("bt_hrate_filter", true);
		log("bt_hrate_filter = " + bt_hrate_filter);
		
		bt_auto_connect = prefs.getBoolean("bt_auto_connect", true);
		log("bt_auto_connect = " + bt_auto_connect);

		ant_connect_name = prefs.getString("ant_connect_name", "");	
		log("ant_connect_name = " + ant_connect_name);
		log("");
	
		// reset options if app version changes

		int pref_version_code = prefs.getInt("version_code", 0);
		// A missing key reads as 0, so unless version_code is itself 0 a first install counts as
		// an update and opens the about dialog below.
		log("old version_code: " + pref_version_code);
		log("current version_code: " + version_code);	
		log("");
	
		log("old build_time: " + prefs.getLong("build_time", 0));
		log("current build_time: " + build_time);	
		log("");

		// Runs before about_dialog so MyDialog already has the style matching the layout.
		layout_config();

		// if app was updated:
		//	- open aboutDialog
		//	- reset switch options
	
		if (version_code != pref_version_code)
			{
			log("Update: open about dialog");
			about_dialog();

			log("Reset bt-options");
			bt_hrate_filter = true;
			bt_auto_connect = true;
			// Storing the new version_code means the about dialog and the Bluetooth option reset
			// happen only once per version.
			write_preferences();
			}
		}


// ********************************************************
// init chart colors and style

	void init_charts()
		{	
		int i;

		// Sets up 14 columns 25 wide starting at 875, so the high index is 875 + 14*25 = 1225;
		// update_charts moves this window once an average RR value exists.
		chart_max_y = 8;	
	    chart_cols = 14;
	    chart_low_index = 875;
	    chart_high_index = chart_low_index + (chart_cols * 25);
	
		bar_chart1.clear();
		bar_chart1.setTitle(string_histogram);
		bar_chart1.setTitleColor(hrt_text_clr);
		bar_chart1.setGridColor(text_clr_weak);
		bar_chart1.setLabelColor(text_clr_medium);
		bar_chart1.addChart("Data", chart_bar_clr, 0, 5);
		bar_chart1.setYBounds(0, chart_max_y);
		bar_chart1.setMarginLeft(0.01f);
		bar_chart1.setMarginRight(0.01f);
		bar_chart1.setMarginBotPix(DipToPixels(25));
		bar_chart1.setLabelFontFactors(1f, 1f);

		// One empty vertical label per y step, chart_max_y + 1 in all; update_charts adds or
		// deletes one label for each change of chart_max_y to keep that count.
		for (i=0; i<=chart_max_y; i++)
			{
			bar_chart1.addVerticalLabel("");
			}

		// Only even columns get a label, at the column's upper edge: column 0 shows 900, column 2
		// shows 950, up to column 12 showing 1200.
		for (i=0; i<chart_cols; i++)
			{
			if (i%2 == 0)
				bar_chart1.addHorizontalLabel(
                        format("%8d", chart_low_index+(i+1)*25));
			else	
				bar_chart1.addHorizontalLabel("");
			}
	
		// The Poincaré plot uses fixed bounds, which update_charts sets on every call, and starts
		// hidden.
		point_chart1.clear();
		point_chart1.setTitle("Poincaré Plot");
		point_chart1.setTitleColor(hrt_text_clr);
		point_chart1.setLabelColor(text_clr_medium);
		point_chart1.addChart("Data", chart_point_clr, 0, 5);
		point_chart1.setDynamicXBounds(false);
		point_chart1.setDynamicYBounds(false);
		point_chart1.setMarginLeft(0.01f);
		point_chart1.setMarginRight(0.01f);
		point_chart1.setMarginBotPix(DipToPixels(25));
		point_chart1.setLabelFontFactors(1f, 1f);
		point_chart1.setVisibility(View.GONE);
   
		line_chart1.clear();
		// Colour 0 makes the grid and labels fully transparent; the line chart gets the same label
		// counts and y bounds as the histogram so the two scales match.
		line_chart1.setGridColor(0);
		line_chart1.setLabelColor(0);
		line_chart1.addChart("Curve", chart_line_clr, 0, 3);
		line_chart1.setFillColor(0, chart_line_fill_clr);
		line_chart1.setYBounds(0, chart_max_y);
		line_chart1.setMarginLeft(0.01f);
		line_chart1.setMarginRight(0.01f);
		line_chart1.setMarginBotPix(DipToPixels(25));

		for (i=0; i<=chart_max_y; i++) line_chart1.addVerticalLabel("");
		for (i=0; i<chart_cols; i++) line_chart1.addHorizontalLabel("");
		}

	
// ********************************************************
// recompute and display charts

	void update_charts()
		{		
		int i;
		
		// The tallest histogram bin sets the y scale; with no RR values the target is forced to 8.
		int max_ix = rr_vector.findTableMaxValue();
		double max_value = rr_vector.getTable(max_ix);
		
		if (rr_vector.size()==0) max_value = 8;
		
		// adjust y_max
		
		while (max_value > (chart_max_y-1))
			{
			bar_chart1.addVerticalLabel("");
			line_chart1.addVerticalLabel("");
			++chart_max_y;
			}
		
		while (chart_max_y > 4 && max_value < (chart_max_y-2))
			{
			bar_chart1.delVerticalLabel(0);
			line_chart1.delVerticalLabel(0);
			--chart_max_y;
			}
	
		// update histogram
				
		bar_chart1.clearChart(0);
		bar_chart1.setYBounds(0, chart_max_y);
		
	    // Centres the 350-wide window on the average, truncated to a multiple of 25, e.g. avg 1010
	    // gives (1010-175)/25 = 33.4, so 33*25 = 825 to 1175; with no average the previous window
	    // stays.
	    if (hrv_avg_rr != 0)
	    	{
	    	chart_low_index = (int)((hrv_avg_rr-(chart_cols*25/2.0f)) 
                            / 25.0f) * 25;
		    chart_high_index = chart_low_index + (chart_cols * 25);
	    	}
	
		for (i=0; i<chart_cols; i++)
			{
			if (i%2 == 0)
				bar_chart1.setHorizontalLabel(i, 
                            format("%8d", chart_low_index+(i+1)*25));
			}
	
		// Converts the window to histogram bins; with a bin width of 10 and avg 1000, bins 82
		// through 117 are drawn, both ends included, and SDNN 40 gives a curve width hcut of
		// 1.5*40/10 = 6 bins.
		int avg_ix = (int)(hrv_avg_rr / rr_bin_width);
		int first_ix = chart_low_index / rr_bin_width;
		int last_ix = chart_high_index / rr_bin_width;
		double hcut = 1.5 * hrv_sdnn / rr_bin_width;
		
		for (i=first_ix; i<=last_ix; i++)
			{
			bar_chart1.addChartPoint(0, i, rr_vector.getTable(i));
			}

		// update Gaussian curve

		line_chart1.clearChart(0);
		line_chart1.setYBounds(0, chart_max_y);
		
		// The curve peak is the tallest bin raised by its distance from the average bin, e.g.
		// height 6 at 5 bins away gives 6*(5/50+1) = 6.6, capped just under the chart top.
		double gauss, max_gauss = max_value
                            * (Math.abs(max_ix-avg_ix)/50.0f+1);
		
		if (max_gauss > (chart_max_y-0.1)) max_gauss = chart_max_y-0.1;
	
		// The curve is sampled every eighth of a bin and scaled by 1.025 so it sits slightly above
		// the peak height.
		for (float n=first_ix; n<=last_ix; n+=0.125f)
			{
			double d = n - avg_ix;	
			gauss = Math.exp(-d*d / (2.0*hcut*hcut)) * max_gauss * 1.025;
			line_chart1.addChartPoint(0, n, gauss);
			}
			
		// Poincaré Plot

		point_chart1.clearChart(0);
		
		float poinc_max_rr = hrv_max_rr;
		float poinc_min_rr = hrv_min_rr;
		
        // Makes the range symmetric around the average by extending the shorter side, e.g. min
        // 800, max 1100, avg 1000 lies above the midpoint 950, so max becomes 1000-800+1000 =
        // 1200.
        if (hrv_avg_rr > (poinc_min_rr + poinc_max_rr)/2f)
			poinc_max_rr = hrv_avg_rr - poinc_min_rr + hrv_avg_rr;
        else
			poinc_min_rr = hrv_avg_rr - (poinc_max_rr-hrv_avg_rr);
		
		// no data yet: use a default range

		if (poinc_min_rr==0) poinc_min_rr = 900;
		if (poinc_max_rr==0) poinc_max_rr = 1200;
		
		// choose grid distance 10/25/50/100

		int p_dist = 100;
		if ((poinc_max_rr-poinc_min_rr) < 1000) p_dist = 50;
		if ((poinc_max_rr-poinc_min_rr) < 500) p_dist = 25;
		if ((poinc_max_rr-poinc_min_rr) < 200) p_dist = 10;
		
		// Pads by grid steps and rounds to them, e.g. 800 to 1200 with step 25 gives
		// (int)(32-1)*25 = 775 and (int)(48+1.5)*25 = 1225.
		int p_min = (int)(poinc_min_rr/p_dist - 1.0)*p_dist;
		int p_max = (int)(poinc_max_rr/p_dist + 1.5)*p_dist;
		point_chart1.setXBounds(p_min, p_max);
		point_chart1.setYBounds(p_min, p_max);
		point_chart1.clearHorizontalLabels();
		point_chart1.clearVerticalLabels();
		
		// add vertical labels
		
		int elongation = (int)((p_max-p_min+0.5) / (p_dist*1.3));
		
		for (i=0; i<elongation; i++)
			point_chart1.addVerticalLabel("");

		// add horizontal labels (every second grid line, starting with the second)
		
		int n = 1;		        
		// One label per grid line; n starts at 1, so the second line gets the first number and the
		// last line never gets one, e.g. 775 blank, 800 labelled, 825 blank.
		for (i=p_min; i<=p_max; i+=p_dist, n++)
			{
			if ((n%2 == 0) && i != p_max) 
				{
				point_chart1.addHorizontalLabel(format("%d", i));
				}
			else	 
				point_chart1.addHorizontalLabel("");
			}
		
		// Plots each RR value against its successor, so n values give n-1 points and fewer than
		// two give none.
		for (i=0; i<rr_vector.size()-1; i++)
			{
			float x = rr_vector.rr_value(i);
			float y = rr_vector.rr_value(i+1);
			point_chart1.addChartPoint(0, x, y);
			}
			
		point_chart1.r1 = hrv_sd2;
		point_chart1.r2 = hrv_sd1;
		
		// Redraws and label text go through handler, while the chart data above is built on the
		// calling thread.
		handler.post(new Runnable() {
			public void run()
				{
				bar_chart1.invalidate();
				line_chart1.invalidate();
				point_chart1.invalidate();
				
				tv_rr_left.setText(string_rr_values + ": " + rr_vector.size());
		        tv_rr_right.setText(string_artefacts + ": " + hrv_artefacts);
		        }
			});
		}
	

// *****************************************************
// RECORDING AND PLAYBACK SECTION
// *****************************************************


// ********************************************************
// write RR values from file to RRVector and compute data

	void recompute_values(HrvData irec)
		{
		// A saved entry without an RR file is left unchanged and only logged.
		File rr_file = irec.rr_file(rr_folder);
		
		log(rr_file.getName());
		if (!rr_file.exists())
			{
			log("RR-FILE NOT EXISTING");
			return;
			}
	
		rr_vector.setRecInterval(irec.interval);
		rr_vector.clear();
		
		// One integer per line; a line that does not parse stops reading, and the figures below
		// come from the values read until then.
		try (BufferedReader rr_stream = 
			        new BufferedReader(new FileReader(rr_file))) {
			for (;;)
				{
				String line = rr_stream.readLine();
				if (line==null) break;
				int new_rr = Integer.parseInt(line.trim());
				rr_vector.add(new_rr);
				}
			}
		
		 catch (Exception e)
			{ log("playback exception: " + e.toString());}

		// The entry's stored figures are overwritten with the fresh results, and rr_vector is
		// emptied afterwards.
		irec.hrv_score = rr_vector.getScore();

		irec.hrv_min_rr = rr_vector.getMin();
		irec.hrv_max_rr = rr_vector.getMax();
		irec.hrv_avg_rr = rr_vector.getAvg();

		irec.hrv_sdnn = rr_vector.getSDNN();
		irec.hrv_pnn50 = rr_vector.getPNN50();
		irec.hrv_rmssd = rr_vector.getRMSSD();
		irec.hrv_lnrmssd = rr_vector.getLNRMSSD();
		irec.hrv_sd1 = rr_vector.getSD1();
		irec.hrv_sd2 = rr_vector.getSD2();
		irec.hrv_sd_ratio = rr_vector.getSDRatio();

		irec.hrv_stress = rr_vector.getStressIndex();
		irec.hrv_artefacts = rr_vector.getArtefacts();
	
		rr_vector.clear();
		}
	

// ********************************************************
// simulate recording from given file (thread function)

	void load_rr_values(final MyThread thread, final File rr_file, HrvData info_rec)
		{	
		// Plays an RR file through the same event handlers as a live sensor; the sensor is
		// disabled, cdt is cancelled, and rec_interval is temporarily replaced and restored in the
		// last posted Runnable.
		int new_rr;
	    int i;
	    String line;
	    int past_rr[] = new int[3];
	    
		String playback_title = rr_file.getName().replace(".txt", "");
		log("load_rr_values");
		log(playback_title + " delay = " + playback_delay);
		
		hr_sensor_enabled = false;
		
		cdt.cancel();		// stop timer during playback
		
		int save_rec_interval = rec_interval;
		
		// A saved entry keeps its own interval; an external file uses 3600, which makes
		// update_display show elapsed time only.
		if (info_rec != null)
			rec_interval = info_rec.interval;
		else
			rec_interval = 3600;
		
		handler.post(new Runnable() {
			public void run()
				{
				update_charts();
				}
			});
				
		// Without a thread the run is synchronous: reset and set recording directly with no
		// dimming or button change; with a thread start_recording is posted and this thread polls
		// every 100 ms until it has set the flag.
		if (thread == null)
			{
			reset_recording();
			recording = true;
			}
		else		
			{
			handler.post(new Runnable() {
				public void run()
					{
					start_recording();
					}
				});

			while (!recording)
				thread.sleep(100);
			}
	
		if (rr_file.exists()) try (BufferedReader rr_stream = 
                                        new BufferedReader(new FileReader(rr_file)))
			{
			i = 0;
			for (;;)
				{
				line = rr_stream.readLine();
				if (line==null) break;
				new_rr = Integer.parseInt(line.trim());

				// Heart rate is computed only from values handleRREvent accepts, as 180000 over
				// the sum of the last three, which is 60000 over their mean, e.g. 800, 810 and 790
				// sum to 2400, giving 75 bpm.
				if (handleRREvent(new_rr))
					{
					past_rr[i%3] = new_rr;
					
					if (++i >= 3)
						{
						float sum = 0;
						for (int j=0; j<3; j++) sum += past_rr[j];
						int hr = (int)(180000/sum + 0.5f);
						handleHREvent(hr);
						}					
					}
						
				// Elapsed time comes from the accumulated RR milliseconds, rounded, e.g. 95400 ms
				// gives 95 seconds.
				tick_seconds = (int)(hrv_total_time / 1000.0f + 0.5);
				
				// Only the threaded path refreshes the display and waits playback_delay between
				// values; the synchronous path runs at full speed with no display update.
				if (thread!=null)
					{
					handler.post(new Runnable() {
						public void run()
							{
							update_display();
							}
						});

					thread.sleep(playback_delay);
					}		 
				}
			}

		  catch (Exception e)
			{ log("playback exception: " + e.toString());}

		// A saved entry restores its stored heart-rate figures, rounded for the int fields, e.g.
		// 71.6 becomes 72; an external file instead gets an interval equal to the elapsed time, so
		// the title ends as "m:ss / m:ss" with matching values.
		if (info_rec != null)
			{
			tick_seconds = info_rec.interval;
		
			cur_hrate = (int)(info_rec.avg_hrate + 0.5f);
			min_hrate = (int)(info_rec.min_hrate + 0.5f);
			max_hrate = (int)(info_rec.max_hrate + 0.5f);
			avg_hrate = info_rec.avg_hrate;
			}
		else
			{
			rec_interval = tick_seconds;
			}
		
		// finish_recording runs while hr_sensor_enabled is still false, so playback is never
		// saved; only afterwards is the sensor re-enabled and the saved interval put back.
		handler.post(new Runnable() {
			public void run()
				{
				update_display();
				finish_recording();
				hr_sensor_enabled = true;
				rec_interval = save_rec_interval;
				}
			});
	
		// The timer is restarted on the calling thread, while the posted finishing work may still
		// be waiting.
		cdt.start();	// restart timer
		}


// ********************************************************
// simulate recording from given file (directly or in a new thread)

	void load_rr_values(final File rr_file, final HrvData info_rec)
		{
		// A zero delay runs the playback on the caller's thread; any other delay runs it on a new
		// MyThread.
		if (playback_delay==0)
			{
			load_rr_values(null, rr_file, info_rec);
			}
		else
			{
			new MyThread()
				{ public void run()
					{
					load_rr_values(this, rr_file, info_rec);
					}}.start();
			}
		}


// ********************************************************
// replay existing RR values from given external .txt file

	void playback_rr_values(final File external_rr_file) 
		{
		// External files have no history entry, so null selects the 3600-second interval and the
		// elapsed-time ending.
		load_rr_values(external_rr_file, null);
		}


// ********************************************************
// replay internal RR values from recording list item
	
	void playback_rr_values(final HrvData irec) 
		{
		// Uses the RR file that save_recording placed in rr_folder for this entry.
		load_rr_values(irec.rr_file(rr_folder), irec);
		}
	

// ********************************************************
// exit playback item

    void finish_playback()
    	{
    	// Does nothing unless a saved entry is on view; the index is cleared before
    	// reset_recording so the reset takes the live-mode branch and restores texts and buttons.
    	if (active_rec_item == -1) return;
    	active_rec_item = -1;
    	reset_recording(); 
    	update_display();
		button_middle.setVisibility(View.GONE);
		}


// ********************************************************
// (re-)set layout colors

	void layout_config()
		{
		int mode;
		
		// Mode 2 follows the system night-mode flag, mode 1 forces dark, and any other value gives
		// the light layout.
		if (layout_mode == 2)
			{
			// get mode from system configuration
			mode = getResources().getConfiguration().uiMode;
			dark_layout = (mode & Configuration.UI_MODE_NIGHT_MASK)
                                                == Configuration.UI_MODE_NIGHT_YES;
			}
		else
			{			
			// get mode from preferences
			dark_layout = (layout_mode == 1);
			}
		
		if (dark_layout)
			{
			root_layout.setBackgroundColor(0xff000000);
			// Dialog and popup styles are set here as well, so dialogs opened later match the
			// layout.
			MyDialog.setStyle(MyDialog.STYLE_HOLO_DARK);
			MyPopupMenu.setStyle(MyDialog.STYLE_HOLO_DARK);
			text_clr_strong = 0xffaaaaaa;
			text_clr_medium = 0xff909090;
			text_clr_weak = 0xff777777;
			title_bar_bg = DARKBLUE;
			hrt_text_clr = LIGHTBLUE;
			hrv_text_clr = GREEN;
			si_text_clr = RED;
			chart_bar_clr = LIGHTBLUE;
			chart_point_clr = LIGHTBLUE;
			chart_line_fill_clr = 0x1cffffff;
			tv_title.setTextColor(0xffcccccc);
			content_layout.setBackgroundColor(0xff111111);
			sensor_layout.setBackgroundColor(0xff222222);
			}
		else
			{
			root_layout.setBackgroundColor(DARKBLUE);
			MyDialog.setStyle(MyDialog.STYLE_HOLO_LIGHT);
			MyPopupMenu.setStyle(MyDialog.STYLE_HOLO_LIGHT);
			text_clr_strong = 0xff333333;
			text_clr_medium = 0xff555555;
			text_clr_weak = 0xff777777;
			title_bar_bg = BLUE;
			hrt_text_clr = BLUE;
			hrv_text_clr = GREEN;
			si_text_clr = RED;
			chart_bar_clr = 0xff7777ff;
			chart_line_fill_clr = 0x0c000000;
			chart_point_clr = 0xff7777ff;
			tv_title.setTextColor(0xffffffff);
			content_layout.setBackgroundColor(0xfff7f7f7);
			sensor_layout.setBackgroundColor(0xffdddddd);
			}
		
		// Chart colours are reapplied and the charts invalidated so a layout switch shows at once.
		bar_chart1.setLineColor(0, chart_bar_clr);
		line_chart1.setFillColor(0, chart_line_fill_clr);
		point_chart1.setLineColor(0, chart_point_clr);
		bar_chart1.setTitleColor(hrt_text_clr);
		point_chart1.setTitleColor(hrt_text_clr);
		bar_chart1.invalidate();
		line_chart1.invalidate();
		point_chart1.invalidate();
	
		title_bar.setBackgroundColor(title_bar_bg);
		setTextColor(hrt_layout, hrt_text_clr, 1f);
        setTextColor(hrv_layout, hrv_text_clr, 1f);
		setTextColor(si_layout, si_text_clr, 1f);

		tv_rr_left.setTextColor(text_clr_medium);
		tv_rr_right.setTextColor(text_clr_medium);
		tv_rr_min.setTextColor(text_clr_strong);		
		tv_rr_max.setTextColor(text_clr_strong);		
		tv_rr_avg.setTextColor(text_clr_strong);
		 
		tv_sensor.setTextColor(text_clr_strong);
	   	   	  
		tv_battery.setTextColor(text_clr_strong); 	 
	    
		button_left.setTextColor(text_clr_strong);
		button_middle.setTextColor(text_clr_strong);
		button_right.setTextColor(text_clr_strong);
		
		// The menu is set up after the new styles are in place; a saved entry on view returns
		// before the button logic, keeping its navigation buttons.
		init_options_menu(but_menu);
		if (active_rec_item != -1)
			return;

		// enable or disable start-button
		
		if (bt_device_name.equals("") && ant_connect_name.equals(""))	
			{
			// With neither a Bluetooth nor an ANT+ name the sensor text is dimmed and START
			// disabled; with a name, START is enabled unless a recording is running.
			tv_sensor.setTextColor(text_clr_medium);
			disable_button(button_left, "START");
			}
		else
			{
			tv_sensor.setTextColor(text_clr_strong);
			if (recording)
				disable_button(button_left, "START");
			else
				enable_button(button_left, "START");
			}
		}
	
	
// *****************************************************
// FILE SECTION
// *****************************************************

// ********************************************************
// copy a file, return error message or null on success

	public String copyFile(File src_file, File dst_file)
		{
		// Copies in 1 KB chunks, overwriting any existing destination, and returns null on success
		// or the exception text on failure.
		String err;
		try {
			FileInputStream in = new FileInputStream(src_file);
			FileOutputStream out = new FileOutputStream(dst_file);
			byte[] buf = new byte[1024];
			for (;;)
				{
				int len = in.read(buf);
				if (len == -1) break;
				out.write(buf, 0, len);
				}
			in.close();
			out.close();
			return null;
			}
		catch (IOException e)
			{ err = e.toString(); }
		return err;
		}


// ********************************************************
// share given text file

	public void shareFile(File file)
		{
		Intent intent = new Intent(Intent.ACTION_SEND);
		// From API 24 a content URI from FileProvider with authority pkgname is shared; older
		// systems get a plain file URI.
		Uri uri = (Build.VERSION.SDK_INT >= 24) ?
		            FileProvider.getUriForFile(this, pkgname, file) : Uri.fromFile(file);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(Intent.createChooser(intent, "Share File"));
		}


// ********************************************************
// copy given text file to the public Downloads folder

	void copyFileToDownloads(File file)
		{
		String file_name = file.getName();

		// Below API 29 the file is written straight into the public Downloads folder, which needs
		// the storage permission; when it is missing the request is started, permission_requested
		// is set, and the method returns without copying.
		if (Build.VERSION.SDK_INT < 29)
			{
			// older systems: write directly into the Downloads directory

			permission_handler.add("android.permission.WRITE_EXTERNAL_STORAGE");
			if (permission_handler.check_permissions() > 0)
				{
				permission_requested = "external_storage";
				permission_handler.request_permissions();
				return;
				}

			File download_dir = Environment.getExternalStoragePublicDirectory(
			                                      Environment.DIRECTORY_DOWNLOADS);
			File download_file = new File(download_dir, file_name);
			try {
				FileOutputStream out_stream = new FileOutputStream(download_file);
				Writer writer = new OutputStreamWriter(out_stream, "UTF-8");
				BufferedReader reader = new BufferedReader(new FileReader(file));
				// Copies line by line and ends each with '\n', so the output is UTF-8 with LF line
				// ends and a final newline.
				for (;;)
					{
					String line = reader.readLine();
					if (line == null) break;
					writer.write(line);
					writer.write('\n');
					}
				writer.close();
				reader.close();
				showToastLong("Downloads/" + file_name);
				}
			catch (Exception e)
				{ showToast(e.toString()); }
			return;
			}

		// newer systems: use the MediaStore

		ContentResolver resolver = context.getContentResolver();
		// From API 29 a MediaStore Downloads entry is created instead, and no storage permission
		// is requested; a null URI or stream ends with a toast.
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, file_name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
		Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

		try {
			OutputStream out_stream = null;
			if (uri != null) out_stream = resolver.openOutputStream(uri);
			if (out_stream == null)
				{
				showToast("Downloads: cannot create file.");
				return;
				}
			Writer writer = new OutputStreamWriter(out_stream, "UTF-8");
			BufferedReader reader = new BufferedReader(new FileReader(file));
			for (;;)
				{
				String line = reader.readLine();
				if (line == null) break;
				writer.write(line);
				writer.write('\n');
				}
			writer.close();
			reader.close();
			showToastLong("Downloads/" + file_name);
			}
		catch (IOException e)
			{ showToast(e.toString()); }
		}


// *****************************************************
// PLAY SOUND SECTION
// *****************************************************

// ********************************************************
// raise music volume to 80%, play given sound and restore the volume afterwards

	void playSound(Uri uri)
		{
		// MediaPlayer.create returns null when the sound cannot be loaded, which ends here with a
		// toast.
		MediaPlayer mp = MediaPlayer.create(context, uri);
		if (mp==null)
			{
			showToast("Cannot play sound.");
			return;
			}
		
	    final AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);	 
		// Plays on the music stream so that stream's volume controls apply.
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		int n = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		final int vol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Volume is set to 80% of the stream maximum (for example 12 of 15) and put back to the
		// previous level when playback completes, and the player is released then.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(0.8*n), 0); 
	       
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
			@Override
			public void onCompletion(MediaPlayer player)
			    {		    
				am.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
				player.release();
				}
			});

		// Playback is asynchronous; the volume restore and release run later in the completion
		// listener.
		mp.start();
		}


// ********************************************************
// copy beep sound to tmp folder and play it

	void beep()
		{
		// The asset is copied into tmp_folder on every call and played through a FileProvider
		// content URI.
		File beep_mp3 = new File(tmp_folder, "beep1000.mp3");	
		assets.copyFile("audio/beep1000.mp3", beep_mp3);
		playSound(FileProvider.getUriForFile(this, pkgname, beep_mp3));	
		}


// ********************************************************
// replay RR values from given file in real time

	void replay_rr_values(final MyThread thread, final File rr_file) 
		{
	    // Replays a file in real time on the given thread: it sleeps each value's own
	    // milliseconds, only one replay can run because playback_file is the busy marker, and
	    // setting playback_file to null stops the loop.
	    String line;
		int i, new_rr;
		int past_rr[] = new int[3];

		if (playback_file != null)
			{
			showToast("ACTIVE REPLAY");
			return;
			}
		showToast("STARTING REPLAY");

	    hr_sensor_enabled = false;
	    playback_file = rr_file;
	    // A delay of -1 makes update_display keep "Recording" or "Sliding" and makes
	    // finish_recording skip the end signal.
	    playback_delay = -1;
        update_sensor_line();

		handler.post(new Runnable() {
			public void run()
				{
				enable_button(button_left, "START");
				}
			});

		try (BufferedReader rr_stream = 
			        new BufferedReader(new FileReader(rr_file))) {
			i = 0;
			for (;;)
				{
				if (playback_file==null) break;
				
				line = rr_stream.readLine();
				if (line==null) break;
				new_rr = Integer.parseInt(line.trim());
			
				// Unlike load_rr_values, every value is counted for heart rate whether
				// handleRREvent accepts it or not.
				handleRREvent(new_rr);
				past_rr[i%3] = new_rr;
				++i;

				// Until three values exist the rate comes from the latest one alone, e.g. 800 ms
				// gives 75 bpm; a value of 0 throws, which ends the replay through the catch
				// below.
				int hr = 60000 / new_rr;
				
				if (i >= 3)
					{
					float avg = 0;
					for (int j=0; j<3; j++)	avg += past_rr[j];
					hr = (int)((3.0f*60000) / avg + 0.5f);
					}
				
				handleHREvent(hr);
				thread.sleep(new_rr);
				}
			}
		
		catch (Exception e)
			{ log("read exception: " + e.toString());}
	
		// reset hr_sensor_enabled, update sensor line
		
		handleHREvent(0);
		playback_file = null;
		hr_sensor_enabled = true;
		update_sensor_line();
		showToast("REPLAY FINISHED");	
		}


} // class HRV_Basic
