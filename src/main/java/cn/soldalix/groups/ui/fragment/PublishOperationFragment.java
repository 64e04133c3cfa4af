/*
 * Lists the publishable entry types for a group and opens the publish screen for the one chosen.
 * onCreate reads the group and message-type arguments. onActivityCreated then queries matching
 * entries for the current user into the adapter. onItemClick starts PublishMessage with request
 * code 1, and a RESULT_OK for that code closes this screen as well.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.adapter.KeyValueAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;

/**
 * 在列表中提供各种发布类型
 */
@FragmentName("PublishOperationFragment")
public class PublishOperationFragment extends BaseListFragment<ContentQueries.AppEntry> {

    /**
     * The group fields are read from the arguments and only passed on unchanged to the
     * PublishMessage intent.
     */
    private String groupId;

    private String groupNumber;

    private String groupName;

    private String groupType;

    /**
     * Filters the entry query in onActivityCreated.
     */
    private String messageType;

    @Override
    protected int getItemLayoutResId() {
        return R.layout.pref_item_a;
    }

    @Override
    protected int getTitleResId() {
        return R.string.publish_operation_title;
    }

    @Override
    protected CharSequence getItemText(ContentQueries.AppEntry contentValues) {
        return StringUtils.nullToEmpty(contentValues.getName());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ArrayList<ContentQueries.AppEntry> list = ContentQueries.AppEntry.queryByPIdOfType(getActivity(), getCurrentUserId(), messageType);
        KeyValueAdapter<ContentQueries.AppEntry> adapter = getAdapter();
        adapter.setData(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores results that arrive after the fragment is detached.
        if (!isAdded()) {
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            // Request code 1 is the one onItemClick uses. A successful publish therefore finishes
            // this chooser too.
            case 1:
                finishCurrent();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // getArguments must be non-null here. Any missing key leaves its field null.
        groupId = bundle.getString("group_id");
        groupNumber = bundle.getString("group_number");
        groupName = bundle.getString("group_name");
        groupType = bundle.getString("group_type");
        messageType = bundle.getString("message_type");
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // The adjusted position is used only to ignore taps on header rows. The entry is fetched
        // with the raw position, because a ListView's getItemAtPosition already counts headers.
        int newPosition = position;
        if (l instanceof ListView) {
            newPosition -= ((ListView) l).getHeaderViewsCount();
            if (newPosition < 0) {
                return;
            }
        }

        ContentQueries.AppEntry entry = (ContentQueries.AppEntry) l.getItemAtPosition(position);
        if (entry != null) {
            String msgType = entry.getType();
            // Entries with no type are ignored on tap.
            if (!StringUtils.isEmpty(msgType)) {
                Intent intent = PublishMessage.createIntentWithMessageType(getActivity(), groupId,
                        groupNumber, groupName, groupType, msgType);
                startActivityForResult(intent, 1);
            }
        }
    }
}
