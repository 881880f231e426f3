// Stand-in for the maker's com.cyratia.share.dialog.MyPopupMenu: a popup list of rows (icon and label);
// a click on a row closes the menu and hands the row's position and id to callMenuAction.
package com.cyratia.share.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class MyPopupMenu extends PopupWindow {
    private static int style = MyDialog.STYLE_HOLO_LIGHT;

    private final Context context;
    private final LinearLayout list;
    private View anchor;
    private int padding = 8;
    private float text_size = 18;

    public static void setStyle(int new_style) {
        style = new_style;
    }

    public MyPopupMenu(Context context) {
        super(context);
        this.context = context;
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        setContentView(list);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundColor(style == MyDialog.STYLE_HOLO_DARK ? 0xff303030 : 0xfff4f4f4);
        setOnDismissListener(new OnDismissListener() {
            public void onDismiss() {
                dismissHandler();
            }
        });
    }

    /** Called with the clicked row's position and id. */
    public void callMenuAction(View view, int position, int id) {
    }

    /** Called when the menu closes. */
    public void dismissHandler() {
    }

    public void setAnchorView(View anchor) {
        this.anchor = anchor;
    }

    /** Padding of each row, in dp. */
    public void setPadding(int padding) {
        this.padding = padding;
    }

    public void setTextSize(float text_size) {
        this.text_size = text_size;
    }

    public void setBackgroundColor(int color) {
        setBackgroundDrawable(new ColorDrawable(color));
    }

    public void add(String label, int icon, int id) {
        addRow(label, icon, style == MyDialog.STYLE_HOLO_DARK ? 0xffdddddd : 0xff303030, id);
    }

    /** A row without icon in text_color; flags are Menu's flags (Menu.NONE). */
    public void add(String label, int flags, int text_color, int id) {
        addRow(label, 0, text_color, id);
    }

    private void addRow(String label, int icon, int text_color, final int id) {
        final LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int pixels = (int) (padding * context.getResources().getDisplayMetrics().density + 0.5f);
        row.setPadding(pixels * 2, pixels, pixels * 2, pixels);
        if (icon != 0) {
            ImageView image = new ImageView(context);
            image.setImageResource(icon);
            image.setPadding(0, 0, pixels * 2, 0);
            row.addView(image);
        }
        TextView text = new TextView(context);
        text.setText(label);
        text.setTextSize(text_size);
        text.setTextColor(text_color);
        row.addView(text);
        final int position = list.getChildCount();
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Closed first, so callMenuAction has the last word over dismissHandler.
                dismiss();
                callMenuAction(row, position, id);
            }
        });
        list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Shows the menu below its anchor. */
    public void show() {
        showAsDropDown(anchor);
    }

    /** Shows the menu at x, y of the anchor's window. */
    public void show(int x, int y) {
        showAtLocation(anchor, Gravity.TOP | Gravity.START, x, y);
    }
}
