/*
 * Builds and runs the main HRV monitor screen. onCreate wires the layout views, popup menus,
 * charts, app folders, log file, preferences, RR vector, software update and the Bluetooth and
 * ANT+ sensors, then starts a one-second CountDownTimer that advances a running recording and ends
 * it at rec_interval. The three bottom buttons choose their action from active_rec_item, which is
 * -1 unless a saved recording is being browsed, and from their current label text. The lifecycle
 * callbacks log events, and onDestroy also stops the timer, writes preferences and closes the
 * writers. onActivityResult handles results from the file explorer and from the ringtone picker.
 */
package com.cyratia.hrv;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyratia.share.activity.FileExplorerActivity;
import com.cyratia.share.app.Assets;
import com.cyratia.share.app.PermissionHandler;
import com.cyratia.share.app.SoftwareUpdate;
import com.cyratia.share.chart.BarChartView;
import com.cyratia.share.chart.LineChartView;
import com.cyratia.share.chart.PointChartView;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyDialogFragment;
import com.cyratia.share.dialog.MyPopupMenu;
import com.cyratia.share.system.MyThread;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

//- HRV_Activity --------------------------------------------------------------

public class HRV_Activity extends HRV_Config
{
//--- options menu ---

void init_options_menu (View v)
  {
  // Both popup menus are anchored to the menu button. Every entry carries a MENU_* id, and each
  // menu's callback passes that id to call_menu_action.
  View option_view = findViewById (R.id.button_menu);
  options_menu = new MyPopupMenu (this)
    {
    public void callMenuAction (View view, int position, int id)
      {
      call_menu_action (id);
      }
    };

  options_menu.setAnchorView (option_view);
  options_menu.setWidth (220);
  options_menu.setPadding (6);
  options_menu.setTextSize (18);
  options_menu.add ("Release Notes", R.drawable.hrv_skyblue48, MENU_ABOUT);
  options_menu.add (string_hrv_analysis, R.drawable.book50, MENU_KNOWLEDGE);
  
  options_menu.add (string_recordings, R.drawable.folder48, MENU_HISTORY);
  options_menu.add ("ANT+", R.drawable.antplus48, MENU_ANT);
  options_menu.add ("Bluetooth", R.drawable.bluetooth48, MENU_BLUETOOTH);
  options_menu.add (string_disconnect, R.drawable.disconnect48b, MENU_DISCONNECT);
  options_menu.add ("App Folder", R.drawable.archive48, MENU_APP_FOLDER);
  options_menu.add ("App Info", R.drawable.view48, MENU_APP_INFO);
  options_menu.add (string_settings, R.drawable.preferences48, MENU_SETTINGS);
  
  // The developer menu opens only on a long press of the menu button, and that listener is
  // attached only in developer mode.
  developer_menu = new MyPopupMenu (this)
    {
    public void callMenuAction (View view, int position, int id)
      {
      call_menu_action (id);
      }
    };
    
  developer_menu.setAnchorView (option_view);
  developer_menu.setTextSize (19);

  developer_menu.add ("Crash", 0, MENU_CRASH);
  developer_menu.add ("Show Log", 0, MENU_SHOWLOG);
  developer_menu.add ("Charts", 0, MENU_CHARTS);
  developer_menu.add ("Language", 0, MENU_LANGUAGE);
  developer_menu.add ("Update", 0, MENU_UPDATE);
  }
  

/**
 * Routes a menu id to its dialog or activity. An id that matches no case does nothing.
 */
void call_menu_action (int id)
  {
  switch (id)
    {
    case MENU_ABOUT:
      about_dialog ();
      break;
    case MENU_KNOWLEDGE:
      open_knowledge_base ();
      break;
    case MENU_SETTINGS:
      edit_config ();
      break;
    case MENU_APP_INFO:
      // Opens the system's application details settings for this package, using a "package:" URI.
      Uri uri = Uri.parse ("package:" + pkgname);
      startActivity (new Intent (Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri));
      break;
    case MENU_APP_FOLDER:
      {
      Intent intent = new Intent (context, ExplorerActivity.class);
      intent.putExtra ("file_path", program_folder.getPath ());
      intent.putExtra ("select_name1", "Playback");
      // The explorer offers "Playback", plus "Replay" in developer mode. onActivityResult reads
      // the chosen name back as select_mode and matches it against Load, Playback and Replay.
      if (developer_mode)
        intent.putExtra ("select_name2", "Replay");
      // SELECT_FILE_REQUEST is matched in onActivityResult, which starts a load, playback or replay
      // of the chosen file.
      startActivityForResult (intent, SELECT_FILE_REQUEST);
      }
      break;
    case MENU_UPDATE:
      if (developer_mode)
        {
        // The remote version check and the update dialog run on a MyThread instead of the UI
        // thread. The entry exists only in developer_menu, and the case checks developer_mode
        // again.
        new MyThread ()
          {
          @Override
          public void run ()
            {
            sw_update.updateRemoteVersion ();
            sw_update.update_dialog (false, -1f);
            }
          }.start();
        }
      break;
    case MENU_ANT:
      ant_dialog ();
      break;
    case MENU_HISTORY:
      // During a recording the list is not read again: recompute_values would clear its rr_vector.
      if (!recording) read_recording_list ();
      recording_list_dialog ();
      break;
    case MENU_BLUETOOTH:
      bluetooth_dialog ();
      break;
    case MENU_DISCONNECT:
      disconnect_dialog ();
      break;
    case MENU_SHOWLOG:
      show_text_file (log_file, 0);
      break;
    case MENU_CRASH:
      show_text_file (null, 0);
      break;
    case MENU_CHARTS:
      Intent intent = new Intent (context, ChartActivity.class);
      startActivity (intent);
      break;
    case MENU_LANGUAGE:
      language_dialog ();
      break;
    case MENU_EXIT:
      exit_dialog ();
      break;
    }
  }


//--- onCreate -------------------------------------------------------------

@Override
protected void onCreate (Bundle savedInstanceState)
  {
  // context and the main-looper handler are set before super.onCreate, so anything posted through
  // handler runs on the UI thread.
  context = this;
  handler = new Handler (context.getMainLooper ());
  
  super.onCreate (savedInstanceState);
  
  // Force styling
  MyDialogFragment.TITLE_TEXT_SIZE = 23;
  // These are static settings, so they apply to every later MyDialogFragment, MyDialog and
  // MyPopupMenu in the process.
  MyDialogFragment.MESSAGE_TEXT_SIZE = 18;
  MyDialog.setStyle (MyDialog.STYLE_HOLO_LIGHT);
  MyPopupMenu.setStyle (MyDialog.STYLE_HOLO_LIGHT);

  // Set main layout
  
  requestWindowFeature (Window.FEATURE_NO_TITLE);
  // Keeps the display on while this window is visible, so the screen does not time out during a
  // measurement.
  getWindow ().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  
  setContentView (R.layout.main);
  adjustContentView (DARKBLUE); 
  
  root_layout    = findViewById (R.id.root_layout);
  content_layout = findViewById (R.id.content_layout);
  
  sensor_layout  = findViewById (R.id.sensor_layout);
  hrt_layout     = findViewById (R.id.hrt_layout);
  hrv_layout     = findViewById (R.id.hrv_layout);
  si_layout      = findViewById (R.id.si_layout);
  
  // language comes from resources and is set before init_language. The permission handler and the
  // permission message in onRequestPermissionsResult also read it.
  language = getString (R.string.app_lang);
  init_language ();
  
  // Create often used resources
  
  Display display = ((WindowManager) getSystemService (Context.WINDOW_SERVICE)).getDefaultDisplay ();
  Point point = new Point ();
  display.getSize (point);
  // The screen size in pixels is read once here and is used below to size the chart area.
  screen_width = point.x;
  screen_height = point.y;
  
  // Determine name of APK package
  
  pkgmgr = getPackageManager ();
  pkgname = getPackageName ();
  // Developer mode is on only for package names ending in "devel". It enables the developer menu,
  // the long presses, the title-bar touch handler and the RR text taps.
  developer_mode = pkgname.endsWith ("devel");
  
  // Determine build time and revision
  
  assets = new Assets (this);
  // The asset holds seconds, and multiplying by 1000 gives the milliseconds that SimpleDateFormat
  // needs later. If the asset is missing the default is 0.
  build_time = assets.getLong ("buildtime.txt", 0L) * 1000L;
  svn_revision = assets.getString ("revision.txt");
  
  // Determine app name
  
  app_name = getString (R.string.app_name);
  
  // Configure permission handler

  permission_handler = new PermissionHandler (this, app_name);
  permission_handler.setLanguage (language);
  permission_handler.add (Manifest.permission.ACCESS_FINE_LOCATION);
  // From API level 31 Bluetooth scanning and connecting need their own runtime permissions.
  // Location is requested on every version.
  if (Build.VERSION.SDK_INT >= 31)
    {
    permission_handler.add (Manifest.permission.BLUETOOTH_SCAN);
    permission_handler.add (Manifest.permission.BLUETOOTH_CONNECT);
    }
  
  // Init chart view
  
  rr_charts = findViewById (R.id.rr_charts);

  // On screens shorter than 1500 px the chart area is a quarter of the screen height. For example,
  // 1280 px gives 320 px.
  if (screen_height < 1500)
    {
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) (rr_charts.getLayoutParams ());
    params.height = screen_height / 4;
    }
    
