// Stand-in for the maker's com.cyratia.share.dialog.MyDialogFragment: here it only holds the text sizes
// (sp) that MyDialog's title and message take.
package com.cyratia.share.dialog;

public class MyDialogFragment {
    public static int TITLE_TEXT_SIZE = 20;
    public static int MESSAGE_TEXT_SIZE = 16;
}
