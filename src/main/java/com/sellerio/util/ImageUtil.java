/*
 * Helpers for picked pictures: decode a file downsampled to about a requested size, turn a gallery
 * Uri into a file path, and encode a Bitmap as Base64 JPEG text. decodeSampledBitmapFromFile first
 * reads only the bounds, then uses calculateInSampleSize to pick the power of two for the real
 * decode.
 */
package com.sellerio.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * 图片工具：按尺寸采样解码、取图片路径、Base64编码
 */
public class ImageUtil {

    /**
     * 计算采样率：宽高都不小于要求尺寸时取最大的2的幂
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0 && (height > reqHeight || width > reqWidth)) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Doubles while half the size divided by the factor still meets both targets, so the
            // decoded image stays at least as large as asked: 4000x3000 asked at 1000x750 goes 1,
            // 2, then 4, decoding to 1000x750.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * 按要求尺寸采样解码文件，文件不可读时返回null
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight and allocates
        // no pixels.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 由图库返回的Uri取本地文件路径，取不到时返回""
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath() == null ? "" : uri.getPath();
        }
        String path = "";
        Cursor cursor = null;
        try {
            // Other schemes are looked up in the DATA column through the content resolver; a null
            // cursor, no row, a missing column or any exception leaves the empty string.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (index >= 0 && cursor.getString(index) != null) {
                    path = cursor.getString(index);
                }
            }
        } catch (Exception e) {
            path = "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    /**
     * 图片压缩为JPEG后Base64编码
     */
    public static String Bitmap2StrByBase64(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        // NO_WRAP keeps the whole encoded text on one line.
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    }
}