  // Tapping the charts toggles between the point chart alone and the bar and line charts together,
  // then redraws whichever is now visible.
  rr_charts.setOnClickListener (new View.OnClickListener ()
    {
    public void onClick (View v)
      {
      if (point_chart1.getVisibility () == View.GONE)
        {
        point_chart1.setVisibility (View.VISIBLE);
        bar_chart1.setVisibility (View.GONE);
        line_chart1.setVisibility (View.GONE);
        }
      else
        {
        point_chart1.setVisibility (View.GONE);
        bar_chart1.setVisibility (View.VISIBLE);
        line_chart1.setVisibility (View.VISIBLE);
        }
      update_charts ();
      }
    });
  
  // Init option menu
  
  but_menu = findViewById (R.id.button_menu);
  
  but_menu.setOnClickListener (new View.OnClickListener ()
    {
    public void onClick (View v)
      {
      options_menu.show ();
      }
    });
  
  if (developer_mode)
    {
    but_menu.setOnLongClickListener (new View.OnLongClickListener ()
      {
      public boolean onLongClick (View v)
        {
        developer_menu.show ();
        return true;
        }
      });
    }
  
  // Init left button
  
  button_left = findViewById (R.id.button_left);
  // The left button starts disabled and labelled START. Later its label decides whether a click
  // finishes or starts a recording.
  disable_button (button_left, "START");

