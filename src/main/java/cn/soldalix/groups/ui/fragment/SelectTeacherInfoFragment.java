/*
 * Lists a teacher's positional titles when the "type" argument is 1, or their duties when it is 2.
 * The profile bean from Utility.createUserInfoBean supplies the target id. Its userType decides
 * whether the profile is the user's own ("user_self"), and only then are title rows editable: a
 * footer row and row taps both open the title editor with request code 1. An OK result from the
 * editor reloads the data. For titles, a cached StaffProfileResp is shown first and then replaced
 * by the network reply; duties come only from the network. onResponse routes each reply by request
 * id into the adapter, or finishes the screen after a save.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TeacherManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.StaffProfileResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.PrefItemAdapter2;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * 教师选择职务或者岗位
 */
@FragmentName("SelectTeacherInfoFargment")
public class SelectTeacherInfoFragment extends BaseListFragment {

    private PrefItemAdapter2 adapter;
    private TeacherManager service;
    /**
     * 1 means titles and 2 means duties; any other value leaves the adapter with no source and the
     * title id at 0.
     */
    private int type;
    private String targetId;
    /**
     * Set in onViewCreated; initAdapter, addCustomItem and onItemClick all read its userType, so
     * they need it first.
     */
    private TeacherManager.TeacherInfoParams info;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The arguments must be present; a missing "type" key reads as 0.
        type = bundle.getInt("type");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        info = Utility.createUserInfoBean(getActivity());
        targetId = info.id;
        UIAction.setSubTitleText(this, StringUtils.emptyIfNull(info.name));
        // Must follow the info lookup, because the adapter choice depends on the type and on whose
        // profile this is.
        initAdapter();
        addCustomItem();

        // The footer is added before setAdapter, which older ListView versions require.
        listView.setAdapter(adapter);

