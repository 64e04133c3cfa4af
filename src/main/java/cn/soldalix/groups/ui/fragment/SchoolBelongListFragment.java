/*
 * Lists items titled by their `getObj` text, in single-choice mode and without a value column.
 * Group managers also get a header with a search field. Searching by name sends request 266, and a
 * found school opens its detail screen. The fragment also registers a content observer on the
 * class-tree URI for the lifetime of its view; the observer posts what=1 to `handler22`, whose
 * callback returns false for every message.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.SchoolResponse;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.HandlerContentObserver;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

/**
 * 获取所属机构
 */

@FragmentName("SchoolBelongListFragment")
public class SchoolBelongListFragment extends BaseListFragment2<ContentQueries.MessageExt> {

    /**
     * Group id, number and name come from the arguments and are passed on to the school detail
     * screen.
     */
    private String groupId;
    private String groupNumber;
    private String groupName;
    private HandlerContentObserver contentObserver;
    private EditText searchEdit;
    private ImageButton searchButton;

    @Override
    protected boolean isMultiChoice() {
        return false;
    }

    @Override
    protected String getItemTitle(ContentQueries.MessageExt item) {
        return StringUtils.emptyIfNull(item.getObj());
    }

    @Override
    protected String getItemValue(ContentQueries.MessageExt item) {
        return null;
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // Search reply: code 1 with a null school means no match, shown via the server's
            // message when there is one. Any other code goes to the generic response message.
            case 266:
                dismissProgress();
                SchoolResponse response1 = (SchoolResponse) response.getData();
                if (response1 != null && response1.getCode() == 1) {
                    SchoolResponse.School school = response1.getSchool();
                    if (school == null) {//搜索无数据
                        if (!StringUtils.isEmpty(response1.getMsg())) {
                            showShortToast(response1.getMsg());
                        }
                        break;
                    } else {
                        Intent intent = NormalActivity.schoolBelongDetail(getActivity(), groupId, groupNumber, groupName, 0, school);
                        startActivity(intent);
                    }
                } else {//失败
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Requires arguments; with none, `getArguments()` returns null and this line throws.
        groupId = arguments.getString("group_id");
        groupNumber = arguments.getString("group_number");
        groupName = arguments.getString("group_name");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_btn://搜索
                // Trimmed input is used; a blank name shows a tip and sends no request.
                String name = searchEdit.getText().toString().trim();
                if (StringUtils.isEmpty(name)) {
                    showShortToast(R.string.school_belong_empty_tip);
                    return;
                }
                // The loading indicator opened here is dismissed in `handleResponse` for request
                // 266.
                showLoadingWithId(R.string.add_group_entry_searching, true);
                ensureHandler();
                GroupManager manager = new GroupManager(getActivity().getApplicationContext());
                // Searches by the entered name for the current user, passing 0L, "belong_type",
                // false and the ENABLED flag as text; the reply returns through `handleResponse`.
                manager.getSchoolInfoByGroupIdAndType(name, getCurrentUserId(),
                        0L, "belong_type", false, String.valueOf(Constants.ToggleFlag.ENABLED),
                        new WeakRefResponseListener(this));
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters what `onViewCreated` registered and nulls the field, so the next view
        // registers a fresh observer.
        if (contentObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }
    }

    public Handler handler22 = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    break;
                default:
            }
            return false;
        }
    });


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String currentUserId = getCurrentUserId();
        // Registers at most one observer per view; the flag `true` also matches URIs below the
        // content URI.
        if (contentObserver == null) {
            contentObserver = new HandlerContentObserver(handler22, 1);
            getActivity().getContentResolver().registerContentObserver(ClassTreeContract.MdUris.contentUri, true, contentObserver);
        }
        // Only managers of the group get the search header. For anyone else `searchEdit` stays
        // null, and the search button that would read it is never created.
        boolean isManager = ContentQueries.GroupMember.isManager(getActivity(), groupNumber, currentUserId, currentUserId);
        if (isManager) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View item = inflater.inflate(R.layout.input_line_right_img_btn, listView, false);
            searchEdit = (EditText) item.findViewById(R.id.text);
            searchButton = (ImageButton) item.findViewById(R.id.img_btn);

            searchEdit.setHint(R.string.school_belong_hint);
            searchButton.setImageResource(R.drawable.ic_search_now);
            searchButton.setOnClickListener(this);
            UIAction.setBackgroundKeepPadding(item.findViewById(R.id.input_line), R.drawable.bg_pref_item_divider_none);
            // The search line and the section row below it are non-selectable headers, so they
            // stay out of item clicks.
            listView.addHeaderView(item, null, false);
            item = inflater.inflate(R.layout.list_section_item, listView, false);
            listView.addHeaderView(item, null, false);
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.group_campus_name;
    }

    @Override
    protected int getItemLayoutRes() {
        return R.layout.pref_item;
    }


}