  button_left.setOnClickListener (new View.OnClickListener ()
    {
    public void onClick (View v)
      {
      // While browsing recordings the left button steps back and wraps around. With 5 recordings,
      // index 0 is decremented to -1 and then becomes 4.
      if (active_rec_item != -1)
        {
        if (--active_rec_item == -1)
          active_rec_item = recording_list.size () - 1;
        HrvData data = recording_list.get (active_rec_item);
        playback_rr_values (data);
        }
      else if (button_left.getText ().equals ("FINISH"))
        finish_recording ();
      else
        {
        // Resetting active_rec_item leaves browse mode before a new recording starts.
        active_rec_item = -1;
        start_recording ();
        }
      }
    });
  
  // Init right button
  
  button_right = findViewById (R.id.button_right);
  
  button_right.setOnClickListener (new View.OnClickListener ()
    {
    public void onClick (View v)
      {
      if (active_rec_item != -1)
        {
        // The right button steps forward and wraps around. With 5 recordings, index 4 becomes 5
        // and is then set back to 0.
        if (++active_rec_item == recording_list.size ())
          active_rec_item = 0;
        HrvData data = recording_list.get (active_rec_item);
        playback_rr_values (data);
        }
      else
        {
        // Only the labels STOP and EXIT trigger an action. Any other label makes the click do
        // nothing.
        String s = button_right.getText ().toString ();
        if (s.equals ("STOP"))
          stop_recording_dialog ();
        if (s.equals ("EXIT"))
          exit_dialog ();
        }
      }
    });
  
  // Init middle button

  button_middle = findViewById (R.id.button_middle);
  // The middle button shows a filled square padded with spaces and ends playback.
  button_middle.setText ("  \u25A0  ");

  button_middle.setOnClickListener (new View.OnClickListener ()
    {
    public void onClick (View v)
      {
      finish_playback ();
      }
    });
    
  if (developer_mode)
    {
    button_middle.setOnLongClickListener (new View.OnLongClickListener ()
      {
      public boolean onLongClick (View v)
        {
        // A long press replays the selected recording's RR file on a background thread. The item
        // is fetched before playback is finished, and playback_delay -1 selects replay, as the
        // Replay choice does in onActivityResult.
        if (active_rec_item == -1)
          return true;
          
        HrvData dat = recording_list.get (active_rec_item);
        
        finish_playback ();
        playback_delay = -1;
        new MyThread ()
          {
          @Override
          public void run ()
            {
            replay_rr_values (this, dat.rr_file (rr_folder));
            }
          }.start();
        
        return true;
        }
      });
    }
  
