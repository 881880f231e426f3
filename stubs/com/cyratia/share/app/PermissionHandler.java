// Stand-in for the maker's com.cyratia.share.app.PermissionHandler: checks and requests the runtime
// permissions that the app adds, and tells the user when some were refused.
package com.cyratia.share.app;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.cyratia.share.dialog.MyDialog;

import java.util.ArrayList;

public class PermissionHandler {
    static final int REQUEST_CODE = 1;

    private final Activity activity;
    private final String app_name;
    private final ArrayList<String> permissions = new ArrayList<>();
    private String language = "English";

    public PermissionHandler(Activity activity, String app_name) {
        this.activity = activity;
        this.app_name = app_name;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void add(String permission) {
        if (!permissions.contains(permission))
            permissions.add(permission);
    }

    /** The number of added permissions that are not granted. */
    public int check_permissions() {
        return missing().size();
    }

    public void request_permissions() {
        activity.requestPermissions(missing().toArray(new String[0]), REQUEST_CODE);
    }

    /** True when every permission of the request was granted; else message is shown to the user. */
    public boolean handle_results(String message, String[] requested, int[] grant_results) {
        boolean all_granted = grant_results.length > 0;
        for (int result : grant_results)
            all_granted &= result == PackageManager.PERMISSION_GRANTED;
        if (all_granted)
            return true;
        MyDialog dialog = new MyDialog(activity, app_name + (language.equals("Deutsch") ? ": Berechtigungen" : ": Permissions"));
        dialog.setMessage(message);
        dialog.setPositiveButton("OK", null);
        dialog.show();
        return false;
    }

    private ArrayList<String> missing() {
        ArrayList<String> list = new ArrayList<>();
        for (String permission : permissions)
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                list.add(permission);
        return list;
    }
}
