/*
 * Registers itself for a content URI and all its descendants as soon as it is constructed. It then
 * forwards each change notification to a ChangeListener until unregister is called.
 */
package cn.soldalix.groups.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;

public class UriObserver extends ContentObserver {

    public interface ChangeListener {
        void changed(boolean selfChange);
    }

    private ChangeListener callback;
    private final Context context;

    public UriObserver(Context context, Uri uri, ChangeListener callback) {
        // No Handler is given, so onChange is not posted to a looper and runs on the thread that
        // delivers the notification.
        super(null);
        this.callback = callback;
        this.context = context;
        ContentResolver resolver = context.getContentResolver();
        resolver.registerContentObserver(uri, true, this);
    }

    public void unregister() {
        context.getContentResolver().unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        if (callback != null) {
            callback.changed(selfChange);
        }
    }
}
