/*
 * Shows a course catalog for one category id and lets the user join or leave the course.
 * onActivityCreated shows the cached catalog, keyed with message type "9", and then requests a
 * fresh one, passing the cached ts or 0. Each catalog shown sets relationInfo from its first
 * relation and calls updateCategories, which switches the title bar between a join button and a
 * more button by isJoin. The join button sends a join request. The more button opens a picker
 * whose exit option leaves the course using relationInfo's id. A successful 2816 or 2817 reply
 * finishes the screen through setResultAndFinish.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.CourseSubscribeResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.CategoryListAdapter;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 课程目录
 */
@FragmentName("CourseCatalogFragment")
public class CourseCatalogFragment extends BaseListFragment implements OptionPicker.OnOptionSelectedListener {

    /**
     * Taken from the "category_id" argument. It is used both in the cache key and request, and as
     * the version id sent when joining.
     */
    private String categoryId;
    /**
     * Created on the first showExitMenu and kept for reuse; cleared in onDestroyView and
     * onDestroy.
     */
    private OptionPicker exitMenuDialog;
    private String title;

    private CategoryListAdapter adapter;
    private CategoryRequestManager dataLogic;
    /**
     * First relation from the latest catalog shown. Opening the exit menu and leaving both do
     * nothing while it is null.
     */
    private GroupRelationInfo relationInfo;

    /**
     * A picker already on screen is not shown twice. Option 0 is exit and 1 is cancel, and
     * onOptionSelected acts only on 0.
     */
    private void showExitMenu() {
        if (exitMenuDialog != null && exitMenuDialog.isShowing()) {
            return;
        }
        if (exitMenuDialog == null) {
            exitMenuDialog = new OptionPicker(getActivity());
            exitMenuDialog.setOnOptionSelectedListener(this);
            exitMenuDialog.addOption(0, R.string.exit_course);
            exitMenuDialog.addOption(1, R.string.cancel);
        }
        exitMenuDialog.show();
    }

    /**
     * isJoin 1 shows arrows, the exit menu and enables item clicks; any other value shows the join
     * button and removes the click listener.
     * With a null or empty list, the items and listener stay as they were and only the arrows
     * change.
     */
    private void updateCategories(int isJoin, List<CategoryResp.Category> categorys) {
        CategoryListAdapter adapter = getCategoryAdapter();
        boolean external = 1 == isJoin;
        adapter.setShowArrow(external);
        if (external) {
            UIAction.hideRightTitleButton(getView());
            UIAction.setRightImageButton(getView(), R.drawable.ic_more, this);
        } else {
            UIAction.setRightTitleButton(getView(), R.string.join, this);
        }
        if (categorys != null && !categorys.isEmpty()) {
            adapter.setItems(categorys);
            if (external) {
                listView.setOnItemClickListener(this);
            } else {
                listView.setOnItemClickListener(null);
            }
        }
        // The notify runs even when the list was empty, so a change to the arrows is still
        // redrawn.
        adapter.notifyDataSetChanged();
    }

    /**
     * Created without arrows; updateCategories sets them from isJoin each time it runs.
     */
    protected CategoryListAdapter getCategoryAdapter() {
        if (adapter == null) {
            adapter = new CategoryListAdapter(getActivity());
        }
        return adapter;
    }

    /**
     * One request manager is built lazily on the application context and reused for catalog
     * requests.
     */
    protected CategoryRequestManager getDataLogic() {
        if (dataLogic == null) {
            dataLogic = new CategoryRequestManager(getActivity().getApplicationContext());
        }
        return dataLogic;
    }

