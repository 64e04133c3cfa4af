/*
 * Adds two rules to AsyncTaskLoader: stopping cancels any running load, and after
 * rollbackContentChanged the next takeContentChanged returns true once, whatever the base flag
 * says.
 */
package cn.soldalix.groups.logic.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

public abstract class RollbackableLoader<D> extends AsyncTaskLoader<D> {

	private boolean rolledBack;

	public RollbackableLoader(Context context) {
		super(context);
	}

	@Override
	protected void onStopLoading() {
		super.onStopLoading();
		cancelLoad();
	}

	@Override
	public void rollbackContentChanged() {
		super.rollbackContentChanged();
		rolledBack = true;
	}

	@Override
	public boolean takeContentChanged() {
		boolean taken = rolledBack || super.takeContentChanged();
		rolledBack = false;
		return taken;
	}	
}
