/*
 * Lets the user change which courses a teacher contact teaches, and submits only the difference
 * from the courses already stored for that contact. onCreate reads the relation, contact, group
 * and type values from the arguments, and onActivityCreated then loads the stored m_teach_course
 * entries into localCourses. onItemClick toggles categories in the inherited selectedIds and
 * selectedCategories lists and marks them as checked in the adapter. On the done button, onClick
 * turns the selection into metadata and compares it with localCourses. It then either sends the
 * changes through ClassGroupLogic.modifyUserInfos or closes the screen when nothing changed, and
 * handleResponse finishes with a result when request 2055 returns code 1.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries.MessageExt;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.regionclass.ClassGroupLogic;
import cn.soldalix.groups.region.model.UserInfo2;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

/**
 * 老师关系教授课程管理
 */
@FragmentName("EditTeacherCourseFragment")
public class EditTeacherCourseFragment extends SelectCourseFragment {

    /**
     * Courses stored locally for this contact before editing. onClick works out the changes on a
     * copy, so this list stays whole for another try after a failed submit.
     */
    private ArrayList<MessageExt> localCourses;

    /**
     * Filled from the arguments in onCreate. relationId, contactId, groupNumber17 and type become
     * the id, user id, group id and user type of the UserInfo2 sent on submit, and groupType is
     * passed on to modifyUserInfos.
     */
    private String relationId;
    private String contactId;
    private String groupNumber17;
    private String groupType;
    private String type;

