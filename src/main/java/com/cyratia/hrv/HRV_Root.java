/*
 * Declares the shared state and the abstract operations of the activity class chain. The state
 * covers constants for request codes, menu entries, ANT states and colors, plus references to
 * widgets, charts and dialogs, and localized labels. It also holds files and writers, recording
 * statistics, configuration values and sensor connection data. Every field is package-private and
 * is read and written directly by subclasses, as edit_config in HRV_Config does with rec_interval,
 * artefact_filter and layout_mode before calling write_preferences. The initializers give the
 * values in effect until something assigns them, and a concrete subclass must implement every
 * abstract method.
 */
package com.cyratia.hrv;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyratia.share.app.Assets;
import com.cyratia.share.app.PermissionHandler;
import com.cyratia.share.app.SoftwareUpdate;
import com.cyratia.share.bluetooth.Bluetooth;
import com.cyratia.share.bluetooth.BluetoothDialog;
import com.cyratia.share.chart.BarChartView;
import com.cyratia.share.chart.LineChartView;
import com.cyratia.share.chart.PointChartView;
import com.cyratia.share.compat.Activity;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyPopupMenu;
import com.cyratia.share.system.MyThread;
import com.cyratia.share1.ant.Ant;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Timer;

// root class declaring shared variables and abstract operations
public abstract class HRV_Root extends Activity {
    static final String UPDATE_HOST = "update-server.example";

    /**
     * Style for dialogs, with the value taken from MyDialog.
     */
    static final int DIALOG_STYLE = MyDialog.STYLE_HOLO_LIGHT;

    /**
     * The four request codes are distinct from each other, so a returned result can be matched to
     * the request that started it.
     */
    static final int EXPORT_FILE_REQUEST = 666; // request code for export file dialog
    static final int SELECT_FILE_REQUEST = 777; // request code for select file dialog
    static final int SELECT_STRESS_SOUND_REQUEST = 888;
    static final int SELECT_FINISH_SOUND_REQUEST = 999;

    /**
     * Held separately from the activity; edit_config passes it when building its RadioGroup.
     */
    Context context;
    PackageManager pkgmgr;
    String app_name;
    String pkgname;
    Assets assets;
    Ant ant;
    BluetoothManager btManager;
    BluetoothAdapter btAdapter;
    Handler handler;
    CountDownTimer cdt;
    Timer timeout_timer;
    int version_code;
    String build_string;
    String antplus_plugins_version;
    String svn_revision;
    long build_time; // MS

    Button button_left, button_middle, button_right;
    LinearLayout title_bar, content_layout, hrt_layout, hrv_layout, sensor_layout, si_layout;
    LinearLayout root_layout; // the root linear layout
    RelativeLayout rr_charts;
    /**
     * edit_config recolors tv_rr_right: weak when the artefact filter is off, strong otherwise.
     */
    TextView tv_title, tv_battery, tv_sensor, tv_rr_left, tv_rr_right, tv_hrate_title, tv_hrate, tv_rr_avg, tv_hrate_avg, tv_rr_min, tv_hrate_min, tv_rr_max, tv_hrate_max, tv_stat;
    TextView tv_sdnn, tv_pnn50, tv_rmssd, tv_lnrmssd, tv_sd1, tv_sd2, tv_sd_ratio, tv_score, tv_si_title, tv_si;
    ProgressBar progress_sensor;
    ImageButton but_menu;
    BarChartView bar_chart1;
    PointChartView point_chart1;
    LineChartView line_chart1;

    MyPopupMenu options_menu, developer_menu;
    /**
     * Starts null until the recordings list dialog is created.
     */
    MyDialog recording_list_diag = null;
    PermissionHandler permission_handler;
    SoftwareUpdate sw_update;
    BluetoothDialog bt_dialog;