  // The middle button stays hidden until something makes it visible.
  button_middle.setVisibility (View.GONE);
  
  // Init title text view
  
  title_bar = findViewById (R.id.title_bar);
  title_bar.setBackgroundColor (title_bar_bg);
  
  if (developer_mode)
    {
    // In developer mode, pressing the title bar darkens it and, when no recording runs, clears
    // playback_file and resets the recording. Returning false lets the click listener below still
    // receive the tap.
    title_bar.setOnTouchListener (new View.OnTouchListener ()
      {
      @Override
      public boolean onTouch (View v, MotionEvent event)
        {
        int action = event.getAction ();
        
        if (action == MotionEvent.ACTION_DOWN)
          {
          v.setBackgroundColor (0xff333333);
          
          if (!recording)
            {
            playback_file = null;
            reset_recording ();
            }
          }
        
        if (action == MotionEvent.ACTION_UP)
          title_bar.setBackgroundColor (title_bar_bg);
        
        return false;
        }
      });
    }
  
  title_bar.setOnClickListener (new View.OnClickListener ()
    {
    public void onClick (View v)
      {
      // A tap colours the bar BLUE. While browsing, it also opens the edit dialog for the
      // recording currently shown.
      v.setBackgroundColor (BLUE);
      if (active_rec_item != -1)
        edit_recording_dialog (active_rec_item, null);
      }
    });
  
  tv_title = findViewById (R.id.text_title);
  tv_title.setTextColor (0xffffffff);
  tv_title.setText ("HRV Monitor");
  
  // Init sensor textview and progress bar
  
  progress_sensor = findViewById (R.id.progress_sensor);
  tv_sensor = findViewById (R.id.text_sensor);
  tv_battery = findViewById (R.id.text_battery);
  tv_battery.setText ("");
  tv_score = findViewById (R.id.text_score);
  
  // Init heart rate textviews
  
  tv_hrate_title = findViewById (R.id.text_hrate_title);
  tv_hrate = findViewById (R.id.text_hrate);
  tv_hrate_min = findViewById (R.id.text_hrate_min);
  tv_hrate_max = findViewById (R.id.text_hrate_max);
  tv_hrate_avg = findViewById (R.id.text_hrate_avg);
  
  // Init RR textviews

  tv_rr_left  = findViewById (R.id.text_rr_left);
  tv_rr_right = findViewById (R.id.text_rr_right);
  
  if (developer_mode)
    {
    // In developer mode, tapping the RR texts opens the current RR file or the artefact file in
    // the text viewer.
    tv_rr_left.setOnClickListener (new View.OnClickListener ()
      {
      public void onClick (View v)
        {
        show_text_file (current_rr_file, 250);
        }
      });
    tv_rr_right.setOnClickListener (new View.OnClickListener ()
      {
      public void onClick (View v)
        {
        show_text_file (artefact_file, 250);
        }
      });
    }
  
  // Init HRV textviews

  tv_rr_min  = findViewById (R.id.text_rr_min);
  tv_rr_max  = findViewById (R.id.text_rr_max);
  tv_rr_avg  = findViewById (R.id.text_rr_avg);

  tv_sdnn      = findViewById (R.id.text_sdnn);
  tv_rmssd     = findViewById (R.id.text_rmssd);
  tv_lnrmssd   = findViewById (R.id.text_lnrmssd);
  tv_pnn50     = findViewById (R.id.text_pnn50);
  tv_sd1       = findViewById (R.id.text_sd1);
  tv_sd2       = findViewById (R.id.text_sd2);
  tv_sd_ratio  = findViewById (R.id.text_sd_ratio);
  
  // Init Stress Index textview
  
  tv_si_title = findViewById (R.id.text_stress_index);
  tv_si = findViewById (R.id.text_si);
  
  // Init charts
  
  bar_chart1 = findViewById (R.id.bar_chart1);
  line_chart1 = findViewById (R.id.line_chart1);
  point_chart1 = findViewById (R.id.point_chart1);
  // The point chart starts hidden, so the bar and line pair is shown first, matching the toggle
  // above. init_charts runs after all three chart views are found.
  point_chart1.setVisibility (View.GONE);
  init_charts ();
  
