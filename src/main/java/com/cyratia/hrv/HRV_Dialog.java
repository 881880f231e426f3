/*
 * Builds the app's toasts and dialogs, and the recordings list, on top of the sensor layer it
 * extends. recording_list_dialog is the hub: a short tap loads a recording, and a long tap opens
 * openItemContextMenu, which leads to the details editor, playback, export or delete. These share
 * active_rec_item, the list index drawn highlighted (-1 for none). The export and delete dialogs
 * set it when they open and set it back to -1 from their buttons and cancel, then call
 * notifyDataSetChanged so the adapter redraws. Many confirm actions run on a MyThread worker and
 * post list and view changes back through handler. Sensor setup goes through bluetooth_dialog,
 * disconnect_dialog and ant_dialog.
 */
package com.cyratia.hrv;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyratia.share.activity.WebViewActivity;
import com.cyratia.share.bluetooth.BluetoothDialog;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyPopupMenu;
import com.cyratia.share.dialog.MyToast;
import com.cyratia.share.system.MyThread;

import java.io.File;
import java.text.SimpleDateFormat;

//****************************************************************************************************************************

public abstract class HRV_Dialog extends HRV_Sensors
{

	/**
	 * Returns at once if the activity is finishing. dark_layout switches to white text on grey,
	 * and show_long picks the long duration. The show call is posted through handler, which is how
	 * worker threads such as the delete and Bluetooth restart code reach it.
	 */
	void showToast (final String text, boolean dark_layout, final boolean show_long)
	{
	  if (isFinishing()) return;
	  final MyToast t = new MyToast (context, text);
	  if (dark_layout)
    {
	    t.setTextColor(0xffffffff);
	    t.setBackgroundColor(0xff555555);
    }
	  handler.post (new Runnable() { public void run()
	  {
	    if (show_long) t.show_long(); else t.show();
	  }});
	}

	/**
	 * Uses the current theme and the short duration.
	 */
	void showToast (String text)
  {
	  showToast (text, dark_layout, false);
  }

	void showToastLong (String text)
  {
    showToast (text, dark_layout, true);
  }

	void showToast1 (String text)
  {
    // Always dark background and white font color
    showToast (text, true, false);
  }


	/**
	 * Shorthand for a message box with only an OK button.
	 */
	void acknowledge (String title, CharSequence text)
	{
	  acknowledge (title, text, false);
	}


