/*
 * A list of other members of a group, shown only when the identity type is "22": each member
 * becomes an inflated row with a nickname key and a name value. Rows carry their member as a tag,
 * so a click can open the nickname edit screen for that member through the host fragment. A
 * message with what 1 rebuilds the rows, but only while the host fragment is added. release
 * unregisters the content observer.
 */
package cn.soldalix.groups.ui.view;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.EditGroupNickNameFragment;
import cn.soldalix.groups.utils.HandlerContentObserver;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.List;

@SuppressWarnings("unused")
public class VShowChildView extends LinearLayout implements Handler.Callback, View.OnClickListener {

    private String groupId;
    private String identityType;
    private String userId;
    private HandlerContentObserver observer;
    private BaseFragment hostFragment;

    public VShowChildView(Context context) {
        super(context);
    }

    public VShowChildView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VShowChildView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VShowChildView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private void addChildItem(LayoutInflater inflater, ContentQueries.GroupMember member, boolean last) {
        // Inflated without attaching so the row gets this layout's params, then added explicitly
        // at the end.
        View view = inflater.inflate(R.layout.pref_item_a, this, false);
        View item = view.findViewById(R.id.item);
        item.setOnClickListener(this);
        item.setTag(member);
        TextView key = (TextView) view.findViewById(R.id.key);
        // The key text is the nickname-title format filled with the member's getCJson value, or an
        // empty string.
        key.setText(getContext().getString(R.string.v_show_child_nick_title, StringUtils.emptyIfNull(member.getCJson())));
        TextView value = (TextView) view.findViewById(R.id.value);
        value.setText(StringUtils.emptyIfNull(member.getName()));

        if (last) {
            UIAction.setBackgroundKeepPadding(item, R.drawable.bg_pref_item_divider_none);
        }

        addView(view);
    }

    private void reloadChildren() {
        // Rows are cleared first so a reload never duplicates them.
        removeAllViews();
        if (!"22".equals(identityType)) {
            setVisibility(View.GONE);
            return;
        }

        List<ContentQueries.GroupMember> children = ContentQueries.GroupMember.listOtherMembers(getContext(), groupId, userId, userId);
        // With a null list the view stays empty and keeps its previous visibility.
        if (children == null) {
            return;
        }

        setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // index is 1-based, so the last row is the one where index equals the list size; with 3
        // members the third row drops its divider.
        int index = 1;
        for (ContentQueries.GroupMember child : children) {
            addChildItem(inflater, child, index == children.size());
            index++;
        }
    }

    private void unregisterObserver() {
        if (observer != null) {
            final ContentResolver r = getContext().getContentResolver();
            r.unregisterContentObserver(observer);
        }
    }

    /** 注销内容观察者 */
    public void release() {
        unregisterObserver();
    }

    @Override
    public boolean handleMessage(Message msg) {
        BaseFragment fragment = hostFragment;
        // Messages are ignored once the host fragment is gone or detached, so rows are not rebuilt
        // for a fragment no longer shown. Returning false lets the Handler's own handleMessage run
        // as well.
        if (fragment != null && fragment.isAdded()) {
            switch (msg.what) {
                case 1:
                    reloadChildren();
                    break;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.item) {
            ContentQueries.GroupMember member = (ContentQueries.GroupMember) v.getTag();
            if (member == null) {
                return;
            }

            if (groupId != null) {
                // This local userId is the clicked member's record id and hides the userId field.
                String userId = member.getRecordId();
                Intent intent = NormalActivity.createMemberIntent(getContext(), userId, groupId,
                        member.getPersonId(), member.getName(), member.getUserType(),
                        identityType, EditGroupNickNameFragment.class);
                EditSingleText.putTextExtras(intent, ((TextView) v.findViewById(R.id.key)).getText().toString(),
                        member.getName(), getContext().getString(R.string.set_my_info_in_group_hint_name),
                        R.string.set_my_info_in_group_hint_name, getContext().getString(R.string.set_my_info_in_group_hint_name),
                        1, true, 20);
                // The intent is started through the host fragment, which must be set for the click
                // to work.
                hostFragment.startActivity(intent);
            }
        }
    }
}
