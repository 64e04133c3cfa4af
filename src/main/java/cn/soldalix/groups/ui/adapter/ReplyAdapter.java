package cn.soldalix.groups.ui.adapter;

import android.content.Context;

/**
 * The reply list under a message detail; rows as {@link ReplyListAdapter}.
 */
public class ReplyAdapter extends ReplyListAdapter {

    public ReplyAdapter(Context context, boolean showPraise) {
        super(context, showPraise);
    }
}