    @Override
    protected void handleResponse(Response response) {
        // Replies can arrive after the fragment is detached, and getActivity() and finishing would
        // then fail, so such replies are dropped.
        if (isAdded()) {
            dismissProgress();
            switch (response.getRequestInfo().getRequestId()) {
                // A null body or any code other than 1 shows the server message and keeps the
                // screen open, so the user can submit again.
                case 2055:
                    GroupResp groupResp = (GroupResp) response.getData();
                    if (groupResp == null || groupResp.getCode() != 1) {
                        UIAction.showResponseMessage(this, getActivity(), response, 0);
                    } else {
                        // The empty Intent only signals success to the caller, which has to reload
                        // the courses itself.
                        setResultAndFinish(new Intent());
                    }
                    break;
                default:
                    super.handleResponse(response);
                    break;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreate, so contactId and groupNumber17 are already read from the arguments;
        // the query is limited to this user's m_teach_course entries for that contact and group.
        localCourses = MessageExt.queryByCidTypeEx(getActivity(), getCurrentUserId(), "m_teach_course",contactId,groupNumber17);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_right_img_btn:// 完成
                // 构建请求参数
                UserInfo2 user = new UserInfo2();
                user.setId(relationId);
                user.setUserId(contactId);
                user.setGroupId(groupNumber17);
                user.setUserType(type);

                // Stays null when nothing is selected; the branches below treat null and empty
                // alike as "no courses chosen".
                ArrayList<UserInfo2.MetaData2> newMetaDatas = null;
                // 所选课程的元数据
                if (selectedCategories != null && !selectedCategories.isEmpty()) {
                    newMetaDatas = new ArrayList<>();
                    UserInfo2.MetaData2 data;
                    for (CategoryResp.Category category : selectedCategories) {
                        data = new UserInfo2.MetaData2();
                        data.setUserId(contactId);
                        if (category.getId() != null) {
                            // The key is the category id as text, and it is what the diff below
                            // matches against MessageExt.getKey(); a category without an id gets
                            // no key.
                            data.setKey(String.valueOf(category.getId()));
                        }
                        data.setObj(StringUtils.nullToEmpty(category.getName()));
                        data.setMetaType("m_teach_course");// 教授课程的类型名称
                        newMetaDatas.add(data);
                    }
                }
                // Four cases follow. Stored and selected both present: only the difference is
                // sent. Only stored present: every stored course is deleted. Only selected
                // present: all of them are added. Neither present: nothing is sent. Example:
                // stored keys {1, 2} and selected keys {2, 3} give changeMeta = [new entry with
                // key 3, delete entry with the mId of course 1].
                boolean edit = false;
                if (localCourses != null && !localCourses.isEmpty()) {
                    if (newMetaDatas != null && !newMetaDatas.isEmpty()) {
                        ArrayList<UserInfo2.MetaData2> changeMeta = new ArrayList<>();
                        // Working on a copy keeps localCourses whole; after matching, this list
                        // holds only the stored courses that were deselected.
                        ArrayList<MessageExt> unselected = new ArrayList<>(localCourses);
                        boolean canSub = false;
                        for (UserInfo2.MetaData2 metaData : newMetaDatas) {
                            boolean existence = false;

                            for (MessageExt localMeta : unselected) {
                                if (StringUtils.equals(localMeta.getKey(), metaData.getKey())) {
                                    // Removing each match leaves only the unselected courses in
                                    // unselected. The break right after the removal stops the
                                    // for-each from going on over the changed list, which would
                                    // throw ConcurrentModificationException.
                                    unselected.remove(localMeta);
                                    existence = true;
                                    break;
                                }
                            }
                            if (!existence) {
                                changeMeta.add(metaData);
                            }
                        }
                        // 删除新选择中已不存在的课程
                        if (unselected != null && !unselected.isEmpty()) {
                            // A delete entry carries only the stored row's mId and status "d",
                            // with no key or name.
                            for (MessageExt localMeta : unselected) {
                                UserInfo2.MetaData2 data = new UserInfo2.MetaData2();
                                data.setId(localMeta.getMId());
                                data.setStatus("d");
                                changeMeta.add(data);
                            }
                            canSub = true;
                        }
                        // Each deselected course has already been added to changeMeta, so an empty
                        // changeMeta means the selection equals what is stored. canSub is then
                        // false, and the screen just closes.
                        if (!changeMeta.isEmpty()) {
                            user.setMetaDatas(changeMeta);
                            edit = true;
                        } else {
                            user.setMetaDatas(null);
                            edit = canSub;
                        }
                    } else {
                        // Every selection was cleared, so each stored course is sent as a delete
                        // entry; localCourses is non-empty here, so this list is never empty.
                        ArrayList<UserInfo2.MetaData2> oldMetaDatas = new ArrayList<>();
                        for (MessageExt localMeta : localCourses) {
                            UserInfo2.MetaData2 data = new UserInfo2.MetaData2();
                            data.setId(localMeta.getMId());
                            data.setStatus("d");
                            oldMetaDatas.add(data);
                        }

                        if (!oldMetaDatas.isEmpty()) {
                            user.setMetaDatas(oldMetaDatas);
                        } else {
                            user.setMetaDatas(null);
                        }
                        edit = true;
                    }
                } else if (newMetaDatas != null && !newMetaDatas.isEmpty()) {
                    // Nothing is stored yet, so the full selection is sent as new entries.
                    user.setMetaDatas(newMetaDatas);
                    edit = true;
                }
                // With no change there is no request, and the screen closes without setting a
                // result.
                if (edit) {
                    ArrayList<UserInfo2> users = new ArrayList<>();
                    users.add(user);
                    // The handler must exist before the request starts so that the reply can be
                    // delivered back to handleResponse.
                    ensureHandler();

                    ClassGroupLogic logic = new ClassGroupLogic(getActivity());
                    logic.modifyUserInfos(users, groupType, getCurrentUserId(), new WeakRefResponseListener(this));
                    showLoadingWithId(R.string.submitting_data, false);
                } else {
                    finishCurrent();
                }

                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        relationId = args.getString("relation_id");
        contactId = args.getString("contact_id");
        groupNumber17 = args.getString("group_number");
        groupType = args.getString("group_type");
        type = args.getString("type");
        // Without a contact or a group there is nothing to edit, so the fragment closes at once.
        if (StringUtils.isEmpty(contactId)|| StringUtils.isEmpty(groupNumber17)){
            finishCurrent();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView list = (ListView) parent;
            // Positions inside the ListView header rows have no category behind them, so clicks on
            // them are ignored.
            if (position - list.getHeaderViewsCount() < 0) {
                return;
            }
        }

        CategoryResp.Category c = (CategoryResp.Category) parent.getItemAtPosition(position);
        // A category without an id cannot be matched by key on submit, so it cannot be selected.
        if (c == null || c.getId() == null) {
            return;
        }

        // The lists are created lazily because the parent may leave them null when nothing was
        // selected beforehand.
        if (selectedIds == null) {
            selectedIds = new ArrayList<>();
        }
        if (selectedCategories == null) {
            selectedCategories = new ArrayList<>();
        }
        String id1 = String.valueOf(c.getId());
        if (StringUtils.isEmpty(id1)) {
            return;
        }
        // selectedIds and selectedCategories are always changed together, so each selected id has
        // its category, and clicking a selected row deselects it.
        if (selectedIds.contains(id1)) {
            selectedIds.remove(id1);
            selectedCategories.remove(c);
        } else {
            selectedIds.add(id1);
            selectedCategories.add(c);
        }
        // Hands the adapter the current ids so that it redraws the check marks.
        adapter.setCheckedIds(selectedIds);
        adapter.notifyDataSetChanged();
    }
}
