package ru.branetia.autolog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers shared by the card screens: resolving a gallery pick, copying files into the app's
 * folders and opening a stored file in another app.
 */
public class Utils {

    /**
     * Path of the file behind a gallery content Uri, read from the MediaStore DATA column. When the
     * resolver gives no row, the Uri's own path is returned.
     */
    public static String getRealPathFromURI(Uri uri, Context context) {
        // The query is made in a try block: a missing DATA column makes getColumnIndexOrThrow
        // throw, and the caught exception leaves path null so the Uri's own path is used.
        String path = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed whether or not a row was read or the query threw.
            if (cursor != null)
                cursor.close();
        }
        if (path == null)
            path = uri.getPath();
        return path;
    }

    /**
     * Name of the file behind a Uri, read from the provider's DISPLAY_NAME column. When the
     * resolver gives none, the last segment of the Uri's path is returned.
     */
    public static String getFileNameFromURI(Uri uri, Context context) {
        // This fallback is computed first so that a provider returning no row or a null name still
        // gives a result.
        String name = new File(uri.getPath()).getName();
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null)
                name = cursor.getString(0);
            cursor.close();
        }
        return name;
    }

    /**
     * The input stream opened here is closed by myCopyFileFromUri, also when opening dst fails.
     */
    public static void myCopyFile(File src, File dst) throws IOException {
        myCopyFileFromUri(new FileInputStream(src), dst);
    }

    /**
     * Copies the stream into the file, writing over it, and closes both.
     */
    public static void myCopyFileFromUri(InputStream in, File dst) throws IOException {
        OutputStream out = null;
        try {
            // FileOutputStream truncates an existing dst, so a file of the same name is replaced.
            out = new FileOutputStream(dst);
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 at end of stream, which ends the loop; the 8192-byte buffer is only
            // a chunk size.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            if (out != null)
                out.close();
        }
    }

    /**
     * Opens the file in an app that handles its type, chosen by the file's extension. Without such
     * an app a message is shown.
     */
    public static void openFileExt(File file, Context context) {
        String name = file.getName();
        String mimeType = null;
        // Only the part after the last dot counts: "a.tar.GZ" gives "gz". It is lowercased for the
        // extension lookup.
        if (name.lastIndexOf('.') >= 0)
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        if (mimeType == null)
            mimeType = "*/*";

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), mimeType);
        // NEW_TASK lets this start from a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Нет приложения для открытия файла", Toast.LENGTH_LONG).show();
        }
    }
}