  // Determine and create default paths
  
  program_folder = getFilesDir ();
  rr_folder = new File (program_folder, "RR");
  if (!rr_folder.exists ())
    rr_folder.mkdir ();
  
  log_folder = new File (program_folder, "log");
  if (!log_folder.exists ())
    log_folder.mkdir ();
  
  backup_folder = new File (program_folder, "backup");
  if (!backup_folder.exists ())
    backup_folder.mkdir ();
  
  tmp_folder = new File (program_folder, "tmp");
  if (!tmp_folder.exists ())
    tmp_folder.mkdir ();
  
  // Determine technical file paths
  
  current_rr_file = new File (tmp_folder, "current_rr.txt");
  
  // Determine file paths shared with user
  
  history_file_txt = new File (program_folder, "history.txt");
  history_file_csv = new File (program_folder, "history.csv");
  artefact_file = new File (program_folder, "artefacts.txt");

  rnotes_file = new File (program_folder, "Release-Notes.txt");
   
  todo_file = new File (program_folder, "todo.txt");
  
  log_file = new File (log_folder, "logfile.txt");
  
  // Install release notes and remove TODOs

  history_backup = new File (backup_folder, "history.txt");

  // The release notes are copied from the assets on every start, so the file matches the installed
  // build.
  assets.copyFile ("Release-Notes.txt", rnotes_file);
  
  if (todo_file.exists ())
    todo_file.delete ();
  
  // Prepare logging
  
  try
    {
    // FileWriter without an append flag truncates the log file, so each start begins a new log. If
    // opening fails the exception is ignored.
    log_writer = new FileWriter (log_file);
    }
  catch (IOException e)
    {}
    
  String current_time = new SimpleDateFormat ("yyy-MM-dd  HH:mm:ss").format (Calendar.getInstance().getTime ());
  log (current_time);
  
  // Determine build and ANT plugins versions
  
  try
    {  
    PackageInfo pkginfo = pkgmgr.getPackageInfo (pkgname, 0);
    // The version code is scaled twice. With code 1234, client_version is 1.234, while
    // SoftwareUpdate below receives 12.34.
    version_code = pkginfo.versionCode;
    client_version = pkginfo.versionCode * 0.001f;
    }
  catch (Exception e)
    {}
  
  try
    {
    // The ANT+ plugin version is read only if that package is installed. Otherwise the exception
    // is swallowed, the version stays null, and it is neither logged nor sent as an update
    // argument.
    PackageInfo pkginfo = pkgmgr.getPackageInfo ("com.dsi.ant.plugins.antplus", 0);
    if (pkginfo != null)
      antplus_plugins_version = pkginfo.versionName;
    }
  catch (Exception e)
    {}
  
  if (antplus_plugins_version != null)
    log ("ANT+ Plugins Service: " + antplus_plugins_version);
  
  // Load and apply all settings & options  
  
  load_preferences ();

  // Init RR Vector with parameter
  
  rr_vector = new RRVector (rec_interval, rr_bin_width)
    {
    public void writeLog (String msg)
      {
      log (msg);
      }
    
    public void showToast (String msg)
      {
      HRV_Activity.this.showToast (msg);
      }
    
    public void handleArtefact (int index, int rr, float rr_average, float deviation)
      {
      // Each artefact is logged with its deviation in percent. For example, rr 900 against an
      // average of 1000 gives (900-1000)/1000*100 = -10.0 %. A zero average gives 0 instead of
      // dividing by zero.
      float rr_ratio = 0f;
      if (rr_average != 0)
        rr_ratio = (rr - rr_average) / rr_average * 100f;
      
      String str = format ("%3d: %4d  %4.0f  %+6.1f %%", index, rr, rr_average, rr_ratio);
      log ("Artefact " + str);
      writeLine (artefact_writer, str);
      }
    };

  rr_vector.setArtefactFilter (artefact_filter);

  // Init software update
  
  build_string = new SimpleDateFormat ("yyyy/MM/dd HH:mm").format (build_time);
  // The two package names and the version code scaled by 0.01 are passed to SoftwareUpdate, and
  // the overrides route its log and error output into this activity.
  sw_update = new SoftwareUpdate (this, program_folder, "hrv_monitor_devel", "hrv_monitor", version_code * 0.01f)
    {
    public void write_log (String message)
      {
      log (message);
      }
    public void error_handler (final String message)
      {
      showToast ("Update Error: " + message);
      }
    };
  sw_update.set_svn_revision (svn_revision);
  sw_update.set_build_time (build_string);
        
