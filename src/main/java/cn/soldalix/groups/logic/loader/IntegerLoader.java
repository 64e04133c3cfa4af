/*
 * Keeps the last Integer delivered and hands it back on each start, reloading only when content
 * changed or nothing is cached. The subclass creates and registers the observer; it is built on
 * the first start and unregistered on reset, which also drops the cached value.
 */
package cn.soldalix.groups.logic.loader;

import android.content.Context;
import android.support.v4.content.Loader;

public abstract class IntegerLoader extends RollbackableLoader<Integer> {

	private Integer result;
	private Loader<Integer>.ForceLoadContentObserver observer;

	public IntegerLoader(Context context) {
		super(context);
	}

	protected abstract Loader<Integer>.ForceLoadContentObserver createObserver();
	
	/**
	 * A result arriving after reset is dropped; one arriving while stopped is cached for the next
	 * start.
	 */
	@Override
	public void deliverResult(Integer data) {
		if (isReset()) {
            return;
        }
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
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
