/*
 * Loads, off the main thread, the strings that ContentQueries.GroupInfo2.getActiveNumbers returns
 * for one user. It reloads whenever anything at or below GUris.gUri changes.
 */
package cn.soldalix.groups.logic.loader;

import android.content.ContentResolver;
import android.content.Context;

import cn.soldalix.groups.logic.content.ClassTreeContract.GUris;
import cn.soldalix.groups.logic.content.ContentQueries;

import java.util.ArrayList;

public class ContactListLoader extends ListLoader<String>{
	
    protected String userId;
    
	public ContactListLoader(Context context, String userId) {
		super(context);
        this.userId = userId;
        // Reloads triggered by change notifications are spaced at least 500 ms apart.
        setUpdateThrottle(500);
	}

    @Override
    protected ForceLoadContentObserver createObserver() {
        ForceLoadContentObserver observer = new ForceLoadContentObserver();
        ContentResolver cr = getContext().getContentResolver();
        // Passing true also delivers notifications for URIs below gUri, not just gUri itself.
        cr.registerContentObserver(GUris.gUri, true, observer);
        return observer;
    }

  @Override
    public ArrayList<String> loadInBackground() {
      return ContentQueries.GroupInfo2.getActiveNumbers(getContext(), userId);
  }
}
