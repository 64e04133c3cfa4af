/*
 * Shows a list of resume entries for the user described by Utility.createUserInfoBean. Only when
 * that bean's userType is "user_self" does the screen show the footer add button, open entries for
 * editing and send a refresh broadcast on back. onViewCreated shows cached data first, then
 * requests fresh data, and reply 11018 replaces the list. Entries of type "1" and "2" open the
 * resume editor with request codes 7 and 8, and an OK result with data reloads the list.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TeacherManager;
import cn.soldalix.groups.logic.transport.data.StaffProfileResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter3;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * 个人简历
 */
@FragmentName("TeacherDevelopmentResumeBaseFragment")
public class TeacherResumeBaseFragment extends PrefListFragment implements Selectable {

    /**
     * Created in onViewCreated; loadResumeList depends on it being set.
     */
    private TeacherManager requestManager;

    private ResumeAdapter adapter;

    /**
     * Taken from the user info bean; used both as the request target and in the cache key.
     */
    private String targetId;

    /**
     * Built on the first footer click; options 1 and 2 start the editor with no content, while
     * option -1 matches no case and starts nothing.
     */
    private OptionPicker popupMenu;

    /**
     * Null until onViewCreated; onBackPressed checks it, but onItemClick reads it directly.
     */
    private TeacherManager.TeacherInfoParams info;

    @Override
    protected int getTitleResId() {
        return R.string.teacher_development_archive_resume_title;
    }

    @Override
    protected int finishActivity() {
        // Returns the layout resource this screen hands to the base class.
        return R.layout.teacher_resume_base_info;
    }

    @Override
    protected int popFragment() {
        return -1;
    }

    @Override
    public boolean onBackPressed() {
        // Returning false lets the back press proceed normally; the "refresh_base_list" broadcast
        // is sent first, and only for the user's own resume.
        if (info != null && info.userType.equals("user_self")) {
            Intent resultIntent = new Intent();
            resultIntent.setAction("refresh_base_list");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(resultIntent);
        }
        return false;
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // The same id 11018 is part of the cache key built in onViewCreated. Any server list,
        // even an empty one, replaces the adapter data shown from the cache.
        if (requestId == 11018) {
            StaffProfileResp baseDetailResp = (StaffProfileResp) response.getData();
            // A failed reply shows the server message and keeps whatever list is already
            // displayed.
            if (baseDetailResp == null || baseDetailResp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }

            List<StaffProfileResp.EducationRecord> topics = baseDetailResp.getCurriculumVitaes();
            // A null list leaves the current data in place.
            if (topics != null) {
                adapter.setData(topics);
                adapter.notifyDataSetChanged();
            }

        } else {
            super.onResponse(response);
        }
    }

    private void loadResumeList() {
        // Prepares the handler before the request; the reply reaches onResponse through a
        // weak-reference listener.
        ensureHandler();
        requestManager.requestResumeDetail(targetId, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // OK results with data reload for codes 7 and 8 and are swallowed for other codes; results
        // that are not OK, or have no data, go to the parent.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 7:
                case 8:
                    loadResumeList();
                    break;
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the user's own resume opens entries, and types other than "1" or "2" are ignored.
        if (info.userType.equals("user_self")) {
            Intent intent;
            StaffProfileResp.EducationRecord resume = (StaffProfileResp.EducationRecord) parent.getItemAtPosition(position);
            String type = resume.getType();
            if (type.equals("1")) {
                // The request code is passed both into the intent and to startActivityForResult,
                // so an OK result triggers the reload in onActivityResult.
                intent = NormalActivity.createResumeIntent(getActivity(), 7, resume.toJsonString());
                startActivityForResult(intent, 7);
            } else if (type.equals("2")) {
                intent = NormalActivity.createResumeIntent(getActivity(), 8, resume.toJsonString());
                startActivityForResult(intent, 8);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        info = Utility.createUserInfoBean(getActivity());
        targetId = info.id;
        UIAction.setSubTitleText(this, info.name);

        // The footer add button stays hidden when viewing another user's resume.
        if (info.userType.equals("user_self")) {
            View v = view.findViewById(R.id.footer_btn);
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(this);
        }

        adapter = new ResumeAdapter();
        listView.setAdapter(adapter);

        requestManager = new TeacherManager(getActivity().getApplicationContext());

        // 读缓存
        String key = TeacherManager.joinKeyParts(targetId, String.valueOf(11018));
        // A cache hit shows its records right away, and loadResumeList then fetches fresh data for
        // onResponse to apply.
        StaffProfileResp resp = Utility.readCacheFile(getActivity(), this.getCurrentUserId(), key, StaffProfileResp.class);
        if (resp != null) {
            List<StaffProfileResp.EducationRecord> records = resp.getCurriculumVitaes();

            adapter.setData(records);
            adapter.notifyDataSetChanged();
        }
        loadResumeList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.footer_btn: {
                if (popupMenu == null) {
                    popupMenu = new OptionPicker(getActivity());
                    popupMenu.setOnOptionSelectedListener(new OptionPicker.OnOptionSelectedListener() {
                        @Override
                        public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
                            // Option id 1 maps to request code 7 and id 2 to 8, matching the codes
                            // used by onItemClick.
                            int requestCode = 0;
                            final int selectId = item.getId();
                            switch (selectId) {
                                case 1:
                                    requestCode = 7;
                                    startActivityForResult(NormalActivity.createResumeIntent(getActivity(), 7, null), requestCode);
                                    break;
                                case 2:
                                    requestCode = 8;
                                    startActivityForResult(NormalActivity.createResumeIntent(getActivity(), 8, null), requestCode);
                                    break;
                            }
                        }
                    });
                    popupMenu.addOption(1, R.string.teacher_development_archive_resume_education_bg);
                    popupMenu.addOption(2, R.string.teacher_development_archive_resume_work);
                    popupMenu.addOption(-1, R.string.cancel);
                }
                popupMenu.show();
                break;
            }
            default:
                super.onClick(v);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissed and nulled so the menu does not outlive the view and is rebuilt on the next
        // click.
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
    }

    private class ResumeAdapter extends BaseListAdapter3<StaffProfileResp.EducationRecord> {

        @Override
        protected int getDividerRes(int position) {
            return super.getDividerRes(position);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            // Inflates and tags a holder only for new rows; recycled rows reuse the holder stored
            // in their tag.
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_teacher_resume, parent, false);
                ItemViewHolder holder = new ItemViewHolder();
                holder.bindViews(view);
                view.setTag(holder);
            }

            ItemViewHolder holder = (ItemViewHolder) view.getTag();
            StaffProfileResp.EducationRecord resume = getItem(position);
            // A null content shows as empty text.
            holder.textView.setText(StringUtils.nullToEmpty(resume.getContent()));
            return view;
        }
    }

    private class ItemViewHolder {
        public TextView textView;

        public void bindViews(View view) {
            textView = (TextView) view.findViewById(R.id.text);
        }
    }
}
