/*
 * Adapts an image loader callback so the loader holds the real ImageLoadingListener only through a
 * weak reference. Each of the four callbacks reads the reference and forwards the same arguments
 * while the listener is still reachable. Once it has been garbage-collected, callbacks are dropped
 * without error, so a pending image load does not keep the listener, or anything it references, in
 * memory.
 */
package cn.soldalix.groups.utils;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;

import java.lang.ref.WeakReference;

/**
 * 所有传入的监听器都应该有全局的变量，防止调用的onCompleted之前，监听器已经被回收
 */
public class WeakImageListener implements com.nostra13.universalimageloader.core.listener.ImageLoadingListener {

    /**
     * Set once in the constructor; a null listener makes every callback a no-op.
     */
    private WeakReference<com.nostra13.universalimageloader.core.listener.ImageLoadingListener> listenerRef;

    public WeakImageListener(com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener) {
        this.listenerRef = new WeakReference<com.nostra13.universalimageloader.core.listener.ImageLoadingListener>(listener);
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        // The referent is read into a local first so it cannot be cleared between the null check
        // and the call.
        com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener = listenerRef.get();
        if (listener != null) {
            listener.onLoadingStarted(imageUri, view);
        }
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener = listenerRef.get();
        if (listener != null) {
            listener.onLoadingFailed(imageUri, view, failReason);
        }
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener = listenerRef.get();
        if (listener != null) {
            listener.onLoadingComplete(imageUri, view, loadedImage);
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener = listenerRef.get();
        if (listener != null) {
            listener.onLoadingCancelled(imageUri, view);
        }
    }
}
