package cn.soldalix.groups.logic.content;

import android.net.Uri;

import eu.janmuller.android.simplecropimage.InternalStorageContentProvider;

/**
 * Points the crop library's content URI at this app's provider authority before the provider starts.
 */
public class CustomInternalStorageContentProvider extends InternalStorageContentProvider {

    @Override
    public boolean onCreate() {
        InternalStorageContentProvider.CONTENT_URI = Uri.parse("content://cn.soldalix.classtree");
        return super.onCreate();
    }
}
