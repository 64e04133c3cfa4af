/*
 * Base fragment that fans each lifecycle callback out to an optional list of
 * FragmentLifecycleListener objects and publishes lifecycle events to an RxJava BehaviorSubject
 * for binding streams. Each hook calls super first, then the listeners, then emits its event.
 * Disposables added through addDisposable are cleared when the view is destroyed. Toast helpers
 * forward to the host activity, which must be a ToastActivity.
 */
package cn.soldalix.groups.ui.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.SafetyFragment;

import cn.soldalix.groups.utils.RxSchedulers;
import cn.soldalix.groups.utils.rxutil.wrap.RxFragmentLifeCycle;

import java.util.ArrayList;

/**
 * Fragment的基础类
 */
@SuppressLint("ValidFragment")
abstract class LifecycleFragment extends SafetyFragment implements ResponseCallback {

    // Fragment的生命周期监听接口列表
    private ArrayList<FragmentLifecycleListener> listeners;
    /**
     * BehaviorSubject keeps the latest event, so a stream bound late still sees the current state.
     * ATTACH, CREATE, START, RESUME, PAUSE, STOP, DESTROY_VIEW, DESTROY and DETACH are emitted;
     * the other hooks emit nothing.
     */
    final io.reactivex.subjects.BehaviorSubject<RxFragmentLifeCycle> lifecycleSubject = io.reactivex.subjects.BehaviorSubject.create();
    /**
     * Created lazily by addDisposable, and stays null if nothing was ever added.
     */
    private io.reactivex.disposables.CompositeDisposable disposables;

    /**
     * Skipped when the fragment is not attached. Otherwise the host is cast to ToastActivity, so
     * any other host type throws ClassCastException.
     */
    public void showLongToast(int resId) {
        if (!isAdded()) {
            return;
        }
        ((ToastActivity) getActivity()).showLongToast(resId);
    }

    public void showShortToast(int resId) {
        if (!isAdded()) {
            return;
        }
        ((ToastActivity) getActivity()).showShortToast(resId);
    }

    /**
     * Hands the shared lifecycle subject and the chosen event to
     * RxSchedulers.IoScheduler.bindLifecycle and returns its transformer, for use with compose.
     */
    public <T> io.reactivex.ObservableTransformer<T, T> bindUntilEvent(@NonNull RxFragmentLifeCycle event) {
        return RxSchedulers.IoScheduler.bindLifecycle(lifecycleSubject, event);
    }

    /**
     * The CompositeDisposable is built on first use. clear in onDestroyView disposes the held
     * items but keeps the container usable, so later additions still work.
     */
    public void addDisposable(io.reactivex.disposables.Disposable d) {
        if(disposables == null) {
            disposables = new io.reactivex.disposables.CompositeDisposable();
        }
        disposables.add(d);
    }

    @Override
    public void showLongToast(CharSequence text) {
        if (!isAdded()) {
            return;
        }
        // Strings containing this fixed marker text are dropped instead of shown. Other
        // CharSequence types, such as styled text, are never checked.
        if((text instanceof String) && ((String) text).contains("TOKEN\u4fe1\u606f\u9519\u8bef")) {
            return;
        }
        ((ToastActivity) getActivity()).showLongToast(text);
    }

    public void showShortToast(CharSequence text) {
        if (!isAdded()) {
            return;
        }
        // Same marker filter as the long toast.
        if((text instanceof String) && ((String) text).contains("TOKEN\u4fe1\u606f\u9519\u8bef")) {
            return;
        }
        ((ToastActivity) getActivity()).showShortToast(text);
    }

    /**
     * Notifies listeners only; no Rx event is emitted for this stage.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (listeners != null && !listeners.isEmpty()) {
            for (FragmentLifecycleListener listener : listeners) {
                listener.onActivityCreated(this, savedInstanceState);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (listeners != null && !listeners.isEmpty()) {

            // The attachment check applies only when listeners exist. With none, the method just
            // returns after super.
            if (!isAdded()) {
                return;
            }

            for (FragmentLifecycleListener listener : listeners) {
                listener.onActivityResult(this, requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (listeners != null && !listeners.isEmpty()) {
            for (FragmentLifecycleListener listener : listeners) {
                listener.onAttach(this, activity);
            }
        }
        // Here and in the hooks below, the event is emitted only after every listener has been
        // called.
        lifecycleSubject.onNext(RxFragmentLifeCycle.ATTACH);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // CREATE is emitted without notifying listeners.
        lifecycleSubject.onNext(RxFragmentLifeCycle.CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listeners != null) {
            if (!listeners.isEmpty()) {
                for (FragmentLifecycleListener listener : listeners) {
                    listener.onDestroy(this);
                }
            }
            // The list is emptied after the last notification, so a destroyed fragment holds no
            // listener references.
            listeners.clear();
        }
        lifecycleSubject.onNext(RxFragmentLifeCycle.DESTROY);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (listeners != null && !listeners.isEmpty()) {
            for (FragmentLifecycleListener listener : listeners) {
                listener.onDestroyView(this);
            }
        }
        lifecycleSubject.onNext(RxFragmentLifeCycle.DESTROY_VIEW);
        // Runs after DESTROY_VIEW has been emitted. It is skipped when addDisposable was never
        // called.
        if(disposables != null) {
            disposables.clear();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (listeners != null && !listeners.isEmpty()) {
            for (FragmentLifecycleListener listener : listeners) {
                listener.onDetach(this);
            }
        }
        lifecycleSubject.onNext(RxFragmentLifeCycle.DETACH);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (listeners != null && !listeners.isEmpty()) {
            for (FragmentLifecycleListener listener : listeners) {
                listener.onPause(this);
            }
        }
        lifecycleSubject.onNext(RxFragmentLifeCycle.PAUSE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listeners != null && !listeners.isEmpty()) {
            for (FragmentLifecycleListener listener : listeners) {
                listener.onResume(this);
            }
        }
        lifecycleSubject.onNext(RxFragmentLifeCycle.RESUME);
    }

    /**
     * Saving and restoring state are passed to listeners but emit no Rx event.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (listeners != null && !listeners.isEmpty()) {
            for (FragmentLifecycleListener listener : listeners) {
                listener.onSaveInstanceState(this, outState);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (listeners != null && !listeners.isEmpty()) {
            for (FragmentLifecycleListener listener : listeners) {
                listener.onStart(this);
            }
        }
        // START and later RESUME are emitted again on each return to the foreground, so the
        // subject's latest value moves back and forth between states.
        lifecycleSubject.onNext(RxFragmentLifeCycle.START);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (listeners != null && !listeners.isEmpty()) {
            for (FragmentLifecycleListener listener : listeners) {
                listener.onStop(this);
            }
        }
        lifecycleSubject.onNext(RxFragmentLifeCycle.STOP);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (listeners != null && !listeners.isEmpty()) {
            for (FragmentLifecycleListener listener : listeners) {
                listener.onViewStateRestored(this, savedInstanceState);
            }
        }
    }
}
