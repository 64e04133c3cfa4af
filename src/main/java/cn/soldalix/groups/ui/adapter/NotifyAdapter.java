package cn.soldalix.groups.ui.adapter;

import android.content.Context;

/** The notices of the list under a group's messages: the rows of {@link NotifyListAdapter}, without likes. */
public class NotifyAdapter extends NotifyListAdapter {

    public NotifyAdapter(Context context) {
        super(context, false);
    }
}
