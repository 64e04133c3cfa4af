package cn.soldalix.groups.utils;

/**
 * 释放所有的Disposable
 */
public class DisposableUtil {

    /**
     * Skips a null array, null entries and handles that are already disposed.
     */
    public static void disposeAll(io.reactivex.x.b_2... disposables) {
        if (disposables != null && disposables.length > 0) {
            for (io.reactivex.x.b_2 disposable : disposables) {
                if (disposable != null && !disposable.isDisposed()) {
                    disposable.dispose();
                }
            }
        }
    }
}
