/*
 * Same caching and reload cycle as ListLoader, for HashMap results. Subclasses must supply the
 * observer, which is created on the first start and unregistered on reset. Maps discarded after
 * reset, cancelled, or cached at reset are cleared in place.
 */
package cn.soldalix.groups.logic.loader;

import android.content.Context;
import android.support.v4.content.Loader;

import java.util.HashMap;

public abstract class MapLoader<K, V> extends RollbackableLoader<HashMap<K, V>> {

	private HashMap<K, V> result;
	private Loader<HashMap<K, V>>.ForceLoadContentObserver observer;
	
	public MapLoader(Context context) {
		super(context);
	}

	protected abstract Loader<HashMap<K, V>>.ForceLoadContentObserver createObserver();
	
	@Override
	public void deliverResult(HashMap<K, V> data) {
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
	public void onCanceled(HashMap<K, V> data) {
	    super.onCanceled(data);
	    if (data != null) {
	    	data.clear();
	    }
	}
	
	/**
	 * takeContentChanged is evaluated first and consumes the flag, so a pending change is cleared
	 * even when no map is cached.
	 */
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