    /**
     * These labels have no initializer, so they stay null until assigned; edit_config uses several
     * of them as titles and button texts.
     */
    String string_about, string_ok, string_cancel, string_continue, string_keep;
    String string_reset, string_done, string_discard, string_delete, string_delete_all_recordings, string_really_delete_all_recordings, string_exit;
    String string_language, string_recordings, string_incomplete_recording, string_ongoing_recording, string_playback;
    String string_rr_values, string_histogram, string_hrv_analysis, string_stop, string_stop_discard;
    String string_clear_history, string_delete_recording, string_delete_recordings;
    String string_discard_recording, string_disconnect_reset, string_save_recording, string_stop_recording;
    String string_bluetooth, string_bt_sensors, string_bt_restart_service, string_bt_connect_sensor, string_no_sensors_detected, string_sensor_disconnected, string_sensor_not_connected, string_disconnect_device, string_disconnect, string_finish_app;
    String string_ant_sensors, string_ant_restart, string_ant_connect_sensor, string_ant_lost_connection, string_ant_not_available;
    String string_recording, string_recording_interval, string_stress_alarm_limit, string_continuous_recording, string_automatic_start, string_play_finish_sound;
    String string_year_of_birth, string_artefact_filter, string_artefacts, string_description, string_bin_width, string_settings, string_off;
    String string_download, string_edit, string_share, string_export, string_export_recordings, string_load;
    String string_select_sound, string_reset_preferences, string_display_mode, string_light, string_dark;

    final static String PREFS_NAME = "HRV-MonitorPrefsFile";

    /**
     * ant_hr_state starts at ANT_UNDEFINED, a value separate from ANT_STOPPED.
     */
    final static int ANT_UNDEFINED = -1;
    final static int ANT_STOPPED = 0;
    final static int ANT_SCANNING = 1;
    final static int ANT_CONNECTED = 2;

    // menu definitions
    final static int MENU_ABOUT = 0;
    /**
     * The ids run from 0 to 16 without gaps, 17 entries in all, so each menu choice has its own
     * value.
     */
    final static int MENU_KNOWLEDGE = 1;
    final static int MENU_SETTINGS = 2;
    final static int MENU_APP_INFO = 3;
    final static int MENU_APP_FOLDER = 4;
    final static int MENU_RESET = 5;
    final static int MENU_UPDATE = 6;
    final static int MENU_ANT = 7;
    final static int MENU_HISTORY = 8;
    final static int MENU_BLUETOOTH = 9;
    final static int MENU_DISCONNECT = 10;
    final static int MENU_SHOWLOG = 11;
    final static int MENU_CRASH = 12;
    final static int MENU_SOUND = 13;
    final static int MENU_CHARTS = 14;
    final static int MENU_LANGUAGE = 15;
    final static int MENU_EXIT = 16;

    /**
     * The colors are ARGB ints with alpha 0xff, so all eight are opaque.
     */
    final static int RED = 0xffe00020;
    final static int BLUE = 0xff244896;
    final static int LIGHTRED = 0xffff6040;
    final static int DARKRED = 0xffa50010;
    final static int LIGHTBLUE = 0xff77aaff;
    final static int GREEN = 0xff008020;
    final static int DARKGREEN = 0xff007000;
    final static int DARKBLUE = 0xff003060;

    /**
     * None of these file fields has an initializer, so each starts null.
     */
    File program_folder, rr_folder, playback_file, current_rr_file, tmp_folder, backup_folder, log_folder, history_file_txt, history_file_csv, log_file, artefact_file, history_backup, todo_file, rnotes_file;
    FileWriter rr_writer = null, log_writer = null, artefact_writer = null;

    boolean developer_mode = false;
    String language = "English";
    float client_version = 0;
    /**
     * year_of_birth can copy year_of_birth_def because field initializers run in declaration
     * order, so both start at 1980.
     */
    int year_of_birth_def = 1980, year_of_birth = year_of_birth_def;
    ArrayList<HrvData> recording_list = new ArrayList<HrvData>();
    /**
     * -1 lies outside every list index, so no recording is active at start.
     */
    int active_rec_item = -1;
    int screen_width, screen_height;

    String permission_requested = "";

