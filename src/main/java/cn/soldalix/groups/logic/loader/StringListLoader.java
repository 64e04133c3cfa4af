/*
 * Loads the string list that ContentQueries.MessageExt.getDisturbOnIds returns for the given key.
 * It reloads at most every 500 ms when anything under MdUris.contentUri changes.
 */
package cn.soldalix.groups.logic.loader;

import android.content.Context;
import android.support.v4.content.Loader;

import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;

import java.util.ArrayList;

public class StringListLoader extends ListLoader<String> {

    /**
     * Read on each background load, so a change reaches the next reload.
     */
    protected String key;
    
    public StringListLoader(Context context, String key) {
        super(context);
        this.key = key;
        setUpdateThrottle(500);
    }

    @Override
    protected Loader<ArrayList<String>>.ForceLoadContentObserver createObserver() {
       
        ForceLoadContentObserver observer = new ForceLoadContentObserver();
        getContext().getContentResolver().registerContentObserver(
                ClassTreeContract.MdUris.contentUri, true, observer);

        return observer;
    }

    @Override
    public ArrayList<String> loadInBackground() {
        return ContentQueries.MessageExt.getDisturbOnIds(getContext(), key);
    }
}
