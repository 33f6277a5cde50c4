package com.sellerio.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * 拍照与从相册选图
 */
public class PermissionUtil {
    /** 拍照的requestCode */
    private static final int TAKE_PHOTOS = 3;
    /** 相册选图的requestCode */
    private static final int READ_PHOTOS = 4;

    /**
     * 相机拍照，照片存到外部存储根目录的image.jpg
     */
    public static void takePhotos(Activity activity) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/image.jpg"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The output goes to the camera app as ClipData with write permission, so the system
            // keeps the file itself instead of swapping in a media-store entry.
            intent.setClipData(ClipData.newRawUri("", output));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        activity.startActivityForResult(intent, TAKE_PHOTOS);
    }

    /**
     * 从相册选一张图片，结果的data.getData()为图片Uri
     */
    public static void readPhotos(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, READ_PHOTOS);
    }
}