    // configurable layout colors
    boolean dark_layout = false;
    /**
     * The mode numbers follow HRV_Config, where 0 is light, 1 is dark and 2 is auto; the default 2
     * preselects the auto radio button.
     */
    int layout_mode = 2;
    int title_bar_bg = BLUE, text_clr_strong = 0xff303030, text_clr_medium = 0xff505050, text_clr_weak = 0xff707070;
    /**
     * chart_line_fill_clr has alpha 0x0c, a nearly transparent black, unlike the opaque colors
     * beside it.
     */
    int hrt_text_clr = BLUE, hrv_text_clr = GREEN, chart_bar_clr = 0xff7777ff, chart_line_fill_clr = 0x0c000000, chart_line_clr = LIGHTRED, chart_point_clr = 0xff7777ff;
    int si_text_clr = RED;

    boolean hr_sensor_enabled = true;

    String csv_separator = ";";

    int ant_available = 1;
    int ant_device_count = 0;
    int ant_restart_count = 0;
    boolean ant_report_not_installed = false;
    ArrayList<String> ant_hr_device_list = new ArrayList<String>();
    int ant_hr_state = ANT_UNDEFINED;
    String ant_connect_name = "";
    int ant_connect_count = 0;
    String ant_battery_status = "";

    String rec_date_string = "", rec_time_string = "";
    int cur_hrate = 0, min_hrate = 0, max_hrate = 0, num_hrate = 0;
    float sum_hrate = 0, avg_hrate = 0;

    /**
     * Intervals are in seconds and shown as mm:ss, running from 60 to 600 in steps of 10 with 120
     * as the default and starting value. edit_config maps position p to p*10+60, so 600 is
     * position 54.
     */
    int rec_interval_def = 120;
    int rec_interval = 120;
    int rec_interval_min = 60;
    int rec_interval_max = 600;
    int rec_interval_prec = 10;

    /**
     * Stored as a fraction: 0.25 is 25 percent, which is slider position 21 in edit_config, and 0
     * means off.
     */
    float artefact_filter_def = 0.25f;
    float artefact_filter = 0.25f;

    int tick_seconds = -1;
    int hrv_time = 0;
    int hrv_artefacts = 0;
    float hrv_rr = 0;
    float hrv_min_rr = 0, hrv_max_rr = 0, hrv_avg_rr = 0;
    int hrv_total_time = 0;
    float hrv_score = 0, hrv_sdnn = 0, hrv_pnn50 = 0, hrv_rmssd = 0, hrv_lnrmssd = 0, hrv_sd1 = 0, hrv_sd2 = 0, hrv_sd_ratio = 0;

    float hrv_si = 0; // stress index
    /**
     * edit_config passes its off label for the stress alarm slider, whose lowest position is 0,
     * matching this default.
     */
    int stress_index_limit = 0, stress_alarm_count = 0, stress_alarm_trigger = 3;

    int rr_bin_width_def = 10;
    int rr_bin_width = 10;
    int chart_max_y = 4;
    int chart_cols = 16;
    /**
     * chart_high_index can use chart_cols because it is declared earlier on the line; with 875 and
     * 16 columns of 25 it comes to 875+400 = 1275.
     */
    int chart_low_index = 875, chart_high_index = chart_low_index + chart_cols*25;
    /**
     * recording gates edit_config: while it is true, a new interval is stored in the field but not
     * passed to rr_vector.
     */
    boolean sliding_interval = false, auto_start = false, play_finish_sound = true, recording = false;
    RRVector rr_vector; // recorded rr interval vector to count number of values

    int playback_delay = 0;

    /**
     * bt_hrt starts null until a connection object is assigned.
     */
    Bluetooth bt_hrt = null;
    String bt_connect_address = "", bt_connect_name = "", bt_battery_status = "";
    int bt_connect_state = 0;
    String bt_device_name = "";

    boolean bt_hrate_filter = true; // check for failures in delta rr values in hr mode
    boolean bt_auto_connect = true;

    /**
     * Both sounds default to the system's default notification sound, matching their titles.
     */
    Uri sound_alarm_uri = Settings.System.DEFAULT_NOTIFICATION_URI;
    String sound_alarm_title = "Default Notification";
    Uri sound_finish_uri = Settings.System.DEFAULT_NOTIFICATION_URI;
    String sound_finish_title = "Default Notification";

