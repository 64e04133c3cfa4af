/*
 * Generic form of the same cache-and-reload cycle for a single result of any type. A result is
 * passed to releaseResult when it arrives after reset, when its load is cancelled, and when the
 * cached result is dropped at reset.
 */
package cn.soldalix.groups.logic.loader;

import android.content.Context;
import android.support.v4.content.Loader;

public abstract class ObjectLoader<D> extends RollbackableLoader<D> {
	
	protected D result;
	private Loader<D>.ForceLoadContentObserver observer;

	public ObjectLoader(Context context) {
		super(context);
	}
	
	protected Loader<D>.ForceLoadContentObserver createObserver() {
	    return null;
	}
	
	/**
	 * Does nothing here; override it to free what a result holds. A cached result is not released
	 * when it is redelivered, only when it is discarded.
	 */
	protected void releaseResult(D result) {
	}
	
	@Override
	public void deliverResult(D data) {
		if (isReset()) {
            if (data != null) {
            	releaseResult(data);
            }
            return;
        }
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
	}
	
	@Override
	public void onCanceled(D data) {
	    super.onCanceled(data);
	    if (data != null) {
	    	releaseResult(data);
	    }
	}
	
	protected boolean needsLoad() {
	    return takeContentChanged() || result == null;
	}
	
	@Override
	protected void onReset() {
	    super.onReset();
	    if (observer != null) {
	        getContext().getContentResolver().unregisterContentObserver(observer);
	        observer = null;
	    }
	    stopLoading();
	    if (result != null) {
	    	releaseResult(result);
	    }
	    result = null;
	}
	
	@Override
	protected void onStartLoading() {
	    if (result != null) {
	    	deliverResult(result);
	    }
	    if (observer == null) {
	        observer = createObserver();
	    }
	    if (needsLoad()) {
	        forceLoad();
	    }
	}
}
