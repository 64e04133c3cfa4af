/*
 * Shows the people who approved or praised something, passed in as JSON, using the member grid of
 * GroupMembersFragment2 with this class supplying each label and icon. The data_type argument
 * decides both how the JSON is parsed and how each item is read later, so the two must agree: 1
 * means approval items and any other value means praise entries. Tapping an icon opens that
 * person's details, but only when the person belongs to the group this screen was opened for.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

@FragmentName("CommendPersonsFragment")
public class CommendPersonsFragment extends GroupMembersFragment2 implements GroupMembersFragment2.MemberLabelProvider {

    private String groupNumber;
    /**
     * Set once from the arguments before any item is bound; getLabel and getIconUrl cast every
     * item according to it.
     */
    private int dataType;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle data = getArguments();
        // Without arguments or JSON there is nothing to show, so the screen closes.
        if (data == null) {
            finishCurrent();
            return;
        }

        if (data.containsKey("group_number")) {
            groupNumber = data.getString("group_number");
        }

        String json = data.getString("json_string");
        if (StringUtils.isEmpty(json)) {
            finishCurrent();
            return;
        }

        dataType = data.getInt("data_type", 0);
        List<Object> items;
        // Gson needs the TypeToken to know the element class of the list; a parse error is logged
        // and handled like an empty list.
        if (dataType == 1) {
            Type type = new TypeToken<ArrayList<MessageDetail.ApprovalItem>>() {
            }.getType();
            try {
                items = GsonUtil.getGson().fromJson(json, type);
            } catch (Exception e) {
                FileLogger.errorWithThrowable("CommendPersonsFragment", "fromJson error", e);
                items = null;
            }
            // An empty or unreadable list leaves the screen open with no members bound.
            if (items == null || items.isEmpty()) {
                return;
            }
        } else {
            Type type = new TypeToken<ArrayList<PraiseInfo>>() {
            }.getType();
            try {
                items = GsonUtil.getGson().fromJson(json, type);
            } catch (Exception e) {
                FileLogger.errorWithThrowable("CommendPersonsFragment", "fromJson error", e);
                items = null;
            }
            if (items == null || items.isEmpty()) {
                return;
            }
        }

        setEditable(true);
        bindMembers(items, this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // Each icon's tag holds the item it shows. That item's group must equal this screen's
            // group number, otherwise the tap does nothing.
            case R.id.icon: {
                Object tag = v.getTag();
                if (tag == null) {
                    return;
                }

                String userId;
                String groupId;
                String userName;
                if (tag instanceof MessageDetail.ApprovalItem) {
                    MessageDetail.ApprovalItem info = (MessageDetail.ApprovalItem) tag;
                    if (!StringUtils.isSameValue(info.getGroupNumber(), groupNumber)) {
                        return;
                    }
                    userId = info.getPersonId();
                    groupId = groupNumber;
                    userName = info.getPersonName();
                } else if (tag instanceof PraiseInfo) {
                    PraiseInfo info = (PraiseInfo) tag;
                    if (!StringUtils.isSameValue(info.getGroupId(), groupNumber)) {
                        return;
                    }
                    // Praise entries store the user id as a number, so it is turned into a string
                    // for the detail intent.
                    userId = String.valueOf(info.getUserId());
                    groupId = groupNumber;
                    userName = info.getName();
                } else {
                    return;
                }

                startActivity(NormalActivity.createUserDetailIntent(getActivity(), userId, groupId, userName, false));
            }
            break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * Supplies the commend persons title string to the base class.
     */
    @Override
    protected String popFragment() {
        return getString(R.string.commend_persons_title);
    }

    /**
     * The cast follows dataType, so every bound item must be of the kind that data_type named when
     * the list was parsed.
     */
    @Override
    public String getLabel(Object item) {
        return dataType == 1 ?((MessageDetail.ApprovalItem) item).getPersonName(): ((PraiseInfo) item).getName();
    }

    @Override
    public String getIconUrl(Object item) {
        return dataType == 1 ?((MessageDetail.ApprovalItem) item).getPersonAvatar(): ((PraiseInfo) item).getAvatar();
    }
}
