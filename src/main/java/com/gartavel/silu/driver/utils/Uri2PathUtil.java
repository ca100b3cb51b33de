/*
 * Turns a file: or content: Uri into a filesystem path when one can be found.
 */
package com.gartavel.silu.driver.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class Uri2PathUtil {

    /**
     * The file behind uri: a file: Uri's path, a content: Uri's MediaStore data column; null when
     * it has none.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            // Try-with-resources closes the cursor and skips a null one; an empty cursor falls
            // through to null, and a provider without the data column throws.
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                }
            }
        }
        // Other schemes, such as http, end here.
        return null;
    }
}
