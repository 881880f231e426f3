// Stand-in for the maker's com.cyratia.share.app.SoftwareUpdate: a small update client. It reads
// the newest version number from http://HOST/NAME/version.txt and tells in a dialog whether it is
// newer than the installed version. The preference "update_host" overrides the host, so that the
// update server's stand-in (stubs/update-server) on this machine can take its place.
package com.cyratia.share.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyratia.share.dialog.MyDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class SoftwareUpdate {
    private static final int TIMEOUT_MS = 5000;

    private final Context context;
    private final String devel_name;
    private final String release_name;
    private final float version;
    private float remote_version = -1f;
    private String svn_revision = "";
    private String build_time = "";
    private String host = "";
    private String prefs_name;
    private String args = "";
    private String user_name;

    // The folder is where downloads would go; this client downloads nothing.
    public SoftwareUpdate(Context context, File folder, String devel_name, String release_name, float version) {
        this.context = context;
        this.devel_name = devel_name;
        this.release_name = release_name;
        this.version = version;
    }

    public void write_log(String message) {
    }

    public void error_handler(String message) {
    }

    public void set_svn_revision(String revision) {
        svn_revision = revision;
    }

    public void set_build_time(String time) {
        build_time = time;
    }

    public void set_host(String host) {
        this.host = host;
    }

    public void set_prefs_name(String name) {
        prefs_name = name;
    }

    // Extra query parameters, each starting with '&', e.g. "&ant=3.8".
    public void add_args(String more_args) {
        args += more_args;
    }

    public void set_user_name(String name) {
        user_name = name;
    }

    // Blocking HTTP GET; call it on a worker thread. A failure leaves no remote version.
    public void updateRemoteVersion() {
        remote_version = -1f;
        String name = (user_name != null) ? devel_name : release_name;
        try {
            URL url = new URL("http://" + host() + "/" + name + "/version.txt?rev="
                    + URLEncoder.encode(svn_revision, "UTF-8") + "&build="
                    + URLEncoder.encode(build_time, "UTF-8") + args);
            write_log("Update: GET " + url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                remote_version = Float.parseFloat(reader.readLine().trim());
            } finally {
                connection.disconnect();
            }
            write_log("Update: remote version " + remote_version);
        } catch (Exception e) {
            error_handler(e.toString());
        }
    }

    // Shows the result on the main thread; a version of -1 takes the fetched one. The flag is not
    // used here (the app passes false). Nothing is shown when no version is known, the failure
    // having gone to error_handler already.
    public void update_dialog(boolean flag, float available) {
        float remote = (available == -1f) ? remote_version : available;
        if (remote < 0) {
            return;
        }
        // Compared in hundredths, as the versions are versionCode * 0.01.
        boolean newer = Math.round(remote * 100) > Math.round(version * 100);
        String message = String.format(Locale.US, "Installed version: %.2f\nAvailable version: %.2f\n\n%s",
                version, remote, newer ? "A newer version is available." : "The installed version is up to date.");
        new Handler(Looper.getMainLooper()).post(() -> {
            MyDialog dialog = new MyDialog(context, "Software Update");
            dialog.setMessage(message);
            dialog.setPositiveButton("OK", null);
            dialog.show();
        });
    }

    private String host() {
        if (prefs_name == null) {
            return host;
        }
        return context.getSharedPreferences(prefs_name, Context.MODE_PRIVATE).getString("update_host", host);
    }
}
