/*
 * Lets the user choose the positions (duties) held by one group member and saves the change.
 * handleResponse takes the school positions response (request 1325), flattens its nested groups
 * into categories and skips some groups depending on the group type. The result goes to the parent
 * list. onActivityCreated loads the member's stored duties into dutyList, and onItemClick keeps
 * selectedIds and selectedCategories in step. The title-bar button compares the selection with
 * dutyList and sends additions and deletions through ClassGroupLogic.modifyUserInfos. When request
 * 2055 arrives, the member's metadata is returned as JSON in the "text" extra.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.PositionListResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.regionclass.ClassGroupLogic;
import cn.soldalix.groups.region.model.UserInfo2;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@FragmentName("SelectPostionCategoryFragmet")
public class SelectPostionCategoryFragment extends SelectCategoryBaseFragment {

    /**
     * Duties stored locally for the contact, loaded in onActivityCreated; they are the baseline
     * the title button compares the selection against.
     */
    private ArrayList<ContentQueries.MessageExt> dutyList;

    /**
     * Becomes the id of the UserInfo2 sent on submit.
     */
    private String relationId;

    /**
     * The member's user id; used for the duty query and set on every new duty entry.
     */
    private String contactId;

    /**
     * Decides which position groups are skipped and is passed along with the submission.
     */
    private String groupType;

    private String type;

    /**
     * 创建意图
     *
     * @param context     应用上下文
     * @param ids         已选中的id列表
     * @param groupNumber 群号
     * @param title       标题
     */
    public static Intent newIntent(Context context, ArrayList<String> ids, String groupNumber,
                                   String title, String relationId,
                                   String contactId,
                                   String type,
                                   String groupType,
                                   String categoryType) {
        // The ids extra is added only when the list is non-empty, so an empty list is treated the
        // same as none.
        Intent intent = NormalActivity.a(context, SelectPostionCategoryFragment.class);
        if (ids != null && !ids.isEmpty()) {
            intent.putExtra("selected_ids_in", ids);
        }
        intent.putExtra("title", title);
        intent.putExtra("select_mode", 2);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("relation_id", relationId);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("type", type);
        intent.putExtra("group_type",groupType);
        intent.putExtra("category_type", categoryType);
        return intent;
    }

    @Override
    protected void requestCategoryList(String number, long timeStamp, String categoryType) {
        // number, timeStamp and categoryType are ignored; the request uses the session parent id
        // and the current user.
        getCourseService().getSchoolPositions(GroupSessionFacade.getParentId(),
                getCurrentUserId(),
                getWeakListener());
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void handleResponse(Response response) {
        // The progress dialog is dismissed before any checks, so it closes even when the response
        // is null or incomplete.
        dismissProgress();
        if (response == null) {
            return;
        }

        Request requestInfo = response.getRequestInfo();
        if (requestInfo == null) {
            return;
        }
        int requestId = requestInfo.getRequestId();
        if (requestId != 1325 && requestId != 2055) {
            super.handleResponse(response);
            return;
        }
        if (requestId == 1325) {
            PositionListResp data = (PositionListResp) response.getData();
            if (data == null) {
                return;
            }
            // Each top-level item is a group that holds its positions in categorys; only the inner
            // items become categories, so a group with 3 positions adds 3 entries.
            List<PositionListResp.PositionItem> positionItems = data.positions;
            if (Utility.isEmpty((Collection<?>) positionItems)) {
                return;
            }

            List<CategoryResp.Category> categories = new ArrayList<>();
            for (PositionListResp.PositionItem item : positionItems) {
                if (item == null) {
                    continue;
                }
                List<PositionListResp.PositionItem> positions = item.categorys;
                String categoryType = item.categoryType;
                if (Utility.isEmpty((Collection<?>) positions)) {
                    continue;
                }
                // 按群类型跳过分类 248
                if(CommCheck.isTypeTwo(groupType) && "248".equals(categoryType)){
                    continue;
                }

                // 按群类型跳过分类 92
                if(CommCheck.isType1(groupType) && "92".equals(categoryType)){
                    continue;
                }

                for (PositionListResp.PositionItem item2 : positions) {
                    CategoryResp.Category category = new CategoryResp.Category();
                    category.setId(item2.id);
                    category.setName(item2.name);
                    categories.add(category);
                }
            }
            // The list is applied even if it ends up empty because every group was skipped.
            applyCategories(categories);
        } else {
            GroupResp data = (GroupResp) response.getData();
            GroupRelationInfo relation = data.getRelation();
            if (relation == null) {
                return;
            }
            List<MetaData> metaDatas = relation.getMetaDatas();
            if (Utility.isEmpty((Collection<?>) metaDatas)) {
                return;
            }
            // The member's metadata list is serialized to JSON with Gson and returned to the
            // caller.
            String list = GsonUtil.getGson().toJson(metaDatas);
            Intent intent = new Intent();
            intent.putExtra("text", list);
            setResultAndFinish(intent);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The value from Utility.getMediaUrl is passed as the last query argument, together with
        // contactId and the "m_user_duty" type.
        String userId = Utility.getMediaUrl(getAppContext(), getCurrentUserId(), groupNumber);
        dutyList = ContentQueries.MessageExt.queryByCidTypeEx(getActivity(), getCurrentUserId(), "m_user_duty", contactId, userId);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_right_img_btn) {
            ArrayList<UserInfo2> userInfoList = new ArrayList<>();
            UserInfo2 userInfo = new UserInfo2();
            userInfo.setId(relationId);
            userInfo.setUserId(contactId);
            userInfo.setGroupId(groupNumber);
            userInfo.setUserType(type);

            ArrayList<UserInfo2.MetaData2> newMetaData2s2 = null;
            UserInfo2.MetaData2 metaData2 = null;
            boolean isNeedToSubmit = false;
            // Each selected category becomes an "m_user_duty" entry whose key is the category id
            // as text and whose obj is the name; a null id leaves the key unset.
            if (selectedCategories != null && !selectedCategories.isEmpty()) {
                newMetaData2s2 = new ArrayList<>();
                for (CategoryResp.Category category : selectedCategories) {
                    metaData2 = new UserInfo2.MetaData2();
                    metaData2.setUserId(contactId);
                    if (category.getId() != null) {
                        metaData2.setKey(String.valueOf(category.getId()));
                    }
                    metaData2.setObj(StringUtils.nullToEmpty(category.getName()));
                    metaData2.setMetaType("m_user_duty");
                    newMetaData2s2.add(metaData2);
                }
            }
            // When duties exist, each selected key that matches an existing entry removes that
            // entry from a working copy of dutyList. Unmatched selections go into the submission,
            // and whatever remains in the copy is sent with status "d" by its mId. dutyList itself
            // stays whole, so a second press compares against the full list.
            if (dutyList != null && !dutyList.isEmpty()) {
                ArrayList<UserInfo2.MetaData2> mDeleteMetaData2s = null;
                if (newMetaData2s2 != null && !newMetaData2s2.isEmpty()) {
                    mDeleteMetaData2s = new ArrayList<>();
                    // With stored keys A and B and selected keys B and C: B removes B from the
                    // copy, C is unmatched and goes into the submission, and A is left over and is
                    // added with status "d".
                    ArrayList<ContentQueries.MessageExt> remainingDuties = new ArrayList<>(dutyList);
                    boolean found;
                    for (UserInfo2.MetaData2 element : newMetaData2s2) {
                        found = false;
                        for (ContentQueries.MessageExt item : remainingDuties) {
                            if (StringUtils.isEqual(item.getKey(), element.getKey())) {
                                // The break right after the removal ends the inner loop, so the
                                // copy is not iterated again after it changes.
                                remainingDuties.remove(item);
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            mDeleteMetaData2s.add(element);
                        }
                    }
                    if (!remainingDuties.isEmpty()) {
                        for (ContentQueries.MessageExt item : remainingDuties) {
                            metaData2 = new UserInfo2.MetaData2();
                            metaData2.setId(item.getMId());
                            metaData2.setStatus("d");
                            mDeleteMetaData2s.add(metaData2);
                        }
                    }

                } else {
                    // No selection while duties exist: every stored duty is marked "d" by its mId.
                    mDeleteMetaData2s = new ArrayList<>();
                    for (ContentQueries.MessageExt item : dutyList) {
                        metaData2 = new UserInfo2.MetaData2();
                        metaData2.setId(item.getMId());
                        metaData2.setStatus("d");
                        mDeleteMetaData2s.add(metaData2);
                    }
                }
                // If the selection matches dutyList exactly, the list stays empty, isNeedToSubmit
                // stays false and the screen just closes.
                if (!mDeleteMetaData2s.isEmpty()) {
                    isNeedToSubmit = true;
                    userInfo.setMetaDatas(mDeleteMetaData2s);
                } else {
                    userInfo.setMetaDatas((ArrayList<UserInfo2.MetaData2>) null);
                }
            } else if (newMetaData2s2 != null && !newMetaData2s2.isEmpty()) {
                isNeedToSubmit = true;
                userInfo.setMetaDatas(newMetaData2s2);
            }
            if (!isNeedToSubmit) {
                finishCurrent();
            } else {
                userInfoList.add(userInfo);
                ensureHandler();
                // The request is sent first and the non-cancellable loading dialog is shown after
                // it; the dialog is dismissed in handleResponse.
                new ClassGroupLogic(getActivity()).modifyUserInfos(userInfoList, groupType, getCurrentUserId(), new WeakRefResponseListener(this));
                showLoadingWithId(R.string.submitting_data, false);
            }

        } else {
            super.onClick(v);
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        relationId = arguments.getString("relation_id");
        contactId = arguments.getString("contact_id");
        // Overwrites the inherited groupNumber with the value from the arguments.
        groupNumber = arguments.getString("group_number");
        groupType = arguments.getString("group_type");
        type = arguments.getString("type");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            // Header rows give a negative adjusted position and are ignored. The unadjusted
            // position is still passed to getItemAtPosition, which counts headers itself.
            int adjustPosition = position - ((ListView) parent).getHeaderViewsCount();
            if (adjustPosition < 0) {
                return;
            }
        }
        CategoryResp.Category ele = (CategoryResp.Category) parent.getItemAtPosition(position);
        // Both selection lists are created on first use and are changed together below, so they
        // stay the same length.
        if (selectedIds == null) {
            selectedIds = new ArrayList<String>();
        }

        if (selectedCategories == null) {
            selectedCategories = new ArrayList<CategoryResp.Category>();
        }

        // A category without an id cannot be toggled.
        if (ele.getId() == null) {
            return;
        }
        String value = String.valueOf(ele.getId());
        // The first tap adds the id string and the category; a second tap on the same row removes
        // both.
        if (!selectedIds.contains(value)) {
            selectedIds.add(value);
            selectedCategories.add(ele);
        } else {
            selectedIds.remove(value);
            selectedCategories.remove(ele);
        }
        // The adapter gets the updated ids and redraws its check marks.
        adapter.setCheckedIds(selectedIds);
        adapter.notifyDataSetChanged();
    }
}
