package org.ixdelor.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

/**
 * Turns a picked image Uri into a file path.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * file:// gives its path; content:// gives the MediaStore _data column (null when the provider
     * has none); a Uri with no scheme gives its path.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null)
            return null;
        String scheme = uri.getScheme();
        if (scheme == null || "file".equalsIgnoreCase(scheme))
            return uri.getPath();
        if ("content".equalsIgnoreCase(scheme)) {
            Cursor cursor = null;
            try {
                String[] projection = {MediaStore.Images.Media.DATA};
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    return cursor.getString(index);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Error obteniendo ruta de " + uri, ex);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            return null;
        }
        return uri.getPath();
    }
}
