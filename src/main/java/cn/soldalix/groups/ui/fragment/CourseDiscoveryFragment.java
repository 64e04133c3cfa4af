/*
 * Lets the user browse course-range categories grouped by type into tag rows and, as a manager,
 * pick one category per type, then either returns the picks as JSON or submits them to the server.
 * Arguments are read in onCreate, title and buttons are set in onViewCreated, and
 * onActivityCreated either shows categories passed in "text" or shows cached root categories and
 * requests fresh ones. Category responses go through showCategories, which builds or refreshes one
 * row per type. A tag click runs selectCategory, then applyCategory, which clears lower levels and
 * fetches the chosen category's children. The OK button ends in onClick either returning the
 * result or calling submitSelection, whose reply is handled in onResponse.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.CourseSubscribeResp;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ActionCallback;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.flowlayout.FlowLayout;
import cn.soldalix.ui.comm_view.flowlayout.TagAdapter;
import cn.soldalix.ui.comm_view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@FragmentName("CourseDiscoveryFragment")
public class CourseDiscoveryFragment extends BaseFragment implements View.OnClickListener, ActionCallback, TagFlowLayout.OnTagClickListener {

    /**
     * Container that category rows are appended to; assigned in onViewCreated, which runs before
     * onActivityCreated starts loading rows.
     */
    private LinearLayout mRootLayout;

    /**
     * Grid of the row most recently filled by addCategoryRow; each call overwrites it.
     */
    private TagFlowLayout tagLayout;

    /**
     * One chosen category per type key, in insertion order; a type that is chosen again is removed
     * first so it moves to the end.
     */
    private LinkedHashMap<String, CategoryResp.Category> selectedCategories;

    /**
     * Names of the chosen type "5", "7" and "8" categories, captured by submitSelection and joined
     * when the submit reply arrives.
     */
    private String selectedFirstTag;
    private String selectedSecondTag;
    private String selectedThirdTag;

    /**
     * Rows for types "5", "7" and "8" are cached so later responses refill the same view instead
     * of appending another.
     */
    private View rowType5;

    private View rowType7;

    private View rowType8;

    /**
     * Created lazily by getCourseManager.
     */
    private CourseManager requestManager;

    private String title;

    /**
     * Empty means the OK button hands the selection back as a "text" extra; otherwise the
     * selection is submitted to the server.
     */
    private String courseUpdateTag;

    private String groupNumber;
    private String groupId;

    /**
     * Category JSON passed by the caller; for non-managers it is shown as-is with no request.
     */
    private String textArgument;

    /**
     * Managers get the OK button and clickable tags; everyone else sees read-only tags with
     * preselected ones highlighted.
     */
    private boolean isManager;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.course_discovery, container, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            // OK button: turns each chosen category into a UserSubscribe whose type is the map
            // key, keeping the map's order.
            case R.id.title_right_img_btn:
                if (selectedCategories == null || selectedCategories.isEmpty()) {
                    return;
                }

                Iterator<Map.Entry<String, CategoryResp.Category>> it = selectedCategories.entrySet().iterator();
                List<CourseSubscribeResp.UserSubscribe> list = new ArrayList<>();
                while (it.hasNext()) {
                    Map.Entry<String, CategoryResp.Category> entry = it.next();
                    CourseSubscribeResp.UserSubscribe userSubscribe = new CourseSubscribeResp.UserSubscribe();
                    CategoryResp.Category category = entry.getValue();
                    // A null or zero id leaves the subscribe id unset, so the entry still carries
                    // its type and name.
                    if(category.getId() != null && category.getId() != 0){
                        userSubscribe.setSubscribeId(category.getId());
                    }
                    userSubscribe.setType(entry.getKey());
                    userSubscribe.setName(category.getName());
                    list.add(userSubscribe);
                }

                if (list.isEmpty()) {
                    return;
                }

                CourseSubscribeResp resp = new CourseSubscribeResp();
                resp.setUserSubscribes(list);

                String text = resp.toJson();
                Intent intent = new Intent();
                // Example: opened with no "course_updata_tag", the JSON is returned at once; with
                // one, the picks are sent to the server first.
                if (StringUtils.isEmpty(courseUpdateTag)) {
                    intent.putExtra("text", text);
                    setResultAndFinish(intent);
                } else {
                    submitSelection(resp);
                }
                break;
        }
    }

    /**
     * Folds the subscribe list into one CourseInfo: type "5" fills the grade id, "7" the subject
     * id, "8" the version id and extension name; any other type is ignored.
     */
    private void submitSelection(CourseSubscribeResp resp) {
        CourseSubscribeResp.CourseInfo info = new CourseSubscribeResp.CourseInfo();
        List<CourseSubscribeResp.UserSubscribe> list = resp.getUserSubscribes();
        // Cleared first so a type missing from this selection cannot keep a name from an earlier
        // submit.
        selectedFirstTag = selectedSecondTag = selectedThirdTag = null;
        for (CourseSubscribeResp.UserSubscribe userSubscribe : list) {
            String type = userSubscribe.getType();
            if ("5".equals(type)) {
                info.setGradeId(userSubscribe.getSubscribeId());
                selectedFirstTag = userSubscribe.getName();
            } else if ("7".equals(type)) {
                info.setSubjectId(userSubscribe.getSubscribeId());
                selectedSecondTag = userSubscribe.getName();
            } else if ("8".equals(type)) {
                info.setVersionId(userSubscribe.getSubscribeId());
                info.setExtension(userSubscribe.getName());
                selectedThirdTag = userSubscribe.getName();
            }
        }
        info.setGroupId(groupNumber);
        if (!StringUtils.isEmpty(groupId)) {
            // Long.valueOf throws NumberFormatException if groupId is not a decimal long.
            info.setId(Long.valueOf(groupId));
        }

        // The request body carries only the course info, not the subscribe list.
        resp = new CourseSubscribeResp();
        resp.setCourse(info);

        ensureHandler();
        // Not cancelable; it is dismissed when the reply arrives in onResponse.
        showLoadingWithId(R.string.submitting_data, false);

        GroupManager manager = new GroupManager(getActivity().getApplicationContext());
        manager.addCourseGroup(resp, getCurrentUserId(), new WeakRefResponseListener(this));

    }

    /**
     * Renders each category as a TextView tag whose behaviour depends on isManager.
     */
    private final class CategoryTagAdapter extends TagAdapter<CategoryResp.Category> {

        private final LayoutInflater inflater;

        public CategoryTagAdapter(Context context, List<CategoryResp.Category> datas) {
            super(datas);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(FlowLayout parent, int position, CategoryResp.Category category) {
            TextView v = (TextView) inflater.inflate(R.layout.course_discovery_tag, parent, false);
            v.setText(category.getName());
            // The category is stored as the view tag so onTagClick can recover it; the listener
            // goes on whichever row tagLayout currently points to.
            if (isManager) {
                v.setTag(category);

                if (tagLayout != null) {
                    tagLayout.setOnTagClickListener(CourseDiscoveryFragment.this);
                }
            } else {
                // Read-only mode highlights categories whose isSelect is ENABLED with the checked
                // background, white text and padding.
                if (category.getIsSelect() != null && Constants.ToggleFlag.ENABLED.equals(category.getIsSelect())) {
                    v.setBackgroundResource(R.drawable.bg_tag_check);
                    v.setTextColor(getResources().getColor(R.color.white));
                    int px = getResources().getDimensionPixelOffset(R.dimen.tag_view_pading);
                    v.setPadding(px, px, px, px);
                }
                parent.setClickable(false);
            }
            return v;
        }
    }

    @Override
    public boolean onTagClick(View view, int position, FlowLayout parent) {
        // Views without a category tag are ignored; true is returned in every case, so the layout
        // does no further handling of the click.
        Object o = view.getTag();
        if (null == o) {
            return true;
        }
        CategoryResp.Category category = (CategoryResp.Category) o;
        selectCategory(category);
        return true;
    }

    /**
     * Records the category as the choice for its type and then cascades through applyCategory.
     * Example: with {5:A, 7:B}, picking C of type "5" gives {7:B, 5:C}, and applyCategory then
     * drops "7", leaving {5:C}.
     */
    public void selectCategory(CategoryResp.Category category) {
        String type = category.getType();
        // Categories with an empty type cannot be keyed and are skipped.
        if (StringUtils.isEmpty(type)) {
            return;
        }
        if (selectedCategories == null) {
            selectedCategories = new LinkedHashMap<>();
        }
        if (selectedCategories.containsKey(type)) {
            selectedCategories.remove(type);
        }
        selectedCategories.put(type, category);
        applyCategory(type, category);
    }

    /**
     * Groups the categories by type in first-seen order and records any ENABLED category as the
     * selection for its type, so a later one of the same type wins. It then fills one row per
     * type.
     */
    private void showCategories(CategoryResp resp) {
        List<CategoryResp.Category> items = resp.getCategorys();
        if (items == null || items.isEmpty()) {
            return;
        }
        String type;
        LinkedHashMap<String, ArrayList<CategoryResp.Category>> temp = new LinkedHashMap<>();
        ArrayList<CategoryResp.Category> tempList;
        for (CategoryResp.Category category : items) {
            type = category.getType();
            if (!temp.containsKey(type)) {
                temp.put(type, new ArrayList<CategoryResp.Category>());
            }
            tempList = temp.get(type);
            // After the containsKey check, this is reached only if a null list was stored for the
            // type.
            if (tempList == null) {
                tempList = new ArrayList<>();
            }
            tempList.add(category);
            temp.put(type, tempList);

            if (category.getIsSelect() != null && Constants.ToggleFlag.ENABLED.equals(category.getIsSelect())) {
                if (selectedCategories == null) {
                    selectedCategories = new LinkedHashMap<>();
                }
                if (selectedCategories.containsKey(type)) {
                    selectedCategories.remove(type);
                }
                selectedCategories.put(type, category);
            }
        }

        // Types are always present at this point because the list was non-empty, but the guard
        // keeps the row loop from running on nothing.
        if (temp.isEmpty()) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        Set<Map.Entry<String, ArrayList<CategoryResp.Category>>> itemSet = temp.entrySet();
        for (Map.Entry<String, ArrayList<CategoryResp.Category>> entry : itemSet) {
            addCategoryRow(entry.getKey(), entry.getValue(), inflater);
        }
    }

    /**
     * @param type 类型
     * @param items 子节点
     * @param inflater Inflater
     */
    private void addCategoryRow(String type, ArrayList<CategoryResp.Category> items, LayoutInflater inflater) {
        // Types "5", "7" and "8" reuse their cached row; any other type, including null, inflates
        // and appends a new row on every call.
        View view = null;
        if ("5".equals(type)) {
            view = rowType5;
        } else if ("7".equals(type)) {
            view = rowType7;
        } else if ("8".equals(type)) {
            view = rowType8;
        }
        if (view == null) {
            view = inflater.inflate(R.layout.course_discovery_item, mRootLayout, false);
            if ("5".equals(type)) {
                rowType5 = view;
            } else if ("7".equals(type)) {
                rowType7 = view;
            } else if ("8".equals(type)) {
                rowType8 = view;
            }
            mRootLayout.addView(view);
        }
        // Row label comes from the first item's remark, and tagLayout now points at this row's
        // grid.
        if (items == null || items.isEmpty()) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.name)).setText(StringUtils.nonNull(StringUtils.nonNull(items.get(0).getRemark())));
            tagLayout = (TagFlowLayout) view.findViewById(R.id.grid);
            tagLayout.setAdapter(new CategoryTagAdapter(getActivity(), items));
        }
    }

    /**
     * 应用课程范围
     * @param type category type
     * @param category 选中的类型
     */
    private void applyCategory(String type, CategoryResp.Category category) {
        // Choosing a level hides the rows below it and forgets their choices, because they belong
        // to the old parent: type "5" clears "7" and "8", and type "7" clears "8".
        if ("5".equals(type)) {
            if (rowType7 != null) {
                rowType7.setVisibility(View.GONE);
            }
            if (rowType8 != null) {
                rowType8.setVisibility(View.GONE);
            }
            if (selectedCategories != null) {
                if (selectedCategories.containsKey("7")) {
                    selectedCategories.remove("7");
                }
                if (selectedCategories.containsKey("8")) {
                    selectedCategories.remove("8");
                }
            }
        } else if ("7".equals(type)) {
            if (rowType8 != null) {
                rowType8.setVisibility(View.GONE);
            }
            // The map is non-null here because selectCategory creates it before calling this
            // method.
            if (selectedCategories.containsKey("8")) {
                selectedCategories.remove("8");
            }
        }
        // For a category with a real id, cached children are shown first, then fresh ones are
        // requested, except for type "8", which has no level below it.
        if (category.getId() != null && category.getId() != 0) {
            // 有本地缓存则先显示本地缓存
            String userId = getCurrentUserId();
            String groupId = String.valueOf(category.getId());

            String url = CourseManager.buildCourseFileName(userId, "course_rang", null, groupId);
            CategoryResp localResp = Utility.readCacheFile(getActivity(), userId, url, CategoryResp.class);
            // A code of 1 marks success throughout this class.
            if (localResp != null && localResp.getCode() == 1) {
                showCategories(localResp);
            }
            if(!"8".equals(type)){
                ensureHandler();
                getCourseManager().getCourseSubscriberRang(userId, groupId, "course_rang", true, new WeakRefResponseListener(this));
            }
        }

    }

    /**
     * Creates the manager once on first use from the application context and reuses it for later
     * requests.
     */
    private CourseManager getCourseManager() {
        if (requestManager == null) {
            requestManager = new CourseManager(getActivity().getApplicationContext());
        }
        return requestManager;
    }

    @Override
    public void onResponse(Response response) {
        // Responses that arrive after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // On success the progress is dismissed and the fragment closes.
            case 2831:
                dismissProgress();
                CategoryResp resp = (CategoryResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    finishCurrent();
                    return;
                }
                break;
            // Category list for the root or a chosen parent, which refreshes the rows.
            case 2833:
                resp = (CategoryResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    showCategories(resp);
                    return;
                }
                break;
            // Submit reply: on success the chosen names are joined with spaces, for example "A",
            // "B", "C" gives "A B C". If the type "5" name is empty, no result is set and the
            // fragment stays open.
            case 256:
                dismissProgress();
                GroupResp baseResp = (GroupResp) response.getData();
                if (baseResp != null && baseResp.getCode() == 1) {
                    StringBuilder sb = null;
                    if (!StringUtils.isEmpty(selectedFirstTag)) {
                        sb = new StringBuilder();
                        if (!StringUtils.isEmpty(selectedFirstTag)) {
                            sb.append(selectedFirstTag);
                        }
                        if (!StringUtils.isEmpty(selectedSecondTag)) {
                            sb.append(" ").append(selectedSecondTag);
                        }
                        if (!StringUtils.isEmpty(selectedThirdTag)) {
                            sb.append(" ").append(selectedThirdTag);
                        }
                    }

                    if (sb != null) {
                        setResultAndFinish(new Intent().putExtra("course_updata_tag", sb.toString()));
                    }
                    return;
                }
                break;
            default:
                super.onResponse(response);
                return;
        }

        // Failed known requests fall through to show the response message.
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    /**
     * Root categories are loaded with an empty group id: the cached copy is shown first, then a
     * fresh request is made.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();

        // A non-manager with supplied JSON sees only that data; no cache read or request happens.
        if (!StringUtils.isEmpty(textArgument) && !isManager) {
            CategoryResp resp = CategoryResp.parseJson(textArgument);
            if (resp != null) {
                showCategories(resp);
            }
            return;
        }

        String groupId = "";
        String url = CourseManager.buildCourseFileName(userId, "course_rang", null, groupId);
        CategoryResp localResp = Utility.readCacheFile(getActivity(), userId, url, CategoryResp.class);
        if(localResp != null && localResp.getCode() == 1){
            showCategories(localResp);
        }
        ensureHandler();

        getCourseManager().getCourseSubscriberRang(userId, groupId, "course_rang", true, new WeakRefResponseListener(CourseDiscoveryFragment.this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
            courseUpdateTag = args.getString("course_updata_tag");
            groupNumber = args.getString("group_number");
            groupId = args.getString("group_id");

            if (args.containsKey("text")) {
                textArgument = args.getString("text");
            }

            // isManager stays false unless the argument is present.
            if (args.containsKey("is_manager")) {
                isManager = args.getBoolean("is_manager");
            }
        }
    }

    /**
     * The title falls back to the default resource when none is given.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (StringUtils.isEmpty(title)) {
            UIAction.setTitleRes(this, R.string.course_discovery_rang_title);
        } else {
            UIAction.setTitleText(this, title);
        }
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        // Only managers get the confirm button, which onClick handles.
        if(isManager){
            UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        }
        mRootLayout = (LinearLayout) view.findViewById(R.id.root_view);

    }
}
