/*
 * Lists the categories of a resource library and, when one is tapped, opens the screen that
 * matches messageType. The title, and whether a right button switching between two libraries
 * appears, depend on the inherited type. The switch changes type and messageType together,
 * rebuilds the title and reloads the categories through loadCategories. Selections returned by
 * SelectPraxisList under request code 40961 are forwarded to a new PublishMessage screen with
 * message type "1047", and other results go to the base class.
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
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.ResourceLibMessage;
import cn.soldalix.groups.ui.SelectPraxisList;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

/**
 * 课程列表
 */
@FragmentName("MyResourceCourseListFragment")
public class MyResourceCourseListFragment extends ResourceChapterFragment implements View.OnClickListener {

    private String subTitle;
    private String messageType;

    /**
     * The title follows type. For "6" and "3", a right button switching to the other
     * library is added only when the user has the group app of the target message type.
     */
    protected void initTitle(View view) {
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(subTitle));
        if ("6".equals(type)) {
            UIAction.setTitleRes(this, R.string.from_my_resource_title);
            if (!ContentQueries.GroupApp.existsByTypeAndUser(getActivity(), "1047", getCurrentUserId())) {
                hideRightButton(view);
                return;
            }
            UIAction.setRightTitleButton(getView(), R.string.praxis_tab_title, this);
        } else if ("3".equals(type)) {
            UIAction.setTitleRes(this, R.string.from_my_praxis_lib);
            if (!ContentQueries.GroupApp.existsByTypeAndUser(getActivity(), "1072", getCurrentUserId())) {
                hideRightButton(view);
                return;
            }
            UIAction.setRightTitleButton(getView(), R.string.resource_tab_title, this);
        } else if ("7".equals(type)) {
            UIAction.setTitleRes(this, R.string.my_vc_title);

        }
    }

    /**
     * Looks the button up in the given view and hides it only if found, so a null view or a layout
     * without it is ignored.
     */
    private void hideRightButton(View view) {
        View rightBtn = view != null ? view.findViewById(R.id.title_right_btn) : null;
        if (rightBtn != null) {
            rightBtn.setVisibility(View.GONE);
        }
    }

    @Override
    protected void loadCategories(String id, String name) {
        // Skips loading when the key value for the model is missing: model "2" needs an id and
        // model "1" needs a name, while any other model goes straight to the base loader.
        if ("2".equals(resourceModel) && StringUtils.isEmpty(id)) {
            return;
        }

        if ("1".equals(resourceModel) && StringUtils.isEmpty(name)) {
            return;
        }
        super.loadCategories(id, name);
    }

    @Override
    protected void forwardResult(Intent resultData) {
        // Finishes this screen, passing the result on as its own.
        setResultAndFinish(resultData);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects arguments to be set, since they are read without a null check.
        Bundle args = getArguments();
        subTitle = args.getString("sub_title");
        messageType = args.getString("message_type");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initTitle(view);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks on list headers are ignored: with one header, position 0 is the header and
        // position 1 is the first category. Only categories with an id open a screen, and only the
        // "1047" path waits for a result, under 40961.
        if (parent instanceof ListView) {
            int headerCount = ((ListView) parent).getHeaderViewsCount();
            if (position - headerCount < 0) {
                return;
            }
        }
        CategoryResp.Category category = (CategoryResp.Category) parent.getItemAtPosition(position);
        if (category != null && category.getId() != null) {
            if ("1072".equals(messageType)) {
                Intent intent = ResourceLibMessage.createIntent(getActivity(), String.valueOf(category.getId()), category.getName(), type);

                if (!StringUtils.isEmpty(mGroupNumber)) {
                    ResourceLibMessage.setGroupNumber(intent, mGroupNumber);
                }
                startActivity(intent);
            } else if ("1047".equals(messageType)) {
                Intent intent = SelectPraxisList.createIntent(getActivity(), String.valueOf(category.getId()), category.getName(), mGroupNumber, null);
                SelectPraxisList.setType(intent, type);
                startActivityForResult(intent, 40961);
            } else if ("1073".equals(messageType)) {
                Intent intent = NormalActivity.newCourseListIntent(getActivity(), String.valueOf(category.getId()), category.getName(), type);
                NormalActivity.setGroupNumber(intent, !StringUtils.isEmpty(mGroupNumber) ? mGroupNumber : "");
                startActivity(intent);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_btn) {
            // Switching libraries turns "3" into "6" with message type "1072" and "6" into "3"
            // with "1047"; other types only re-run initTitle and reload. initTitle then checks
            // again whether the new type may show a switch button.
            if ("3".equals(type)) {
                messageType = "1072";
                type = "6";
            } else if ("6".equals(type)) {
                messageType = "1047";
                type = "3";
            }
            initTitle(getView());
            loadCategories(parentId, parentType);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are ignored once the fragment is detached.
        if (!isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 40961:
                    if (data == null) {
                        return;
                    }
                    // The selected ids are passed on as "selected_ids_in"; a missing list is
                    // passed on as null.
                    ArrayList<String> list = data.getStringArrayListExtra("selected_ids_out");
                    Intent intent = PublishMessage.createIntentWithMessageType(getActivity(), "", "", "", "", "1047");
                    intent.putExtra("selected_ids_in", list);
                    startActivity(intent);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    protected int getListLayoutId() {
        return R.layout.pref_sub_list_view;
    }
}
