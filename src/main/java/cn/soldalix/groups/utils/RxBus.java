/*
 * Provides one process-wide event bus. post pushes an object into a serialized PublishSubject, and
 * each subscriber gets only events of its requested class, delivered on the Android main thread.
 * Subscribers see only events posted after they subscribe and stop receiving once the returned
 * Disposable is disposed.
 */
package cn.soldalix.groups.utils;

import io.reactivex.annotations.NonNull;

public class RxBus {

    private final io.reactivex.subjects.Subject<Object> subject;

    /**
     * Volatile together with the double check below makes sure the instance is created once and is
     * seen fully built by other threads.
     */
    private static volatile RxBus instance;

    private RxBus() {
        subject = io.reactivex.subjects.PublishSubject.create().toSerialized();
    }

    public static RxBus getInstance() {
        if (instance == null) {
            synchronized (RxBus.class) {
                if (instance == null) {
                    instance = new RxBus();
                }
            }
        }
        return instance;
    }

    public <T> io.reactivex.disposables.Disposable subscribe(Class<T> clazz, io.reactivex.functions.Consumer<T> onNext) {
        // ofType also delivers instances of subclasses of clazz.
        return subject.ofType(clazz).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(onNext);
    }

    /**
     * Events are forwarded only while subject.hasObservers() returns true. Otherwise they are dropped.
     */
    public void post(@NonNull Object event) {
        if (subject.hasObservers()) {
            subject.onNext(event);
        }
    }
}
