/*
 * Shows a contact's memo name above the list of groups this contact shares with the user. onCreate
 * reads person_id. onViewCreated moves the header view out of the layout and into the list as a
 * header. onActivityCreated shows the locally stored name first, then requests the memo name and
 * the shared relations. Responses with id 272 fill the list from RelationResult, and responses
 * with id 273 replace the memo name from UserNicknameResp. Tapping the memo row opens
 * EditSingleText with request code 1, and its returned text is written back. Tapping a group row
 * opens that member's detail screen.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.OperatorInfo;
import cn.soldalix.groups.logic.transport.data.RelationResult;
import cn.soldalix.groups.logic.transport.data.UserNicknameResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.PrefItemAdapter2;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.List;

/**
 * 联系人备注
 */
@FragmentName("PersonMemoInfoFragment")
public class PersonMemoInfoFragment extends BaseListFragment2<RelationResult.RelationMember> {

    /**
     * Taken from the "person_id" argument. It stays null when there are no arguments.
     */
    private String personId;
    /**
     * Filled from three sources: the local name query, the server nickname and the edit screen's
     * result.
     */
    private TextView memoNameView;

    @Override
    protected String getItemTitle(RelationResult.RelationMember object) {
        return object.getGroupName();
    }

    @Override
    protected String getItemValue(RelationResult.RelationMember object) {
        return object.getName();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The current memo text is passed as the starting value, and the edited result returns
        // through onActivityResult with request code 1.
        if (id == R.id.memo_name_layout) {
            Intent intent = EditSingleText.newPersonIntent(getActivity(), personId);
            EditSingleText.putTextExtras(intent, getString(R.string.person_memo_info_memo_name), memoNameView.getText().toString(),
                    getString(R.string.edit_person_memo_name_hint), R.string.edit_person_memo_name_err_empty, null, 1, false, 12);
            startActivityForResult(intent, 1);
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.person_memo_info;
    }

    @Override
    protected int getTitleResId() {
        return R.string.person_memo_info_title;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.person_memo_info_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        View header = view.findViewById(R.id.header);
        memoNameView = (TextView) header.findViewById(R.id.memo_name);
        header.findViewById(R.id.memo_name_layout).setOnClickListener(this);
        ((ViewGroup) header.getParent()).removeView(header);
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        // Marked not selectable with null data. Header taps therefore don't count as item clicks,
        // and the memo row relies on its own click listener.
        listView.addHeaderView(header, null, false);
        ((TextView) header.findViewById(R.id.section_title)).setText(R.string.person_memo_info_relations);
        UIAction.addListFooterSpace(listView);
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId == 272) {
            RelationResult data = (RelationResult) response.getData();
            // On success the list is refreshed and the method returns. A failure falls through to
            // the error message at the end.
            if (data != null && data.getCode() == 1) {
                List<RelationResult.RelationMember> relations = data.getRelations();
                PrefItemAdapter2<RelationResult.RelationMember> adapter = getAdapter();
                adapter.setData(relations);
                adapter.notifyDataSetChanged();
                return;
            }
        } else if (requestId == 273) {
            UserNicknameResp data = (UserNicknameResp) response.getData();
            if (data != null && data.getCode() == 1) {
                OperatorInfo userInfo = data.getUserNickname();
                if (userInfo != null) {
                    String nickname = userInfo.getNickname();
                    // A successful reply with no nickname keeps the current text and shows no
                    // error.
                    if (nickname != null) {
                        memoNameView.setText(nickname);
                        return;
                    }
                }
                return;
            }
        } else {
            super.handleResponse(response);
            return;
        }
        // Reached only when a 272 or 273 response is missing or has a code other than 1.
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        // The locally stored name is shown first so the field is not blank while the network call
        // runs. The server nickname overwrites it later.
        String personName = ContentQueries.PersonNameQuery.getPersonName(getActivity(), personId, userId);
        if (personName != null) {
            memoNameView.setText(personName);
        }

        ensureHandler();
        GroupManager manager = new GroupManager(getActivity().getApplicationContext());
        manager.getPersonMemoName(personId, userId, new WeakRefResponseListener(this));

        // 联系人的群组信息
        manager.getCommonRelationsByPersonId(personId, new WeakRefResponseListener(this));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The header was added with null data, so its position yields null here and the method
        // returns.
        Object object = parent.getItemAtPosition(position);
        RelationResult.RelationMember user = (RelationResult.RelationMember) object;
        if (user == null) {
            return;
        }
        String groupId = user.getGroupId();
        Long userId = user.getUserId();
        // Both ids are needed to build the member detail intent. Rows lacking either do nothing.
        if (StringUtils.isEmpty(groupId) || userId == null) {
            return;
        }
        startActivity(NormalActivity.createMemberDetailIntent(getActivity(), String.valueOf(userId), groupId, "", false));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        // Cancelled edits, or results without data, go to the superclass unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 1: {
                String memo = data.getStringExtra("text");
                // A missing "text" extra clears the field to an empty string rather than showing
                // "null".
                memoNameView.setText(StringUtils.nullToEmpty(memo));
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            personId = args.getString("person_id");
        }
    }
}
