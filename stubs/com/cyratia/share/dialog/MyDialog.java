// Stand-in for the maker's com.cyratia.share.dialog.MyDialog: a dialog built in code, with a title bar
// (optional icon buttons), a message, custom views in a vertical layout and two buttons, in a light
// or dark style.
package com.cyratia.share.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

public class MyDialog extends Dialog {
    public static final int STYLE_HOLO_LIGHT = 0;
    public static final int STYLE_HOLO_DARK = 1;

    private static int style = STYLE_HOLO_LIGHT;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinearLayout root, title_bar, content, button_bar;
    private final TextView title_view, message_view;
    private Button positive_button, negative_button;
    private boolean auto_dismiss = true, auto_scroll = true, built = false;

    public static void setStyle(int new_style) {
        style = new_style;
    }

    public static boolean isDark() {
        return style == STYLE_HOLO_DARK;
    }

    public static int textColor() {
        return isDark() ? 0xffdddddd : 0xff303030;
    }

    public static int backgroundColor() {
        return isDark() ? 0xff202020 : 0xfff4f4f4;
    }

    public MyDialog(Context context) {
        this(context, "");
    }

    public MyDialog(Context context, String title) {
        super(context, isDark() ? android.R.style.Theme_Holo_Dialog_NoActionBar : android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(backgroundColor());

        title_bar = new LinearLayout(context);
        title_bar.setGravity(Gravity.CENTER_VERTICAL);
        title_bar.setBackgroundColor(isDark() ? 0xff003060 : 0xff244896);
        title_view = new TextView(context);
        title_view.setTextColor(0xffffffff);
        title_view.setTextSize(MyDialogFragment.TITLE_TEXT_SIZE);
        title_view.setTypeface(null, Typeface.BOLD);
        title_view.setPadding(dip(12), dip(8), dip(12), dip(8));
        title_bar.addView(title_view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        setTitle(title);

        message_view = newTextView();
        message_view.setTextSize(MyDialogFragment.MESSAGE_TEXT_SIZE);
        message_view.setPadding(dip(12), dip(10), dip(12), dip(4));
        message_view.setVisibility(View.GONE);

        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        button_bar = new LinearLayout(context);
        button_bar.setGravity(Gravity.END);
    }

    @Override
    public void setTitle(CharSequence title) {
        title_view.setText(title);
        title_view.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public TextView getTitleView() {
        return title_view;
    }

    public void setMessage(String message) {
        message_view.setText(message);
        message_view.setVisibility(View.VISIBLE);
    }

    /** Left margin of the message, in dp. */
    public void setLeftMargin(int margin) {
        message_view.setPadding(dip(12 + margin), message_view.getPaddingTop(), message_view.getPaddingRight(), message_view.getPaddingBottom());
    }

    public void setView(View view) {
        content.removeAllViews();
        addView(view);
    }

    public void addView(View view) {
        content.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Padding around the custom views, in dp. */
    public void setViewPadding(int padding) {
        setViewPadding(padding, padding, padding, padding);
    }

    public void setViewPadding(int left, int top, int right, int bottom) {
        content.setPadding(dip(left), dip(top), dip(right), dip(bottom));
    }

    public void setBackgroundColor(int color) {
        root.setBackgroundColor(color);
    }

    public TextView newTextView() {
        return styled(new TextView(getContext()));
    }

    public EditText newEditText() {
        return styled(new EditText(getContext()));
    }

    public CheckBox newCheckBox() {
        return styled(new CheckBox(getContext()));
    }

    public RadioButton newRadioButton() {
        return styled(new RadioButton(getContext()));
    }

    private <T extends TextView> T styled(T view) {
        view.setTextColor(textColor());
        return view;
    }

    public SeekBar addSeekBar(LinearLayout layout, String title, int value, int min, int max, String unit, String off_label, SeekBar.OnSeekBarChangeListener listener) {
        return addSeekBar(layout, title, value, min, max, 1, unit, off_label, listener);
    }

    /**
     * Adds a titled SeekBar to layout. Its progress is (value - min) / step, at least 0; its label
     * shows min + progress * step in the unit ("mm:ss", "%" or ""), or off_label at progress 0.
     */
    public SeekBar addSeekBar(LinearLayout layout, final String title, int value, final int min, int max, final int step, final String unit, final String off_label, final SeekBar.OnSeekBarChangeListener listener) {
        final TextView label = newTextView();
        label.setTextSize(17);
        final SeekBar seek_bar = new SeekBar(getContext());
        seek_bar.setMax((max - min) / step);
        SeekBar.OnSeekBarChangeListener change = new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int progress, boolean from_user) {
                int current = min + progress * step;
                String text = unit.equals("mm:ss") ? String.format("%d:%02d", current / 60, current % 60)
                        : unit.equals("%") ? current + " %" : String.valueOf(current);
                if (progress == 0 && off_label != null)
                    text = off_label;
                label.setText(title + ":  " + text);
                if (listener != null)
                    listener.onProgressChanged(bar, progress, from_user);
            }

            public void onStartTrackingTouch(SeekBar bar) {
                if (listener != null)
                    listener.onStartTrackingTouch(bar);
            }

            public void onStopTrackingTouch(SeekBar bar) {
                if (listener != null)
                    listener.onStopTrackingTouch(bar);
            }
        };
        seek_bar.setProgress(Math.max(0, (value - min) / step));
        seek_bar.setOnSeekBarChangeListener(change);
        change.onProgressChanged(seek_bar, seek_bar.getProgress(), false);
        layout.addView(label);
        layout.addView(seek_bar);
        return seek_bar;
    }

    public void setPositiveButton(String label, DialogInterface.OnClickListener listener) {
        positive_button = newButton(label, listener, BUTTON_POSITIVE);
    }

    public void setNegativeButton(String label, DialogInterface.OnClickListener listener) {
        negative_button = newButton(label, listener, BUTTON_NEGATIVE);
    }

    public Button getPositiveButton() {
        return positive_button;
    }

    public Button getNegativeButton() {
        return negative_button;
    }

    private Button newButton(String label, final DialogInterface.OnClickListener listener, final int which) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setTextColor(textColor());
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (listener != null)
                    listener.onClick(MyDialog.this, which);
                if (auto_dismiss)
                    dismiss();
            }
        });
        return button;
    }

    public void setAutoDismiss(boolean auto_dismiss) {
        this.auto_dismiss = auto_dismiss;
    }

    public void setAutoScroll(boolean auto_scroll) {
        this.auto_scroll = auto_scroll;
    }

    public void setTitleButton(int icon, DialogInterface.OnClickListener listener) {
        title_bar.addView(newIconButton(icon, listener));
    }

    public void setTitleButtonLeft(int icon, DialogInterface.OnClickListener listener) {
        title_bar.addView(newIconButton(icon, listener), 0);
    }

    private ImageButton newIconButton(int icon, final DialogInterface.OnClickListener listener) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(icon);
        button.setBackground(null);
        button.setPadding(dip(6), dip(4), dip(6), dip(4));
        if (listener != null)
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    listener.onClick(MyDialog.this, BUTTON_NEUTRAL);
                }
            });
        return button;
    }

    /** Adds a view to the title bar, after the title text. */
    protected void addTitleView(View view) {
        title_bar.addView(view, title_bar.indexOfChild(title_view) + 1);
    }

    @Override
    public void show() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(this::show);
            return;
        }
        if (!built) {
            built = true;
            root.addView(title_bar);
            root.addView(message_view);
            View body = content;
            if (auto_scroll) {
                ScrollView scroll = new ScrollView(getContext());
                scroll.addView(content);
                body = scroll;
            }
            root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            if (negative_button != null)
                button_bar.addView(negative_button);
            if (positive_button != null)
                button_bar.addView(positive_button);
            root.addView(button_bar);
            setContentView(root);
        }
        super.show();
    }

    /** Shows the dialog filling the screen; the size is set once show() has set the content. */
    public void show_fullscreen() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(this::show_fullscreen);
            return;
        }
        show();
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void dismiss() {
        if (Looper.myLooper() != Looper.getMainLooper())
            handler.post(this::dismiss);
        else
            super.dismiss();
    }

    private int dip(int value) {
        return (int) (value * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
}
