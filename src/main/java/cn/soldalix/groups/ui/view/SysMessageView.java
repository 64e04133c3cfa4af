package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.entity.SysMessage;

/**
 * The unread system messages of a group above its message list (the reminders of type 28 have
 * their own view): one row each with its title or text and a close key. A tap on a row or on
 * its close key removes the row and tells the listener.
 */
public class SysMessageView extends LinearLayout implements View.OnClickListener {

    public interface OnSysMessageListener {
        void onSysMessageClick(SysMessage message);

        void onSysMessageDismiss(SysMessage message);
    }

    private static final int MAX_ROWS = 3;

    private OnSysMessageListener listener;

    public SysMessageView(Context context) {
        this(context, null);
    }

    public SysMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void bind(Fragment fragment, String groupId, String groupNumber, String userId, OnSysMessageListener listener) {
        this.listener = listener;
        removeAllViews();
        if (groupNumber == null || userId == null) {
            setVisibility(GONE);
            return;
        }
        Cursor c = getContext().getContentResolver().query(ClassTreeContract.SmsgUris.contentUri,
                new String[]{"msgId", "type", "title", "content", "ex", "iAction"},
                "userId=? AND gNO=? AND type<>? AND status NOT IN('d','0')",
                new String[]{userId, groupNumber, "28"}, "cTime DESC");
        if (c != null) {
            try {
                while (c.moveToNext() && getChildCount() < MAX_ROWS) {
                    SysMessage m = new SysMessage();
                    m.setId(c.getString(0));
                    m.setType(c.getString(1));
                    m.setTitle(c.getString(2));
                    m.setContent(c.getString(3));
                    String ex = c.getString(4);
                    if (ex != null && (ex.startsWith("http://") || ex.startsWith("https://"))) {
                        m.setUrl(ex);
                    }
                    m.setAction(c.getString(5));
                    addRow(m);
                }
            } finally {
                c.close();
            }
        }
        setVisibility(getChildCount() > 0 ? VISIBLE : GONE);
    }

    private void addRow(SysMessage message) {
        int pad = (int) (10 * getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad, pad, pad);
        row.setTag(message);
        row.setOnClickListener(this);
        TextView text = new TextView(getContext());
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setText(!TextUtils.isEmpty(message.getTitle()) ? message.getTitle() : message.getContent());
        row.addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        TextView close = new TextView(getContext());
        close.setText("\u00D7");
        close.setPadding(pad, 0, 0, 0);
        close.setTag(message);
        close.setOnClickListener(this);
        row.addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onClick(View v) {
        SysMessage message = (SysMessage) v.getTag();
        View row = v.getParent() == this ? v : (View) v.getParent();
        removeView(row);
        if (getChildCount() == 0) {
            setVisibility(GONE);
        }
        if (listener == null) {
            return;
        }
        if (row == v) {
            listener.onSysMessageClick(message);
        } else {
            listener.onSysMessageDismiss(message);
        }
    }
}