        // Only profiles that are not the user's own get the default empty view; the user's own
        // list always has the add row.
        if (!info.userType.equals("user_self")){
            UIAction.setEmptyViewDefault(listView, getActivity(),null);
        }
    }
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The tapped row is cast to StaffMember, which holds only because type 1 binds title
        // records; its JSON goes to the editor.
        if (this.type == 1 && info.userType.equals("user_self")){
            String jsonString = ((StaffProfileResp.StaffMember) parent.getItemAtPosition(position)).toJsonString();
            startActivityForResult(NormalActivity.createPositionalTitleIntent(getActivity(),1, jsonString), 1);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        service = new TeacherManager(getActivity().getApplicationContext());
        // Runs after onViewCreated, so the adapter exists before any cached or network data is
        // bound.
        loadData();
    }

    private void initAdapter(){
        if (adapter == null){
            // This first adapter is kept only for the user's own titles (type 1); other type 1 and
            // type 2 cases swap it for a pref_item adapter. Any other type keeps it with no source
            // set.
            adapter = new PrefItemAdapter2(getActivity(), R.layout.pref_item_a, true);
            if(type == 1){
                if(info.userType.equals("user_self"))
                    adapter.setSource(new RecordFormatter());
                else{
                    adapter = new PrefItemAdapter2(getActivity(), R.layout.pref_item, true);
                    adapter.setSource(new RecordFormatter());
                }
            }else if(type == 2){
                adapter = new PrefItemAdapter2(getActivity(), R.layout.pref_item, false);
                adapter.setSource(new CategoryFormatter());
            }
        }
    }

    private void addCustomItem() {
        if (type == 1 && info.userType.equals("user_self")){
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Inflated against the list for its layout params but not attached. The custom_id is
            // what onClick checks to open a new-title editor.
            final View add = inflater.inflate(R.layout.pref_item, listView, false);
            add.setOnClickListener(this);
            add.setId(R.id.custom_id);
            TextView title = (TextView) add.findViewById(R.id.key);
            title.setText(R.string.add_category_course_title);
            listView.addFooterView(add);
        }
    }

    private void loadData() {
        if(type == 1){
            // The cache key joins the target id with 11010, the request id whose reply binds the
            // same records. So a cached copy shows at once and the network reply replaces it.
            String key = TeacherManager.joinKeyParts(targetId, String.valueOf(11010));
            StaffProfileResp r = Utility.readCacheFile(getActivity(), getCurrentUserId(), key, StaffProfileResp.class);
            if (r != null) {
                bindRecords(r);
            }
            service.requestTeacherBaseInfo(targetId,new WeakRefResponseListener(this));
        }else if(type == 2){
            service.requestTeacherDuty(targetId, (long)0, new WeakRefResponseListener(this));
        }
    }

    private void bindRecords(StaffProfileResp r) {
        // Titles live inside the first user's extra field, which is parsed as another
        // StaffProfileResp. A missing list, user or parse result returns without touching the list
        // or sending the broadcast.
        List<StaffProfileResp.StaffMember> users = r.getUsers();
        if (users == null || users.isEmpty())
            return;

        StaffProfileResp.StaffMember user = users.get(0);
        if (user == null)
            return;
        StaffProfileResp data = StaffProfileResp.parse(user.getExtra());
        if (data == null)
            return;
            List<StaffProfileResp.StaffMember> records = data.getPositionalTitles();
            adapter.setData(records);
            adapter.notifyDataSetChanged();

            Intent selectAction = new Intent();
            selectAction.setAction("refresh_list");
            // Sent after each successful bind, from the cache as well as from the network.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(selectAction);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.custom_id){
            // A null JSON payload opens the editor for a new title, unlike row taps, which pass
            // the existing record.
            Intent intent = NormalActivity.createPositionalTitleIntent(getActivity(), 1, null);
            startActivityForResult(intent, 1);
        }else{
            super.onClick(v);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        // A cancelled editor, or one that returns no intent, leaves the list as it is.
        if (resultCode != Activity.RESULT_OK || data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode){
            case 1:
                // Reloads the cached copy first and then the network data, as on first load.
                loadData();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 11012:
                dismissProgress();
                BaseResp baseResp = (StaffProfileResp) response.getData();
                if (baseResp != null && baseResp.getCode() == 1) {
                    // A successful save finishes this screen with an empty result intent.
                    setResultAndFinish(new Intent());
                    return;
                }
                break;
            case 11010:
                StaffProfileResp r = (StaffProfileResp) response.getData();
                if (r != null && r.getCode() == 1) {
                    bindRecords(r);
                    return;
                }
                break;
            case 11013:
                // 职务
                CategoryResp r1 = (CategoryResp) response.getData();
                if (r1 != null && r1.getCode() == 1) {
                    List<CategoryResp.Category> c = r1.getDatas2();
                    adapter.setData(c);
                    adapter.notifyDataSetChanged();
                    return;
                }
                break;
            default:
                super.onResponse(response);
                return;
        }

        // Reached only when one of the three handled requests returns null data or a code other
        // than 1.
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    @Override
    protected int getTitleResId() {
        if (this.type == 1){
            return R.string.teacher_development_archive_job_title;
        }else if(this.type == 2){
            return R.string.teacher_development_archive_duty;
        }
        return 0;
    }

    @Override
    protected int getItemLayoutResId() {
        return -1;
    }

    @Override
    protected int getLayoutResId(){
        return R.layout.pref_sub_list_view;
    }

    private class RecordFormatter implements PrefItemAdapter2.TextItemSource<StaffProfileResp.StaffMember> {
        @Override
        public CharSequence getTitle(StaffProfileResp.StaffMember item) {
            return StringUtils.emptyIfNull(item.getJob());
        }

        @Override
        public String getValue(StaffProfileResp.StaffMember item) {
            // Keeps the first ten characters, so a value like "yyyy-MM-dd HH:mm" shows as
            // "yyyy-MM-dd". The value must have at least ten characters.
            return item.getGrantDate().substring(0, 10);
        }
    }

    private class CategoryFormatter implements PrefItemAdapter2.TextItemSource<CategoryResp.Category> {
        @Override
        public CharSequence getTitle(CategoryResp.Category item) {
            String s = StringUtils.emptyIfNull(item.getName());
            // Names longer than nine characters are cut to nine and get the ellipsis string: a
            // 12-character name shows 9 characters plus the ellipsis, and a 9-character name is
            // unchanged.
            if (s.length() > 9){
                s = s.substring(0, 9) + getString(R.string.teacher_development_archive_ellipsis);
            }
            return s;
        }

        @Override
        public String getValue(CategoryResp.Category item) {
            return StringUtils.emptyIfNull(item.getValue());
        }
    }
}
