package cn.soldalix.groups.utils;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;

import java.lang.ref.WeakReference;

/**
 * 所有传入的监听器都应该有全局的变量，防止调用的onCompleted之前，监听器已经被回收
 */
public class WeakImageListener implements d.c.a.b.m.a_2 {

    /**
     * Held weakly, so once the caller drops its own reference, callbacks stop silently.
     */
    private WeakReference<d.c.a.b.m.a_2> listenerRef;

    public WeakImageListener(d.c.a.b.m.a_2 listener) {
        this.listenerRef = new WeakReference<d.c.a.b.m.a_2>(listener);
    }

    @Override
    public void a(String imageUri, View view) {
        // Each callback is forwarded only while the referent is still alive.
        d.c.a.b.m.a_2 listener = listenerRef.get();
        if (listener != null) {
            listener.a(imageUri, view);
        }
    }

    @Override
    public void a(String imageUri, View view, FailReason failReason) {
        d.c.a.b.m.a_2 listener = listenerRef.get();
        if (listener != null) {
            listener.a(imageUri, view, failReason);
        }
    }

    @Override
    public void a(String imageUri, View view, Bitmap loadedImage) {
        d.c.a.b.m.a_2 listener = listenerRef.get();
        if (listener != null) {
            listener.a(imageUri, view, loadedImage);
        }
    }

    @Override
    public void b(String imageUri, View view) {
        d.c.a.b.m.a_2 listener = listenerRef.get();
        if (listener != null) {
            listener.b(imageUri, view);
        }
    }
}
