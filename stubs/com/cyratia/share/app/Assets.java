// Stand-in for the maker's com.cyratia.share.app.Assets: reads and copies the app's asset files.
package com.cyratia.share.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Assets {
    private final Context context;

    public Assets(Context context) {
        this.context = context;
    }

    /** The number an asset holds, or default_value when the asset is missing or holds no number. */
    public long getLong(String name, long default_value) {
        try {
            return Long.parseLong(getString(name));
        } catch (NumberFormatException e) {
            return default_value;
        }
    }

    /** The asset's text, trimmed; "" when it cannot be read. */
    public String getString(String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8").trim();
        } catch (IOException e) {
            return "";
        }
    }

    /** Copies the asset to dest, replacing it; false when that fails. */
    public boolean copyFile(String name, File dest) {
        try (InputStream in = context.getAssets().open(name); OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
    }
}