    /**
     * Leaving needs a known relation with a non-null id. Without one nothing is sent and no
     * loading is shown. Any option other than 0, such as cancel, does nothing here.
     */
    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        if (item.getId() == 0) {
            if (relationInfo == null) {
                return;
            }
            Long relationsId = relationInfo.getId();
            if (relationsId != null) {
                ensureHandler();
                new CourseManager(getActivity().getApplicationContext()).leaveCourse(getCurrentUserId(), relationsId, new WeakRefResponseListener(this));
                showLoadingWithId(R.string.group_info_exiting,false);
            }
        }
    }

    /**
     * Failed 1282, 2816 and 2817 replies fall through to the message at the end. Successful ones,
     * and ids passed to the parent, return earlier.
     */
    @Override
    protected void onRequestResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 1282: {
                CategoryResp response1 = (CategoryResp) response.getData();
                if (response1 != null && response1.getCode() == 1) {
                    // A missing isJoin counts as joined (1), both here and for the cached catalog.
                    int isJoin = response1.getIsJoin() != null ? response1.getIsJoin() : 1;
                    List<CategoryResp.Category> categorys = response1.getCategorys();
                    // A successful reply with no categories returns without changes, so the cached
                    // catalog and current buttons stay.
                    if (categorys != null && !categorys.isEmpty()) {
                        List<GroupRelationInfo> mGroupRelations = response1.getRelations();
                        if(mGroupRelations != null && !mGroupRelations.isEmpty()){
                            relationInfo = mGroupRelations.get(0);
                        }
                        updateCategories(isJoin, categorys);
                    }
                    return;
                }
            }
            break;
            case 2816:
            case 2817: {
                // Progress is dismissed for both ids before the result is checked, so a failed
                // reply also clears it.
                dismissProgress();
                GroupResp result = (GroupResp) response.getData();
                if(result != null && result.getCode() == 1) {
                    setResultAndFinish(new Intent());
                    return;
                }

            }
            break;
            default:
                super.onRequestResponse(response);
                return;
        }

        UIAction.showResponseMessage(this, getActivity(), response,  0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String currentUserId = getCurrentUserId();

        // The cache key uses message type "9" and the category id in its sixth slot. The same "9"
        // and id go into the request below.
        String fileName = CategoryRequestManager.buildFileName(currentUserId, null, null, "9",
                null, categoryId, (String) null, (String) null);
        CategoryResp cr = Utility.readCacheFile(getActivity(), currentUserId, fileName, CategoryResp.class);
        // ts stays 0 without a cached catalog or when the cache has no ts. For example, a cache
        // with ts 1500 sends 1500, and no cache sends 0.
        long ts = 0L;
        // The cache is used without checking its code. A null category list here updates only the
        // buttons and arrows.
        if(cr != null){
            ts = cr.getTs() != null ? cr.getTs():0;

            int isJoin = cr.getIsJoin() != null ? cr.getIsJoin() : 1;
            List<CategoryResp.Category> categorys = cr.getCategorys();
            List<GroupRelationInfo> mGroupRelations = cr.getRelations();
            if(mGroupRelations != null && !mGroupRelations.isEmpty()){
                relationInfo = mGroupRelations.get(0);
            }
            updateCategories(isJoin, categorys);
        }
        ensureHandler();
        getDataLogic().getCategoryListByVersionId(currentUserId, ts, "9", categoryId, true, new WeakRefResponseListener(this));
    }

    /**
     * Long.parseLong throws NumberFormatException if the current user id is not a plain number.
     * The join request carries status "1" and this categoryId as the version id, and its reply
     * arrives in onRequestResponse.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if ((id == R.id.title_right_btn)) {
            CourseSubscribeResp.CourseVersionStatus courseVersionStatus = new CourseSubscribeResp.CourseVersionStatus();
            courseVersionStatus.setUserId(Long.parseLong(getCurrentUserId()));
            courseVersionStatus.setVersionId(categoryId);
            courseVersionStatus.setStatus("1");
            ArrayList<CourseSubscribeResp.CourseVersionStatus> statusEntities= new ArrayList<CourseSubscribeResp.CourseVersionStatus>();
            statusEntities.add(courseVersionStatus);
            new CourseManager(getActivity().getApplicationContext()).joinCourse(getCurrentUserId(), statusEntities, new WeakRefResponseListener(this));
        }else if((id == R.id.title_right_img_btn)){
            if(relationInfo == null) {
                return;
            }
            showExitMenu();
        }else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        categoryId = args.getString("category_id");
        title = args.getString("title");
    }

    /**
     * Both this method and onDestroyView dismiss and clear the picker. Whichever runs first does
     * the work, and the other finds null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (exitMenuDialog != null) {
            exitMenuDialog.dismiss();
            exitMenuDialog = null;
        }
    }

    /**
     * After the view is destroyed, a later showExitMenu builds a fresh picker instead of reusing
     * this one.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (exitMenuDialog != null) {
            exitMenuDialog.dismiss();
            exitMenuDialog = null;
        }
    }

    /**
     * Clicks arrive only while joined, since updateCategories removes the listener otherwise.
     * Header rows are skipped when position minus header count is below zero. A category with an
     * id opens another catalog for that id and name.
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            if ((position - ((ListView) parent).getHeaderViewsCount()) < 0) {
                return;
            }
        }
        CategoryResp.Category category = (CategoryResp.Category) parent.getItemAtPosition(position);
        if (category != null&&category.getId() !=null) {
            startActivity(NormalActivity.createCourseCatalogIntent(getActivity(),String.valueOf(category.getId()),category.getName()));

        }
    }

    /**
     * The adapter set here is the same one updateCategories fills, so catalog data shown later in
     * onActivityCreated appears in this list.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setTitleText(this, StringUtils.nonNull(title));
        listView.setAdapter(getCategoryAdapter());
     }
}
