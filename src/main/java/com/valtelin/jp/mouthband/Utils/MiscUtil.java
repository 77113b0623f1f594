package com.valtelin.jp.mouthband.Utils;

import android.content.Context;

import com.valtelin.jp.gum.common.Utils.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MiscUtil {

    /**
     * Copies the raw resource rawId into file, replacing what was there. A failed copy is only
     * logged, and the partial file is removed.
     */
    public static void installBinaryFromRaw(Context context, int rawId, File file) {
        try (InputStream in = context.getResources().openRawResource(rawId);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            L.e("installBinaryFromRaw failed: " + e);
            file.delete();
        }
    }
}