    abstract void init_language();

    // utility functions
    abstract void reset_preferences();

    abstract void load_preferences();

    abstract void write_preferences();

    abstract String format(String format, final Object... args);

    /**
     * edit_config builds all its spacing from DipToPixels(10).
     */
    abstract int DipToPixels(float dip);

    abstract void log(String str);

    abstract void beep();

    abstract void playSound(Uri sound_uri);

    /**
     * edit_config calls this with the title "Stress Alarm" or "End of Recording".
     */
    abstract void select_sound(String title);

    abstract String copyFile(File source, File dest);

    abstract void shareFile(File file);

    // copy recordings from external app folder to public downloads on shared storage
    abstract void copyFileToDownloads(File file);

    abstract void setTextColor(View view, int color, float alpha);

    abstract void disable_button(Button button, String title);

    abstract void enable_button(Button button, String title);

    abstract void showToast(final String text);

    abstract void showToastLong(final String text);

    abstract void showToast1(final String text);

    abstract void showToast(final String text, boolean dark_layout, final boolean show_long);

    abstract void init_charts();

    /**
     * edit_config calls this only after layout_mode changes, before write_preferences.
     */
    abstract void layout_config();

    abstract void start_webview(String url);

    abstract void acknowledge(String title, CharSequence message);

    abstract void acknowledge(String title, CharSequence message, boolean exit_button);

    // management of recording list
    abstract void read_recording_list();

    abstract void write_recording_list();

    abstract void recording_list_dialog();

    abstract void clear_history_dialog(final BaseAdapter adapter);

    abstract void delete_recording_dialog(int list_pos, final BaseAdapter adapter);

    abstract void export_list_dialog();

    abstract void export_recording_dialog(int list_pos, final BaseAdapter adapter);

    abstract void edit_recording_dialog(int list_pos, final BaseAdapter adapter);

    /**
     * edit_config attaches the page "settings.html" to its dialog.
     */
    abstract void addHelpButton(MyDialog dialog, String page);

    abstract void language_dialog();

    abstract void about_dialog();

    abstract void init_options_menu(View parent);

    // bluetooth & ant
    abstract void bluetooth_dialog();

    abstract void ant_dialog();

    abstract void initAnt(boolean start_scanning);

    abstract void antDisconnect();

    abstract void initBT();

    // launch single bluetooth service for connection
    abstract void btConnect(String name, String address, int timeout);

    abstract void btDisconnect();

    abstract void handleHREvent(int hrate);

    abstract boolean handleRREvent(int value);

    abstract void set_sensor_line(CharSequence text, int color, int typeface, boolean progress);

    abstract void disconnect_dialog();

    abstract void update_sensor_line();

    abstract void antRestart(String message);

    abstract void antScanAndConnect(String device_number);

    abstract void ant_lost_connection_dialog();

    // recording
    abstract void update_display();

    abstract void update_charts();

    abstract void start_recording();

    abstract void stop_recording_dialog();

    abstract void recompute_values(HrvData recording); // recompute values according to checked artefact filter

    abstract void save_recording_dialog();

    abstract void finish_recording();

    abstract void save_recording();

    // reset all values and pointers to initial state
    abstract void reset_recording();

    // config
    abstract void edit_config();

    // time to min:sec
    abstract String time_to_ms(int seconds);

    /**
     * Two overloads, one of which also takes a MyThread, as replay_rr_values does.
     */
    abstract void load_rr_values(File file, HrvData recording);

    abstract void load_rr_values(final MyThread thread, final File file, HrvData recording);

    abstract void replay_rr_values(final MyThread thread, final File file);

    /**
     * Playback can start either from a stored HrvData entry or directly from a file.
     */
    abstract void playback_rr_values(HrvData recording);

    abstract void playback_rr_values(File file);

    abstract void finish_playback();

    abstract void show_text_file(File text_file, int update_msec);

    abstract void open_knowledge_base();

    // exit dialog to ask user for confirmation when exiting app
    abstract void exit_dialog();
}
