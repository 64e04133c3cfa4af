/*
 * Disposes each given RxJava Disposable that is not yet disposed and skips null entries; a null or
 * empty argument does nothing.
 */
package cn.soldalix.groups.utils;

/**
 * 释放所有的Disposable
 */
public class DisposableUtil {

    public static void disposeAll(io.reactivex.disposables.Disposable... disposables) {
        if (disposables != null && disposables.length > 0) {
            for (io.reactivex.disposables.Disposable disposable : disposables) {
                if (disposable != null && !disposable.isDisposed()) {
                    disposable.dispose();
                }
            }
        }
    }
}