	/**
	 * With exit_button an Exit button is added that finishes the activity. text may be a
	 * CharSequence with spans, and the link movement method makes URL spans tappable.
	 */
	void acknowledge (String title, CharSequence text, boolean exit_button)
	{
		final MyDialog diag = new MyDialog(this);
		diag.setTitle (title);

    final TextView view = diag.newTextView();
    view.setText (text);
    view.setTextSize(18);
    view.setPadding(25, 15, 25, 15);
    view.setMovementMethod (LinkMovementMethod.getInstance());
		diag.addView(view);

		diag.setPositiveButton("OK", null);
		if (exit_button)
		{
		  diag.setNegativeButton("Exit", new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface d, int dummy_which)
        {
          finish();
        }
      });
		}

		// Showing is posted, and the finishing check runs when the post runs, so a dialog queued
		// just before the activity closes is dropped.
		handler.post (new Runnable() { public void run()
		{
		  if (! isFinishing()) diag.show();
		}});
	}


	//***********************************************************************************************************************
	//	 Save recording
	//***********************************************************************************************************************

	void save_recording_dialog ()
	{
		// The title and message show the current recording's date and time from rec_date_string
		// and rec_time_string, and OK calls save_recording.
		final MyDialog dialog = new MyDialog (this, string_save_recording);
		dialog.setMessage(rec_date_string + " " + rec_time_string);

		final TextView view = dialog.newTextView();
		view.setTextSize(20);
		view.setText(string_description);

		final EditText edit_descr = dialog.newEditText();
		edit_descr.setTextSize(19);
		edit_descr.setText("");

		dialog.addView (view);
		dialog.addView (edit_descr);
		dialog.setViewPadding(5, 5, 5, 5);

		dialog.setPositiveButton (string_ok, new DialogInterface.OnClickListener()
		{
		  public void onClick (DialogInterface d, int dummy_which)
		  {
		    save_recording ();
		  }
		});
		dialog.setNegativeButton (string_cancel, null);
		dialog.show();
	}


	//***********************************************************************************************************************
	//***********************************************************************************************************************

	void clear_history_dialog (final BaseAdapter adapter)
	{
		// adapter may be null, in which case only the list and the files change.
		final MyDialog dialog = new MyDialog (this, string_clear_history);
		dialog.setMessage(string_really_delete_all_recordings);
		dialog.setPositiveButton (string_ok, new DialogInterface.OnClickListener()
		{
		  public void onClick (DialogInterface d, int dummy_which)
		  {
		    new MyThread()
		    { public void run()
		    {
					// The dialog is dismissed from the worker before the list is cleared and the
					// files are moved.
					dialog.dismiss();
		      // The list is emptied on the UI thread, where the adapter reads it, and the history
		      // file and every RR file are moved into the backup locations, not deleted.
		      handler.post (new Runnable() { public void run()
	        {
		        recording_list.clear();
	          if (adapter != null) adapter.notifyDataSetChanged();
	        }});
		      history_file_txt.renameTo (history_backup);
	        for (File f : rr_folder.listFiles()) f.renameTo (new File (backup_folder, f.getName()));
		    }}.start();
		  }
		});
		dialog.setNegativeButton (string_cancel, null);
		if (isFinishing() == false) dialog.show();
	}


	//***********************************************************************************************************************
	//
	//***********************************************************************************************************************

	void delete_recording_dialog (final int i, final BaseAdapter adapter)
	{
	  // Highlights row i while the question is open. OK (through the posted block), Cancel and the
	  // cancel listener all set active_rec_item back to -1.
	  active_rec_item = i;
	  adapter.notifyDataSetChanged();

		HrvData data  = recording_list.get(i);
		String   title = data.date_string+"  "+data.time_string;
		final File rr_file = data.rr_file(rr_folder);

		final MyDialog dialog = new MyDialog (this, title);
		dialog.setMessage(string_delete_recording);
    if (dark_layout) dialog.setBackgroundColor (0xff000000);

		dialog.setPositiveButton (string_ok, new DialogInterface.OnClickListener()
		{
		  public void onClick (DialogInterface d, int dummy_which)
		  {
		    new MyThread()
		    { public void run()
		    {
		      // replace drops every .txt in the name for the toast text, e.g. rec1.txt gives rec1.
		      String basename = rr_file.getName().replace (".txt", "");
	        showToast ("Deleting "+basename);
	        // The worker waits 500 ms after the toast before it posts the list change.
	        sleep (500);

		      // The list and the views change through handler because this code runs on a worker
		      // thread, and the adapter reads the list on the UI thread. The title uses the same
		      // count format as recording_list_dialog.
		      handler.post (new Runnable() { public void run()
	        {
		        active_rec_item = -1;
		        // Removal is by the index captured when the dialog opened, so the list must not
		        // have changed in between.
		        recording_list.remove (i);
		        adapter.notifyDataSetChanged();
	          // With 4 recordings left the title reads "  4  " followed by string_recordings.
	          // Exactly 1 uses string_recording.
	          String num = format ("%3d  ", recording_list.size());
	          if (recording_list.size() == 1) num = num + string_recording;
	          else num = num + string_recordings;
	          recording_list_diag.getTitleView().setText (num);
		        write_recording_list();
	        }});
          // The RR file is moved into backup_folder under its own name instead of being deleted.
          // This runs on the worker, not in the posted block, so it can happen before the list
          // update.
          if (rr_file != null && rr_file.exists())
          {
	          String name = rr_file.getName();
            rr_file.renameTo (new File (backup_folder, name));
          }

		    }}.start();
		  }
		});
		dialog.setNegativeButton (string_cancel, new DialogInterface.OnClickListener()
		{
		  public void onClick (DialogInterface dialog, int which)
		  {
		    active_rec_item = -1;
		    adapter.notifyDataSetChanged();
		  }
		});
		dialog.setOnCancelListener (new DialogInterface.OnCancelListener()
		{
		  public void onCancel (DialogInterface d)
		  {
		    active_rec_item = -1;
		    adapter.notifyDataSetChanged();
		  }
		});
		if (isFinishing() == false) dialog.show();
	}


  //***********************************************************************************************************************
  //
  //***********************************************************************************************************************

  public void export_recording_dialog (final int i, final BaseAdapter adapter)
  {
    active_rec_item = i;
    adapter.notifyDataSetChanged();

    final HrvData data = recording_list.get(i);
    final File rr_file = data.rr_file(rr_folder);
    // Without an RR file there is nothing to export, so only a toast is shown.
    if (rr_file.exists() == false)
    {
      showToast ("RR data not available.");
      return;
    }

    String title = data.date_string+" "+data.time_string;
    MyDialog dialog = new MyDialog (this, title);
    if (dark_layout) dialog.setBackgroundColor (0xff000000);

    TextView view = dialog.newTextView();
    view.setText ("Export RR Data");
    view.setTextSize(19);

    final RadioGroup grp = new RadioGroup (this);
    RadioButton share = dialog.newRadioButton();
    share.setText ("  Share");
    // The OK handler compares against the fixed ids 1001 and 1002, and Share is checked by
    // default.
    share.setId (1001);

    RadioButton download = dialog.newRadioButton();
    download.setText ("  Download");
    download.setId (1002);

    grp.addView (share);
    grp.addView (download);
    grp.check (1001);

    dialog.addView (view);
    dialog.addView (grp);
    // Layout params exist only after addView, so the top margin is set after the group is added.
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) grp.getLayoutParams();
    params.topMargin = DipToPixels(10);

    dialog.setViewPadding(7);
    dialog.setPositiveButton (string_ok, new DialogInterface.OnClickListener()
    {
      public void onClick (DialogInterface d, int dummy_which)
      {
        int id = grp.getCheckedRadioButtonId();
        // Only one branch can match. In every case the highlight is cleared afterwards.
        if (id == 1001) shareFile (rr_file);
        if (id == 1002) copyFileToDownloads (rr_file);
        active_rec_item = -1;
        adapter.notifyDataSetChanged();
      }
    });
    dialog.setNegativeButton (string_cancel, new DialogInterface.OnClickListener()
    {
      public void onClick (DialogInterface dialog, int which)
      {
        active_rec_item = -1;
        adapter.notifyDataSetChanged();
      }
    });
    dialog.setOnCancelListener (new DialogInterface.OnCancelListener()
    {
      public void onCancel (DialogInterface d)
      {
        active_rec_item = -1;
        adapter.notifyDataSetChanged();
      }
    });
    if (isFinishing() == false) dialog.show();
  }


  //***********************************************************************************************************************
  //***********************************************************************************************************************

  public void export_list_dialog ()
  {
    // Shares the whole history as either the text or the CSV history file. Both choices go through
    // shareFile.
    MyDialog dialog = new MyDialog (this, string_export_recordings);

    TextView view = dialog.newTextView();
    view.setText ("Format");
    view.setTextSize(19);

    final RadioGroup grp = new RadioGroup (this);
    RadioButton text = dialog.newRadioButton();
    text.setText ("  Text File");
    text.setId (1001);

    RadioButton csv = dialog.newRadioButton();
    csv.setText ("  CSV File");
    csv.setId (1002);

    grp.addView (text);
    grp.addView (csv);
    grp.check (1001);

    dialog.addView (view);
    dialog.addView (grp);
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) grp.getLayoutParams();
    params.topMargin = DipToPixels(10);

    dialog.setViewPadding(7);
    dialog.setPositiveButton (string_ok, new DialogInterface.OnClickListener()
    {
      public void onClick (DialogInterface d, int dummy_which)
      {
        int id = grp.getCheckedRadioButtonId();
        if (id == 1001) shareFile (history_file_txt);
        if (id == 1002) shareFile (history_file_csv);
      }
    });
    dialog.setNegativeButton (string_cancel, new DialogInterface.OnClickListener()
    {
      public void onClick (DialogInterface dialog, int which)
      {

      }
    });
    if (isFinishing() == false) dialog.show();
  }



	//***********************************************************************************************************************
  //
  //***********************************************************************************************************************

  void ant_lost_connection_dialog ()
  {
    MyDialog dialog = new MyDialog (this, "ANT+ HR-Sensor");
    dialog.setMessage(string_ant_lost_connection);

    dialog.setPositiveButton("Reconnect", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface d, int dummy_which)
      {
        // The dialog is dismissed on a worker, and antRestart is posted back to the UI thread with
        // the reason "user".
        new MyThread()
        {
          public void run ()
          {
      			dialog.dismiss();
            handler.post (new Runnable () { public void run()
            {
          	  antRestart ("user");
            }});
          }}.start();
       }
      });
    dialog.setNegativeButton (string_cancel, null);
    if (isFinishing() == false) dialog.show();
  }



	//***********************************************************************************************************************
  //
  //***********************************************************************************************************************

  void edit_recording_dialog (int i, final BaseAdapter adapter)
  {
    // Shows every statistic of recording i and lets its description be edited. The keyboard's Done
    // key and OK both trim the text, store it in the recording, redraw and call
    // write_recording_list.
    final HrvData data = recording_list.get(i);
    String title = data.date_string+"  "+data.time_string;
    final MyDialog dialog = new MyDialog (this, title);

    // labels and values are two parallel newline-separated columns. Each row added to one must be
    // added to the other in the same place, blank separator rows included. The RR Values row
    // appears in both only when hrv_rr_num is above 0.
    String labels = "";
    labels = labels + "HRV Score\n";
    labels = labels + "Stress Index\n";
    labels = labels + "\n";
    labels = labels + "SDNN\n";
    labels = labels + "RMSSD\n";
    labels = labels + "LNRMSSD\n";
    labels = labels + "PNN50\n";
    labels = labels + "SD1\n";
    labels = labels + "SD2\n";
    labels = labels + "SD1 / SD2\n";
    labels = labels + "\n";
    labels = labels + "Min-Hrate\n";
    labels = labels + "Avg-Hrate\n";
    labels = labels + "Max-Hrate\n";
    labels = labels + "\n";
    labels = labels + "Min-RR\n";
    labels = labels + "Avg-RR\n";
    labels = labels + "Max-RR\n";
    labels = labels + "\n";
    if (data.hrv_rr_num > 0) labels = labels + "RR Values\n";
    labels = labels + "Artefacts\n";
    labels = labels + "Interval\n";

    String values = "";
    // The six leading spaces widen the first line of the right-aligned value column, which sets
    // the gap between labels and values.
    values = values + format("      %.2f\n", data.hrv_score);
    values = values + format("%.2f\n", data.hrv_stress);
    values = values + "\n";
    values = values + format("%.2f\n", data.hrv_sdnn);
    values = values + format("%.2f\n", data.hrv_rmssd);
    values = values + format("%.2f\n", data.hrv_lnrmssd);
    values = values + format("%.2f\n", data.hrv_pnn50);
    values = values + format("%.2f\n", data.hrv_sd1);
    values = values + format("%.2f\n", data.hrv_sd2);
    // The ratio is computed here, not stored, e.g. SD1 30 and SD2 60 show 0.50.
    values = values + format("%.2f\n", data.hrv_sd1 / data.hrv_sd2);
    values = values + "\n";
    values = values + format("%.2f\n", data.min_hrate);
    values = values + format("%.2f\n", data.avg_hrate);
    values = values + format("%.2f\n", data.max_hrate);
    values = values + "\n";
    // RR values use %.0f, so 812.6 shows as 813.
    values = values + format("%.0f\n", data.hrv_min_rr);
    values = values + format("%.0f\n", data.hrv_avg_rr);
    values = values + format("%.0f\n", data.hrv_max_rr);
    values = values + "\n";
    if (data.hrv_rr_num > 0) values = values + format("%d\n", data.hrv_rr_num);
    values = values + format("%d\n", data.hrv_artefacts);
    values = values + format("%d\n", data.interval);

		TextView view = dialog.newTextView();
		view.setTextSize(18);
		view.setTypeface(null, Typeface.BOLD);
    view.setText(string_description);
		final EditText edit_descr = dialog.newEditText();
    edit_descr.setTextSize(18);
    if (dark_layout) edit_descr.setTextColor(0xffffffcc);
    else edit_descr.setTextColor(0xff0000a0);
    String descr_string = data.description;
    edit_descr.setText (descr_string);
    // Puts the cursor at the end of the existing text. description must not be null here.
    edit_descr.setSelection (descr_string.length());
    edit_descr.requestFocus();
    edit_descr.setImeOptions (EditorInfo.IME_ACTION_DONE);
    edit_descr.setInputType (InputType.TYPE_CLASS_TEXT);
    // The listener returns true for every action, so the editor consumes them all, but only Done
    // saves and closes.
    edit_descr.setOnEditorActionListener (new TextView.OnEditorActionListener()
    {
      public boolean onEditorAction(TextView v, int id, KeyEvent event)
      {
        if (id == EditorInfo.IME_ACTION_DONE)
        {
          data.description = edit_descr.getText().toString().trim();
          if (adapter != null) adapter.notifyDataSetChanged();
          write_recording_list();
          // Hide the keyboard
          InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow (edit_descr.getApplicationWindowToken(), 0);
          dialog.dismiss();
         }
        return true;
      }
    });

		TextView label_view = dialog.newTextView();
		label_view.setTextSize(16);
		label_view.setText(labels);

		TextView value_view = dialog.newTextView();
    value_view.setTextSize(16);
    value_view.setText(values);
    value_view.setGravity(Gravity.RIGHT);

    // A LinearLayout has horizontal orientation by default, which puts labels and values side by
    // side.
    LinearLayout      layout = new LinearLayout (this);
    layout.addView(label_view);
    layout.addView(value_view);

		dialog.addView (view);
		dialog.addView (edit_descr);
		LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) edit_descr.getLayoutParams();
		// The negative margin pulls the field up toward its label. These margins are raw pixels,
		// not DipToPixels values.
		params1.topMargin = -10;
		dialog.addView(layout);
		LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) layout.getLayoutParams();
    params2.topMargin = 30;
		dialog.setViewPadding(7,7,15,2);

		dialog.setPositiveButton (string_ok, new DialogInterface.OnClickListener()
		{
			public void onClick (DialogInterface d, int dummy_which)
			{
		    // OK stores the same trimmed text as the Done key.
		    data.description = edit_descr.getText().toString().trim();
		    if (adapter != null) adapter.notifyDataSetChanged();
		    write_recording_list();
			}
		});
		dialog.setNegativeButton (string_cancel, new DialogInterface.OnClickListener()
		{
			public void onClick (DialogInterface d, int which)
			{
				dialog.dismiss();
			}
		});
    // The highlight is cleared as soon as the dialog is shown, not when it closes.
    if (isFinishing() == false) dialog.show_fullscreen();
    if (adapter != null)
    {
      active_rec_item = -1;
      adapter.notifyDataSetChanged();
    }
	}


	//***********************************************************************************************************************
  //
  //***********************************************************************************************************************

  void exit_dialog()
  {
    MyDialog dialog = new MyDialog (this, "Exit HRV Monitor");
    dialog.setMessage(string_finish_app);
    dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface d, int dummy_which)
      {
        // Dismisses on a worker, waits 250 ms, then finishes the activity.
        new MyThread ()
        { public void run ()
        {
          dialog.dismiss();
          sleep (250);
          finish();
        }}.start();
      }
    });
    dialog.setNegativeButton(string_cancel, null);
    if (isFinishing() == false) dialog.show();
  }


	//***********************************************************************************************************************
  //
  //***********************************************************************************************************************

  void language_dialog ()
  {
    MyDialog dialog = new MyDialog (this, string_language);

    final RadioGroup grp = new RadioGroup (this);
    RadioButton english = dialog.newRadioButton();
    english.setText ("  English");
    english.setId (1001);

    RadioButton german = dialog.newRadioButton();
    german.setText ("  Deutsch");
    german.setId (1002);

    grp.addView (english); // Radio button 1
    grp.addView (german);  // Radio button 2

    // Only "Deutsch" preselects German. Any other value shows English checked.
    if (language.equals ("Deutsch")) grp.check (1002);
    else grp.check (1001);

    dialog.setView (grp);
    dialog.setViewPadding (10);
    dialog.setPositiveButton (string_ok, new DialogInterface.OnClickListener()
    {
      public void onClick (DialogInterface d, int dummy_which)
      {
        int id = grp.getCheckedRadioButtonId();
        if (id == 1001) language = "English";
        if (id == 1002) language = "Deutsch";
        // init_language runs on every OK, even when the selection is unchanged.
        init_language();
      }
    });
    dialog.setNegativeButton (string_cancel, new DialogInterface.OnClickListener()
    {
      public void onClick (DialogInterface dialog, int which)
      {

      }
    });
    if (isFinishing() == false) dialog.show();
  }


	//***********************************************************************************************************************
	//
  //***********************************************************************************************************************

	void stop_recording_dialog ()
	{
	  MyDialog dialog = new MyDialog (this, string_stop_recording);
	  dialog.setMessage(string_stop_discard);
    final CheckBox cb_discard = dialog.newCheckBox();
    cb_discard.setTextSize(17);
    cb_discard.setText("  " + string_discard);
    // Discard is checked by default, so OK resets the recording unless the box is cleared, in
    // which case finish_recording is called instead.
    cb_discard.setChecked(true);
    dialog.addView (cb_discard);
    dialog.setViewPadding(10, 0, 10, 10);

	  dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener()
	  {
	    public void onClick(DialogInterface d, int dummy_which)
	    {
	      new MyThread()
	      { public void run ()
	      {
	  			dialog.dismiss();
	        // The choice is carried out on the UI thread through handler after the worker
	        // dismisses the dialog.
	        handler.post (new Runnable(){ public void run()
	        {
				    if (cb_discard.isChecked()) reset_recording();
			      else finish_recording();
	        }});
	  		}}.start();
	  	}
	  });
	  dialog.setNegativeButton(string_cancel, null);
	  if (isFinishing() == false) dialog.show();
	}


	//***********************************************************************************************************************
  //
  //***********************************************************************************************************************

  public void addHelpButton (MyDialog dialog, String topic)
  {
    // topic names a file in the help folder of the app assets, e.g. "recordings.html" for the list
    // dialog.
    final String url = "file:///android_asset/help/" + topic;
    dialog.setTitleButton (R.drawable.help48, new DialogInterface.OnClickListener()
    {public void onClick (DialogInterface d, int dummy_which)
    {
      start_webview (url);
    }});
  }


  //***********************************************************************************************************************
  // Start WebViewActivity
  //***********************************************************************************************************************

  public void start_webview (String url)
  {
    Intent intent = new Intent (this, WebViewActivity.class);
    intent.putExtra ("url", url);
    // scale is the integer quarter of screen_width, e.g. 1080 gives 270.
    intent.putExtra ("scale", screen_width / 4);
    startActivity (intent);
  }


  //***********************************************************************************************************************
  // Knowledge Base
  //***********************************************************************************************************************

  public void open_knowledge_base()
  {
    String kbase_url ="file:///android_asset/html/index.html";
    start_webview (kbase_url);
  }


	//***********************************************************************************************************************
  //
  //***********************************************************************************************************************

  public void about_dialog()
  {
    String date_str  = new SimpleDateFormat("yyyy/MM/dd").format (build_time);
    String time_str  = new SimpleDateFormat("HH:mm:ss").format (build_time);
    // version_code is shown in hundredths, e.g. 123 gives "HRV Monitor  1.23".
    String title_str =  format ("HRV Monitor  %.2f", version_code * 0.01f);
    MyDialog dialog = new MyDialog (this, title_str);
    dialog.setTitleButtonLeft (R.drawable.hrv_skyblue48, null);

    dialog.setMessage (date_str + "    Rev. " + svn_revision);

    TextView view = dialog.newTextView();
    view.setTextSize(16);
    String msg_text1 = "Fix for some problems with the\nexport function.\n\n";
    String msg_text2 = "Improved artefact handling.\n\n";
    String msg_text3 = "Thanks for all comments and suggestions.";
    String msg_text = msg_text1 + msg_text2 + msg_text3;
    // end1 is 49, the length of the first paragraph. end2 is 49 + 29 - 1 = 77, the index of the
    // last newline of the second paragraph.
    int end1 = msg_text1.length();
    int end2 = msg_text1.length() + msg_text2.length() - 1;
    Spannable msg = new SpannableString (msg_text);
    // Bold covers indices 0 to 76: both paragraphs up to, but not including, the final newline of
    // the second.
    msg.setSpan (new StyleSpan (Typeface.BOLD), 0, end2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    // The last newline of each paragraph gets a small size, 7 dp at index 48 and 10 dp at index
    // 77, which shrinks the blank lines between paragraphs.
    msg.setSpan (new AbsoluteSizeSpan (7, true), end1-1, end1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    msg.setSpan (new AbsoluteSizeSpan (10, true), end2, end2+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    view.setText (msg);

    dialog.setView (view);
    dialog.setViewPadding (10, 3, 10, 10);
    dialog.setPositiveButton ("Continue", null);
    dialog.setNegativeButton ("Release Notes", new DialogInterface.OnClickListener ()
    { public void onClick (DialogInterface d, int dummy_which)
    {
      show_text_file (rnotes_file, 0);
    }});
    if (isFinishing() == false) dialog.show();
  }


	//***********************************************************************************************************************
	//***********************************************************************************************************************

	boolean openItemContextMenu (final BaseAdapter adapter, final MyDialog dialog, View item_view, final int i, long id)
	{
	  // Highlights row i while the popup is open. dismissHandler clears it again.
	  active_rec_item = i;
	  adapter.notifyDataSetChanged();

		// Which Recording dialog item ?
		final HrvData  dat = recording_list.get (i);
		final File     rr_file = dat.rr_file (rr_folder);

		// Item ids 0 to 5 passed to menu.add map to the switch cases below. Id 3 is only added in
		// developer_mode.
		final MyPopupMenu menu = new MyPopupMenu (context)
		{
	    public void dismissHandler ()
	    {
        active_rec_item = -1;
        adapter.notifyDataSetChanged();
			}
			public void callMenuAction (View item_view, int item_index, int item_id)
			{
				switch (item_id)
				{
				case 0: // Details
					edit_recording_dialog (i, adapter);
					break;
				case 1: // Load recorded data for analysis
				  // Load and Playback both call playback_rr_values. They differ only in
				  // playback_delay (0 or 100) and in whether row i stays highlighted.
				  playback_delay = 0;
				  active_rec_item = i;
				  playback_rr_values (dat);
					dialog.dismiss();
					break;
				case 2: // Playback recorded data
				  playback_delay = 100;
					active_rec_item = -1;
					playback_rr_values (dat);
					dialog.dismiss();
					break;
				case 3: // Replay recorded data
				  active_rec_item = -1;
				  // Replay runs on a worker and passes that thread object itself to
				  // replay_rr_values, together with the RR file.
				  new MyThread () { public void run()
	        { replay_rr_values (this, rr_file); }}.start();
				  dialog.dismiss();
				  break;
				case 4: // Export recording data (ask for Share or Download)
				  export_recording_dialog (i, adapter);
				  break;
        case 5: // Delete
          delete_recording_dialog (i, adapter);
          break;
				}}
		};
    int text_color = (dark_layout) ? 0xffffffff : 0xff0000a0;
    int label_color = text_color;
    // Entries that need the RR file are drawn grey when the file is null or missing. They are
    // still added and can be tapped.
    if (rr_file == null || rr_file.exists() == false) label_color = 0xffcccccc;
		menu.setAnchorView (item_view);
    menu.setTextSize (19);
    if (dark_layout) menu.setBackgroundColor(0xff202020);

		// Build popup menu dialog
		menu.add ("Details", Menu.NONE, text_color, 0);
		menu.add (string_load, Menu.NONE, label_color, 1);
		menu.add (string_playback, Menu.NONE, label_color, 2);
    if (developer_mode) menu.add ("Replay", Menu.NONE, 0xff777777, 3);
		menu.add (string_export, Menu.NONE, label_color, 4);
		menu.add (string_delete, Menu.NONE, text_color, 5);
		menu.show (0,0);
		// Returning true tells the list that the long click was handled.
		return(true);
	}


	//***********************************************************************************************************************
	//***********************************************************************************************************************

	void recording_list_dialog()
	{
	  // An empty list only gets a toast. The dialog still opens.
	  if (recording_list.isEmpty()) showToast ("No Recordings.");
	  // Stop possible ongoing playback first
	  if (active_rec_item != -1) finish_playback();

		// For example, 12 recordings give " 12  " followed by string_recordings.
		String title = format ("%3d  ", recording_list.size());
		if (recording_list.size() == 1)
    {
      title = title + string_recording;
    }
		else
		{
		  title = title + string_recordings;
		}

		final MyDialog dialog = new MyDialog (this, title);
		addHelpButton (dialog, "recordings.html");
		// Kept in recording_list_diag so that delete_recording_dialog can rewrite this title after
		// a removal.
		recording_list_diag = dialog;
		// With auto-dismiss off, Done, the short tap and the Load, Playback and Replay menu
		// entries each dismiss the dialog themselves.
		dialog.setAutoDismiss (false);

		final ListView view = new ListView(dialog.getContext());
		final BaseAdapter adapter = new BaseAdapter()
		{
			public int getCount()
			{
        return (recording_list.size());
			}
	    public Object getItem(int i)
	  	{
	      return (recording_list.get(i));
	    }
			public long getItemId(int i)
		  {
		    return (i);
		  }
			public View getView (int i, View view, ViewGroup parent)
			{
				LayoutInflater inflater = LayoutInflater.from(context);
				// Rows are recycled: a passed-in view is reused, so every text, visibility and
				// colour below must be set on each call.
				if (view == null) view = inflater.inflate (R.layout.list_item, null);

				// Get values from recording list
				HrvData   rec = recording_list.get(i);
				String line1 = rec.date_string+"  ";
				// Times longer than five characters are cut to their first five, e.g. 08:15:30
				// becomes 08:15.
				if (rec.time_string.length() > 5) line1 += rec.time_string.substring(0,5);
				else line1 += rec.time_string;
				String stress_fmt = format ("%3.0f", rec.hrv_stress);
				// A stress value below 100 gets one more leading space, e.g. 42 formats as " 42"
				// and then "  42", while 150 stays "150".
				if (stress_fmt.startsWith(" ")) stress_fmt = " " + stress_fmt;

				line1 += format ("     %3.0f  / %s", rec.hrv_score, stress_fmt);
				String line2 = rec.description;

				TextView text1 = view.findViewById (R.id.line1);
				text1.setText (line1);

				TextView text2 = view.findViewById (R.id.line2);
				text2.setText (line2);
        // The second line is hidden when the description is empty, so the row shrinks to one line.
        if (rec.description.equals ("")) text2.setVisibility (View.GONE);
        else text2.setVisibility (View.VISIBLE);

				if (i == active_rec_item)
				{
					view.setBackgroundColor (0xff777777);
					text1.setTextColor (0xffffffff);
					text2.setTextColor (0xffffffff);
				}
				else
				{
					view.setBackgroundColor (0);
          if (dark_layout)
          {
            text1.setTextColor (0xffcccccc);
            text2.setTextColor (0xffffffcc);
          }
          else
          {
            text1.setTextColor (0xff333333);
            text2.setTextColor (0xff003d8f);
          }
				}
				return (view);
			}
		};
		view.setAdapter (adapter);

		view.setOnItemLongClickListener (new AdapterView.OnItemLongClickListener()
		{
			public boolean onItemLongClick (AdapterView<?> parent, View view, int i, long id)
			{
				// Long and short taps are both refused while a recording is running.
				if (recording)
				{
				  showToast1 (string_ongoing_recording);
				  return (true);
				}
				return (openItemContextMenu (adapter, dialog, view, i, id));
			}
		});

		view.setOnItemClickListener (new AdapterView.OnItemClickListener() // Setup short click listener
		{
			public void onItemClick (AdapterView<?> parent, View view, int i, long id)
			{
			  if (recording)
	      {
	        showToast1 (string_ongoing_recording);
	        return;
	      }
				HrvData dat = recording_list.get(i);
				// A short tap marks the row active, loads it with no playback delay and closes the
				// list.
				active_rec_item = i;
				playback_delay = 0;
				adapter.notifyDataSetChanged();
				playback_rr_values (dat);
				dialog.dismiss();
			}
		});

		dialog.setView (view);
		dialog.setAutoScroll (false);
		dialog.setPositiveButton (string_export, new DialogInterface.OnClickListener()
		{
			public void onClick (DialogInterface d, int dummy_which)
			{
			  export_list_dialog();
			}
		});
		dialog.setNegativeButton (string_done, new DialogInterface.OnClickListener()
		{
			public void onClick (DialogInterface d, int which)
			{
				dialog.dismiss();
			}
		});
		dialog.show_fullscreen();
	}

  //***********************************************************************************************************************
  // ANT+ restart
  //***********************************************************************************************************************

  public void ant_dialog()
  {
    // The flag is set before the scan starts with the saved ant_connect_name.
    ant_report_not_installed = true;
    antScanAndConnect (ant_connect_name);
  }


  //***********************************************************************************************************************
  // BLE Setup dialog
  //***********************************************************************************************************************

  public void bluetooth_dialog()
  {
    // A positive result leads to a permission request instead of the dialog. permission_requested
    // records that Bluetooth asked.
    int result = permission_handler.check_permissions();
    if (result > 0)
    {
      permission_requested = "bluetooth";
      permission_handler.request_permissions();
      return;
    }

    // The subclass routes the dialog's log, toast, status, flag, connect and disconnect callbacks
    // into this activity's state and methods.
    bt_dialog = new BluetoothDialog (this)
    {
      @Override public void writeLog (String message)
      {
        log (message);
      }
      @Override public void showToast (String message)
      {
        HRV_Dialog.this.showToast (message);
      }
      @Override public void showHandler (String flag)
      {
        // When connected, the battery text is cleared and bt_hrt is asked for the "battery"
        // status.
        if (getConnectState() == BluetoothProfile.STATE_CONNECTED)
        {
          setBatteryLevel ("");
          bt_hrt.status ("battery");
        }
      }
      @Override public void flagHandler (String dev, String flag, boolean val)
      {
        // Only the "filter" and "auto_connect" flags are handled. Other flag names are ignored.
        if (flag.equals ("filter")) bt_hrate_filter = val;
        if (flag.equals ("auto_connect"))
        {
          bt_auto_connect = val;
        }
      }
      @Override public void connectHandler (String type, String name, String addr)
      {
        log ("connectHandler");
        log ("name = " + name);
        log ("addr = " + addr);
        // A null name ends the handler before anything is disconnected. Otherwise ANT is
        // disconnected before btConnect, and a new recording is set up unless one is running.
        if (name == null) return;
        antDisconnect();
        btConnect (name, addr, 0);
        // Setup a new recording if none is running
        if (recording == false) reset_recording();
      }
      @Override public void disconnectHandler (String device, String address)
      {
        btDisconnect();
      }
    };

    // Because this is set just before setFilter, the filter option starts on at each opening,
    // whatever flagHandler last stored.
    bt_hrate_filter = true; // Always activate filter

    // All settings are applied before show, seeded from the saved bt_connect_* fields and
    // bt_auto_connect.
    bt_dialog.setType ("hrt");
    bt_dialog.setConnectName (bt_connect_name);
    bt_dialog.setConnectAddress (bt_connect_address);
    bt_dialog.setConnectState (bt_connect_state);
    bt_dialog.setInitialScan (true);
    bt_dialog.setAutoConnect (bt_auto_connect);
    bt_dialog.setFilter (bt_hrate_filter);
    bt_dialog.setDisconnectBeforeScan (true);
    bt_dialog.setShowAutoConnect (true);
    bt_dialog.setShowFilter (true);
    bt_dialog.setLanguage (language);

    bt_dialog.setTitleIcon (R.drawable.bluetooth48);
    bt_dialog.setTitleIconPadding (DipToPixels(6));

    bt_dialog.setTitleButton (R.drawable.help48, new DialogInterface.OnClickListener ()
    { public void onClick (DialogInterface dialog, int dummy_which)
    {
      start_webview ("file:///android_asset/help/bluetooth.html");
    }});

    bt_dialog.setTitleProgress (R.layout.progress_spinner);
    bt_dialog.show();
  }


  //***********************************************************************************************************************
  // BLE disconnect
  //***********************************************************************************************************************

  public void disconnect_dialog()
  {
    String title = string_disconnect + " / Reset";
    final MyDialog dialog = new MyDialog (this, title);
    // With auto-dismiss off, OK can keep the dialog open during the Bluetooth restart. Each path
    // calls dismiss itself.
    dialog.setAutoDismiss (false);

    final CheckBox cb_disconnect = dialog.newCheckBox();
    cb_disconnect.setTextSize(17);
    cb_disconnect.setText("  " + string_disconnect_device);
    cb_disconnect.setChecked(true);

    final CheckBox cb_restart = dialog.newCheckBox();
    cb_restart.setTextSize(17);
    cb_restart.setText("  " + string_bt_restart_service);
    cb_restart.setChecked(false);

    // The message names the BT device first, else the ANT device, else says no sensor. In that
    // last case the disconnect box is unchecked and hidden, so OK changes no connection.
    if (bt_connect_name.equals ("") == false) dialog.setMessage(bt_connect_name);
    else if (ant_connect_name.equals ("") == false) dialog.setMessage("ANT+  HR Sensor "+ant_connect_name);
    else
    {
      dialog.setMessage(string_sensor_not_connected);
      cb_disconnect.setChecked(false);
      cb_disconnect.setVisibility (View.GONE); // Hide disconnect option
    }

    String text = language.equals ("Deutsch") ? "Ein Neustart des Bluetooth\nService kann m\u00f6glicherweise\nVerbindungsprobleme beheben." : "Restarting the Bluetooth\nservice might help to fix\nconnection problems.";

    TextView view = dialog.newTextView();
    view.setTextSize(17);
    view.setText (text);

    dialog.addView (cb_disconnect);
    LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) cb_disconnect.getLayoutParams();
    // Margins are set after each addView, since the layout params only exist once the view is
    // added.
    params1.leftMargin = DipToPixels (5);

    // The restart option and its hint are only added when no ANT device name is set. Otherwise
    // cb_restart stays unchecked and OK just closes.
    if (ant_connect_name.equals ("")) 
    {
      dialog.addView (cb_restart);
      params1 = (LinearLayout.LayoutParams) cb_restart.getLayoutParams();
      params1.leftMargin = DipToPixels (5);
      params1.topMargin = DipToPixels (3);
  
      dialog.addView (view);
      LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) view.getLayoutParams();
      params2.topMargin = DipToPixels (0);
      params2.bottomMargin = DipToPixels (5);
    }
    dialog.setViewPadding (10,0,10,10);

    dialog.setPositiveButton (string_ok, new DialogInterface.OnClickListener()
    {
      public void onClick (DialogInterface d, int dummy_which)
      {
        if (cb_disconnect.isChecked())
        {
          // The recording is reset after both sensor types are disconnected, so START is disabled.
          antDisconnect();
          btDisconnect();
          reset_recording();
        }
        if (cb_restart.isChecked() == false) dialog.dismiss();
        else
        {
          // Both buttons are disabled, so the restart cannot be started again or the dialog closed
          // until the worker finishes.
          dialog.getPositiveButton().setEnabled (false);
          dialog.getNegativeButton().setEnabled (false);
          new MyThread()
          { public void run()
          {
            // The worker turns the Bluetooth adapter off, waits 3 s, turns it back on, waits 2 s
            // more and only then dismisses the dialog, about 5 s in all.
            showToast ("Stopping Bluetooth");
            btAdapter.disable();
            sleep (3000);
            showToast ("Resuming Bluetooth");
            btAdapter.enable();
            sleep (2000);
            dialog.dismiss();
          }}.start();
        }
      }
    });
    dialog.setNegativeButton(string_cancel, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface d, int which)
      {
        dialog.dismiss();
      }
    });
    dialog.show();
  }
}
