package cn.soldalix.groups.utils;

import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import org.reactivestreams.Publisher;

/**
 * Thread switching for Rx chains: the work on the io scheduler, the results on the main thread.
 */
public class RxSchedulers {

    public static class IoScheduler<T> implements ObservableTransformer<T, T>, FlowableTransformer<T, T> {

        public static <T> IoScheduler<T> create() {
            return new IoScheduler<T>();
        }

        public static <T> IoScheduler<T> transformer() {
            return new IoScheduler<T>();
        }

        public static <T> IoScheduler<T> get() {
            return new IoScheduler<T>();
        }

        /** Ends the chain when the lifecycle reaches the event. */
        public static <T, E> ObservableTransformer<T, T> bindLifecycle(final BehaviorSubject<E> lifecycle, final E event) {
            return new ObservableTransformer<T, T>() {
                @Override
                public ObservableSource<T> apply(Observable<T> upstream) {
                    return upstream.takeUntil(lifecycle.filter(new Predicate<E>() {
                        @Override
                        public boolean test(E e) {
                            return e == event;
                        }
                    }));
                }
            };
        }

        @Override
        public ObservableSource<T> apply(Observable<T> upstream) {
            return upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        }

        @Override
        public Publisher<T> apply(Flowable<T> upstream) {
            return upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        }
    }
}
