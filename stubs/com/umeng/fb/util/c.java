// Stands in for com.umeng.fb.util.c of the Umeng feedback SDK 5.x (not served on Maven Central;
// an obfuscated helper): where a reply's image is kept on the device.
package com.umeng.fb.util;

import android.content.Context;

import java.io.File;

public class c {
    /** The local path of the image of the reply with this id, under the app's files dir. */
    public static String b(Context context, String replyId) {
        File dir = new File(context.getFilesDir(), "umeng_fb_images");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, replyId + ".jpg").getAbsolutePath();
    }
}
