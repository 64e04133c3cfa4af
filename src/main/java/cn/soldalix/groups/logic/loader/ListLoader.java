/*
 * Base for loaders whose result is an ArrayList: it caches the last list, redelivers it on start,
 * and reloads when content changed or nothing is cached. Lists that are discarded after reset,
 * cancelled, or cached at reset are cleared in place, so callers must not keep them past a reset.
 */
package cn.soldalix.groups.logic.loader;

import android.content.Context;
import android.support.v4.content.Loader;

import java.util.ArrayList;

public abstract class ListLoader<D> extends RollbackableLoader<ArrayList<D>> {
	
	protected ArrayList<D> result;
	private Loader<ArrayList<D>>.ForceLoadContentObserver observer;

	public ListLoader(Context context) {
		super(context);
	}
	
	/**
	 * Returning null leaves observer null, so createObserver is asked again on every start.
	 */
	protected Loader<ArrayList<D>>.ForceLoadContentObserver createObserver() {
	    return null;
	}
	
	@Override
	public void deliverResult(ArrayList<D> data) {
		if (isReset()) {
            if (data != null) {
            	data.clear();
            }
            return;
        }
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
	}
	
	@Override
	public void onCanceled(ArrayList<D> data) {
	    super.onCanceled(data);
	    if (data != null) {
	    	data.clear();
	    }
	}
	
	protected boolean needsLoad() {
	    return takeContentChanged() || result == null;
	}
	
	/**
	 * Presets the data. 
	 */
	public void setResult(ArrayList<D> result) {
	    this.result = result;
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
	    	result.clear();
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