  sw_update.set_host (UPDATE_HOST);
  sw_update.set_prefs_name (PREFS_NAME);

  if (antplus_plugins_version != null)
    sw_update.add_args ("&ant=" + antplus_plugins_version);

  if (developer_mode)
    sw_update.set_user_name ("dev.user");
  
  // Init Bluetooth
  
  btManager = null;
  btAdapter = null;
  
  // Bluetooth is used only when the device reports Bluetooth LE. Otherwise btAdapter stays null
  // and the user sees a toast.
  if (pkgmgr.hasSystemFeature (PackageManager.FEATURE_BLUETOOTH_LE))
    {
    btManager = (BluetoothManager) getSystemService (Context.BLUETOOTH_SERVICE);
    if (btManager != null)
      btAdapter = btManager.getAdapter ();
    }
  
  if (btAdapter == null)
    showToast ("Bluetooth not supported.");
  
  // Both sensor stacks are initialised, and the recording state is reset before the timer starts.
  initBT ();
  initAnt (false);
  reset_recording ();
  
  // Configure tick actions
  
  cdt = new CountDownTimer (86400000, 1000)
    {
    public void onTick (long millisUntilFinished)
      {
      if (recording)
        {
        tick_seconds++;
        update_display ();
        if (tick_seconds == rec_interval)
          {
          if (sliding_interval)
            enable_button (button_left, "FINISH");
          else
            finish_recording ();
          }
        }
      else
        if (tick_seconds == -1)
          tv_hrate.setText (format ("%d", cur_hrate));
      }
    
    public void onFinish()
      {
      finish_recording ();
      }
    };
  
  read_recording_list ();
  // The plural "s" is added for any count but 1: 0 gives "0 recordings", 1 gives "1 recording".
  String recordings_text = format ("%d recording", recording_list.size ());
  if (recording_list.size () != 1)
    recordings_text += "s";
  showToast (recordings_text);
  cdt.start ();
  
  // Connect to sensor
  
  if (!ant_connect_name.equals (""))
    antScanAndConnect (ant_connect_name);
  else if (!bt_connect_address.equals (""))
    btConnect (bt_connect_name, bt_connect_address, 12000);
  else
    set_sensor_line (string_sensor_not_connected, text_clr_medium, Typeface.BOLD, false);
  }
  
  
//--- onSaveInstanceState --------------------------------------------------

@Override
  protected void onSaveInstanceState (Bundle savedInstanceState)
  {
  log ("onSavedInstanceState");
  // The saved state holds only a marker value of 1.
  savedInstanceState.putInt ("SavedInstance", 1);
  super.onSaveInstanceState (savedInstanceState);
  }


//--- onConfigurationChanged -----------------------------------------------

@Override
public void onConfigurationChanged (Configuration newConfig)
  {
  log ("onConfigurationChanged");
  // The layout is reconfigured on each configuration change that reaches this callback.
  layout_config ();
  super.onConfigurationChanged (newConfig);
  }


//--- onResume -------------------------------------------------------------

@Override
protected void onResume ()
  {
  log ("onResume");
  super.onResume ();
  }


//--- onDestroy ------------------------------------------------------------

@Override
protected void onDestroy ()
  {
  log ("onDestroy");

  // The tick timer is cancelled first, so no tick runs while the Bluetooth connection, preferences
  // and writers are shut down. Close errors are ignored.
  cdt.cancel ();
  
  bt_hrt.disconnect ();
  bt_hrt.unregisterReceiver ();
  bt_hrt.close ();

  write_preferences ();
    
  try
    {
    if (log_writer != null)
      log_writer.close ();
    
    if (artefact_writer != null)
      artefact_writer.close ();
    }
  catch (Exception e)
    {}
  
  super.onDestroy ();
  }


//--- onBackPressed -------------------------------------------------------

@Override
public void onBackPressed ()
  {
  // Back works in priority order: it first leaves playback, then offers to stop a running
  // recording, and otherwise asks to exit.
  if (active_rec_item != -1)
    finish_playback ();
  else if (recording)
    stop_recording_dialog ();
  else
    exit_dialog ();
  }


//--- onRequestPermissionsResult -------------------------------------------

