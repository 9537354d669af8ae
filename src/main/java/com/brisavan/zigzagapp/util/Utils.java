package com.brisavan.zigzagapp.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

    public static boolean isCameraAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Reads a photo file as Base64 (Base64.DEFAULT). Runs off the main thread: on failure it posts
     * onError to the main thread and returns null.
     */
    public static String loadPhotoFromSD(Context context, String path, Runnable onError) {
        try {
            return toBase64(new FileInputStream(path));
        } catch (IOException e) {
            return fail(e, onError);
        }
    }

    /**
     * As above for a content Uri; a Uri with no scheme or a file one is read as a path.
     */
    public static String loadPhotoFromSD(Context context, Uri uri, Runnable onError) {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return loadPhotoFromSD(context, uri.getPath(), onError);
        }
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("No stream for " + uri);
            }
            return toBase64(in);
        } catch (IOException e) {
            return fail(e, onError);
        }
    }

    /**
     * The file path the media store keeps for a content Uri, or null.
     */
    public static String getPath(Context context, Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(projection[0])) : null;
        } finally {
            cursor.close();
        }
    }

    private static String toBase64(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            if (out.size() == 0) {
                throw new IOException("Empty photo");
            }
            return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
        } finally {
            in.close();
        }
    }

    private static String fail(Exception e, Runnable onError) {
        Logger.e("Utils", "loadPhotoFromSD", e);
        new Handler(Looper.getMainLooper()).post(onError);
        return null;
    }
}
