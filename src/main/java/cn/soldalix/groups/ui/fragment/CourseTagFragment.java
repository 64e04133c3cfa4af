/*
 * Shows a school's course tag categories, one row of selectable tags per category, and returns the
 * user's picks as JSON. onCreate reads the school id, onViewCreated binds the confirm button and
 * the row container, and onActivityCreated shows a loading indicator and requests the tags.
 * handleResponse then inflates one row per category. On confirm, onRightImageClicked walks the
 * rows in order and requires a selection in each. It puts one chosen child per category into a
 * JSON list and returns it in the result Intent under "json".
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.flowlayout.FlowLayout;
import cn.soldalix.ui.comm_view.flowlayout.TagAdapter;
import cn.soldalix.ui.comm_view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 发现-课程标签选择
 */
@FragmentName("CourseTagFragment")
public class CourseTagFragment extends TitleBarFragment implements TagFlowLayout.OnTagClickListener {

    /**
     * Holds one inflated row per category, in the order the response listed them.
     * onRightImageClicked expects every child to contain a TagFlowLayout with id grid.
     */
    private LinearLayout container;
    /**
     * Read from the school_id argument in onCreate and sent with the tag request.
     */
    public String schoolId;
    private CategoryResp categoryResp;

    /**
     * 发现-课程标签选择
     *
     * @param context  上下文
     */
    public static Intent createIntent(Context context, String schoolId) {
        Intent intent = TitleBarFragment.newNormalIntent(context, CourseTagFragment.class);
        intent.putExtra("school_id", schoolId);
        return intent;
    }

    private void addCategoryView(CategoryResp.Category category) {
        // Inflated without attaching and then added explicitly, so the row takes its layout params
        // from container and is added exactly once.
        View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.course_discovery_item, container, false);
        container.addView(itemView);
        TextView title = itemView.findViewById(R.id.name);
        title.setText(StringUtils.nullToEmpty(StringUtils.nullToEmpty(category.getName())));
        TagFlowLayout tag = itemView.findViewById(R.id.grid);
        tag.setAdapter(new CategoryTagAdapter(getActivity(), category.children));
        // The category is stored as the flow layout's tag so that the confirm handler can map
        // selected positions back into category.children.
        tag.setTag(category);
        // 设置标签点击监听
        tag.setOnTagClickListener(this);
    }

    @Override
    protected int popFragment() {
        return R.layout.course_tag_fragment;
    }

    @Override
    public boolean onTagClick(View view, int position, FlowLayout parent) {
        return false;
    }

    @Override
    protected void handleResponse(Response response) {
        Request request = response.getRequestInfo();
        // Responses with request id 2846 carry the CategoryResp. The progress shown in
        // onActivityCreated is dismissed before any rows are built, and an empty or missing tags
        // list leaves the screen with no rows.
        if (request.getRequestId() == 2846) {
            dismissProgress();
            categoryResp = (CategoryResp) response.getData();
            final ArrayList<CategoryResp.Category> tags = categoryResp.tags;
            if (Utility.isNotEmpty(tags)) {
                for (CategoryResp.Category category : tags) {
                    addCategoryView(category);
                }
            }
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    protected void onRightImageClicked(View v, int id) {
        super.onRightImageClicked(v, id);
        // Every row must have at least one selected tag. The first empty row ends the method with
        // a toast naming its category, and no result is set.
        int childCount = container.getChildCount();

        ArrayList<CategoryResp.Category> list = new ArrayList<>();
        for (int i = 0; i < childCount; i++) {
            View child = container.getChildAt(i);
            TagFlowLayout tag = child.findViewById(R.id.grid);
            Set<Integer> selectedList = tag.getSelectedList();
            CategoryResp.Category category = (CategoryResp.Category) tag.getTag();
            if (Utility.isEmpty(selectedList)) {
                showShortToast("请选择" + category.getName() + "的标签");
                return;
            }

            // Only the first index yielded by the selection set is kept, so each category
            // contributes exactly one child. For example, two rows give a two-element list. Which
            // index comes first depends on the set's iteration order.
            list.add(category.children.get(selectedList.iterator().next()));
        }

        // Serialised with the shared Gson instance and delivered through the result Intent under
        // the json key.
        String json = GsonUtil.getGson().toJson(list);

        Intent intent = new Intent();
        intent.putExtra("json", json);
        setResultAndFinish(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showLoadingRes(R.string.loading_data);
        ensureHandler();
        CourseManager manager = new CourseManager(getAppContext());
        manager.getCourseTags(schoolId, new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // getArguments() must not be null here; the key matches the extra that createIntent sets.
        schoolId = arguments.getString("school_id");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.course_group_add_tag);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        // root_view is cast to LinearLayout, so the layout must declare it as one.
        container = (LinearLayout) findViewInRoot(R.id.root_view);
    }

    /**
     * Builds one TextView per child category. Tags whose isSelect flag equals ToggleFlag.ENABLED
     * are drawn pre-checked, with the checked background, white text and equal padding on all
     * sides.
     */
    private final class CategoryTagAdapter extends TagAdapter<CategoryResp.Category> {
        private final LayoutInflater inflater;

        public CategoryTagAdapter(Context context, List<CategoryResp.Category> datas) {
            super(datas);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(FlowLayout parent, int position, CategoryResp.Category s) {
            TextView tv = (TextView) inflater.inflate(R.layout.course_discovery_tag,
                    parent, false);
            tv.setText(s.getName());
            Integer isSelect = s.getIsSelect();
            // Each call inflates a fresh view, so tags that are not pre-selected keep the layout's
            // default look without needing a reset.
            if (isSelect != null && Constants.ToggleFlag.ENABLED.equals(isSelect)) {
                tv.setBackgroundResource(R.drawable.bg_tag_check);
                tv.setTextColor(getResources().getColor(R.color.white));
                int tagViewPading = getResources().getDimensionPixelOffset(R.dimen.tag_view_pading);
                tv.setPadding(tagViewPading, tagViewPading, tagViewPading, tagViewPading);
            }
            return tv;
        }
    }
}