@Override
public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults)
  {
  log ("onRequestPermissionsResult");
  log ("requestCode = " + requestCode);
  
  // The German text is chosen only when language equals "Deutsch". Every other language gets
  // English.
  String message = language.equals ("Deutsch") ?
    "Die Suche und Kopplung von Bluetooth Sensoren erfordert die Berechtigungen zum Zugriff auf den Standort und auf Geräte in der Nähe." :
    "Detection and connection of Bluetooth devices requires permissions to access the exact location and nearby devices.";

  if (permission_handler.handle_results (message, permissions, grantResults))
    {
    showToast ("All permissions granted.");
    log ("All permissions granted.");
  
    // After a full grant, a request that started from the Bluetooth dialog reopens that dialog
    // once and then clears the marker. A partial grant is only logged.
    if (permission_requested.equals ("bluetooth"))
      {
      bluetooth_dialog ();
      permission_requested = "";
      }
    }
  else
    log ("Not all permissions granted.");
  }


//--- onActivityResult -----------------------------------------------------

@Override
protected void onActivityResult (int requestCode, int resultCode, Intent data)
  {
  // Cancelled or failed results from either picker are ignored.
  if (resultCode != Activity.RESULT_OK)
    return;
  
  if (requestCode == SELECT_FILE_REQUEST)
    {
    // Any playback in progress ends before the chosen file is handled.
    if (active_rec_item != -1)
      finish_playback ();
                        
    final String path  = data.getStringExtra ("file_path");
    final String mode  = data.getStringExtra ("select_mode");
    final String mode2 = data.getStringExtra ("file_mode");
    
    final File file;
    
    // When the explorer reports file_mode "uri", the file comes from the returned URI's path
    // instead of the file_path extra.
    if (mode2 != null && mode2.equals ("uri"))
      {
      Uri uri = data.getData ();
      file = new File (uri.getPath ());
      }
    else
      file = new File (path);
    
    // The selection name sets the playback speed. Load uses delay 0, Playback uses 100, and Replay
    // uses -1 and runs on a background thread.
    if (mode.equals ("Load"))
      {
      playback_delay = 0;
      playback_rr_values (file);
      }

    if (mode.equals ("Playback"))
      {
      playback_delay = 100;
      playback_rr_values (file);
      }
    
    if (mode.equals ("Replay"))
      {
      playback_delay = -1;
      
      new MyThread ()
        {
        @Override
        public void run ()
          {
          replay_rr_values (this, file);
          }
        }.start();
      }

    }
  else if (requestCode == SELECT_STRESS_SOUND_REQUEST || requestCode == SELECT_FINISH_SOUND_REQUEST)
    {
    // SELECT_FINISH_SOUND_REQUEST sets the finish sound and SELECT_STRESS_SOUND_REQUEST the alarm
    // sound. The picker returns a null URI when the silent option is chosen, and the stored sound
    // is then left unchanged.
    Uri uri = data.getParcelableExtra (RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
    if (uri == null)
      {
      showToast ("No sound selected.");
      return;
      }
    // The chosen ringtone's title is shown and stored next to its URI for the matching sound slot.
    Ringtone ringtone = RingtoneManager.getRingtone (this, uri);
    String sound_title = ringtone.getTitle (this);

    showToast (sound_title);
    
    if (requestCode == SELECT_FINISH_SOUND_REQUEST)
      {
      sound_finish_uri = uri;
      sound_finish_title = sound_title;
      }
    if (requestCode == SELECT_STRESS_SOUND_REQUEST)
      {
      sound_alarm_uri = uri;
      sound_alarm_title = sound_title;
      }
    // Preferences are written immediately, so a new sound choice persists without waiting for
    // onDestroy.
    write_preferences ();
    }
 
  }


//---------------------------------------------------------------------------

public static class ExplorerActivity extends FileExplorerActivity
  {
  /**
   * ExplorerActivity only supplies icons to FileExplorerActivity. It is a static nested class so
   * the system can create it from the Intent in call_menu_action.
   */
  @Override
  protected int getFileImageRes ()    { return R.drawable.file48; }

  @Override
  protected int getFolderImageRes ()  { return R.drawable.folder48; }

  @Override
  protected int getMenuImageRes ()    { return R.drawable.action_menu_white48; }
  }


//---------------------------------------------------------------------------
}

//- EOF -----------------------------------------------------------------------
