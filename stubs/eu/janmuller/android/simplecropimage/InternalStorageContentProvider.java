// Stand-in for simple-crop-image-lib (eu.janmuller.android.simplecropimage), written for this project:
// a provider that hands out the crop's temporary photo file in the app's internal storage.
package eu.janmuller.android.simplecropimage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class InternalStorageContentProvider extends ContentProvider {
    /** The provider's address; an app sets its own authority here before the provider starts. */
    public static Uri CONTENT_URI = Uri.parse("content://eu.janmuller.android.simplecropimage.example/");
    public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";

    @Override
    public boolean onCreate() {
        try {
            File file = new File(getContext().getFilesDir(), TEMP_PHOTO_FILE_NAME);
            if (!file.exists()) {
                file.createNewFile();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(getContext().getFilesDir(), TEMP_PHOTO_FILE_NAME);
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    /** Only files are served: no rows to query. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    /** Only files are served: nothing is inserted. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
