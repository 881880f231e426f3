// Stand-in for the maker's com.cyratia.share.activity.FileViewerActivity: shows a text file (the extra
// file_name) under a title bar with its name, scrollable; with the extra update_msec > 0 it reads the
// file again at that period while it is shown. Also builds the screen of the package's other activities.
package com.cyratia.share.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyratia.share.dialog.MyDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class FileViewerActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private File file;
    private int updateMsec;
    private TextView textView;

    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            textView.setText(readFile());
            handler.postDelayed(this, updateMsec);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        file = new File(getIntent().getStringExtra("file_name"));
        updateMsec = getIntent().getIntExtra("update_msec", 0);
        textView = new TextView(this);
        textView.setTextColor(MyDialog.textColor());
        textView.setPadding(16, 8, 16, 16);
        textView.setText(readFile());
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(newScreen(this, file.getName(), scrollView));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (updateMsec > 0) {
            handler.postDelayed(update, updateMsec);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(update);
    }

    private String readFile() {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
        } catch (IOException e) {
            return e.getMessage();
        }
        return text.toString();
    }

    // A screen of this package's activities: a title bar over the content, in MyDialog's current style.
    static LinearLayout newScreen(Activity activity, String title, View content) {
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(MyDialog.backgroundColor());
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextSize(20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(MyDialog.textColor());
        titleView.setPadding(16, 16, 16, 16);
        screen.addView(titleView);
        View line = new View(activity);
        line.setBackgroundColor(MyDialog.textColor());
        screen.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
        screen.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return screen;
    }
}
