// Stand-in for the maker's com.cyratia.share.compat.Activity: the app's base activity, which colours
// the frame around the content.
package com.cyratia.share.compat;

import android.view.Window;
import android.view.WindowManager;

public class Activity extends android.app.Activity {
    /** Colours the frame around the content, the status and the navigation bar, with frame_color. */
    public void adjustContentView(int frame_color) {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(frame_color);
        window.setNavigationBarColor(frame_color);
    }
}
