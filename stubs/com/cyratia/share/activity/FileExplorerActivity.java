// Stand-in for the maker's com.cyratia.share.activity.FileExplorerActivity: lists a folder (the extra
// file_path) with its subfolders first, then its files, and a ".." row up to the parent. A tap on a folder
// opens it; a tap on a file returns RESULT_OK with file_path and select_mode "Load"; a file's menu icon
// offers "Load" and the extras select_name1 and select_name2 (when given) and returns the chosen one.
// Subclasses give the icons.
package com.cyratia.share.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyratia.share.dialog.MyDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public abstract class FileExplorerActivity extends Activity {
    protected abstract int getFileImageRes();

    protected abstract int getFolderImageRes();

    protected abstract int getMenuImageRes();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFolder(new File(getIntent().getStringExtra("file_path")));
    }

    private void showFolder(File folder) {
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        if (folder.getParentFile() != null) {
            list.addView(newRow(folder.getParentFile(), ".."));
        }
        File[] files = folder.listFiles();
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files, Comparator.comparing((File file) -> !file.isDirectory()).thenComparing(File::getName));
        for (File file : files) {
            list.addView(newRow(file, file.getName()));
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(list);
        setContentView(FileViewerActivity.newScreen(this, folder.getPath(), scrollView));
    }

    // A row: the icon, the name and, for a file, the menu icon. The row's tag is its file.
    private View newRow(final File file, String name) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(16, 8, 16, 8);
        row.setTag(file);
        ImageView icon = new ImageView(this);
        icon.setImageResource(file.isDirectory() ? getFolderImageRes() : getFileImageRes());
        row.addView(icon);
        TextView nameView = new TextView(this);
        nameView.setText(name);
        nameView.setTextSize(18);
        nameView.setTextColor(MyDialog.textColor());
        nameView.setPadding(16, 0, 16, 0);
        row.addView(nameView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (file.isDirectory()) {
            row.setOnClickListener(view -> showFolder(file));
        } else {
            row.setOnClickListener(view -> select(file, "Load"));
            ImageView menuIcon = new ImageView(this);
            menuIcon.setImageResource(getMenuImageRes());
            menuIcon.setColorFilter(MyDialog.textColor());
            menuIcon.setOnClickListener(view -> showMenu(view, file));
            row.addView(menuIcon);
        }
        return row;
    }

    private void showMenu(View anchor, final File file) {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add("Load");
        for (String key : new String[] {"select_name1", "select_name2"}) {
            String selectName = getIntent().getStringExtra(key);
            if (selectName != null) {
                menu.getMenu().add(selectName);
            }
        }
        menu.setOnMenuItemClickListener(item -> {
            select(file, item.getTitle().toString());
            return true;
        });
        menu.show();
    }

    private void select(File file, String mode) {
        setResult(RESULT_OK, new Intent().putExtra("file_path", file.getPath()).putExtra("select_mode", mode));
        finish();
    }
}
