// Stand-in for the maker's com.cyratia.share.dialog.MyToast: a toast with its own text and background
// colours.
package com.cyratia.share.dialog;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

public class MyToast {
    private final Context context;
    private final String text;
    private int text_color = 0xff000000, background_color = 0xffe8e8e8;

    public MyToast(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    public void setTextColor(int color) {
        text_color = color;
    }

    public void setBackgroundColor(int color) {
        background_color = color;
    }

    public void show() {
        show(Toast.LENGTH_SHORT);
    }

    public void show_long() {
        show(Toast.LENGTH_LONG);
    }

    // The toast is made here, on the thread that shows it, which must have a looper.
    private void show(int duration) {
        TextView view = new TextView(context);
        view.setId(android.R.id.message);
        view.setText(text);
        view.setTextColor(text_color);
        view.setBackgroundColor(background_color);
        view.setTextSize(16);
        view.setPadding(24, 12, 24, 12);
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(duration);
        toast.show();
    }
}
