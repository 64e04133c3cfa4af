package cn.soldalix.groups.ui.fragment;

import android.content.Intent;

import cn.soldalix.groups.ui.adapter.PrefItemAdapter2;

/**
 * A list to pick one item from, each row with a title and a subtitle; the pick goes back as the
 * screen's result.
 */
public abstract class BaseGradeFragment<T> extends BaseListFragment2<T> {

    protected abstract String getItemSubtitle(T item);

    @Override
    protected String getItemValue(T item) {
        return getItemSubtitle(item);
    }

    protected PrefItemAdapter2<T> getItemAdapter() {
        return getAdapter();
    }

    /** Closes the screen with the pick as its result. */
    protected void finishWithResult(Intent data) {
        setResultAndFinish(data);
    }
}
