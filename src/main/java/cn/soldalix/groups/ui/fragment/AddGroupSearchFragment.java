/*
 * Lets the user search for a course group by keyword, narrowed by up to three nested category
 * levels keyed by type "5", "7" and "8". Tapping a tag records it in selectedCategories and
 * collapses the lower rows. It then shows any cached child categories and, except at level "8",
 * requests fresh ones; showCategories and addCategoryView turn category responses into tag rows. A
 * search (title button, keyboard action or search key) first runs buildCategoryText to refresh the
 * rangeId/rangeName fields, then sends them with the keyword and shows a cancellable progress
 * dialog. The first returned group decides which screen opens next, and an OK result from that
 * screen is handed back through setResultAndFinish.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.CourseSubscribeResp;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ActionCallback;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.ui.comm_view.flowlayout.FlowLayout;
import cn.soldalix.ui.comm_view.flowlayout.TagAdapter;
import cn.soldalix.ui.comm_view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;

@FragmentName("AddGroupSearchNewFragment")
public class AddGroupSearchFragment extends BaseFragment implements View.OnClickListener, ActionCallback, TagFlowLayout.OnTagClickListener {

    /**
     * Membership record for the first search hit, looked up in handleResponse; a null result is
     * what sends group types "2" and "20" to the join screen.
     */
    private ContentQueries.GroupMember localGroup;
    /**
     * Created lazily by finishActivity and then reused for every category request.
     */
    private CourseManager requestService;
    private EditText searchEditText;
    private String schoolId;
    private String schoolNumber;

    /**
     * When true, the search sends schoolNumber, and only a type "23" hit leads anywhere; any other
     * hit just shows a toast.
     */
    private boolean isSchoolAddCourse;

    private String messageType;

    /**
     * Trimmed text captured when a search starts; it is reused to build the results intent when
     * the response arrives.
     */
    private String searchKeyword;

    private LinearLayout rootView;

    /**
     * Chosen category per level type. Created lazily in selectCategory; re-picking a level
     * replaces its value but keeps its original position in the LinkedHashMap order.
     */
    private LinkedHashMap<String, CategoryResp.Category> selectedCategories;

    /**
     * One reusable row per level, inflated on first use and afterwards only shown, hidden or
     * rebound.
     */
    @SuppressWarnings({"FieldCanBeLocal"})
    private View discoveryView5;
    @SuppressWarnings({"FieldCanBeLocal"})
    private View discoveryView7;
    @SuppressWarnings({"FieldCanBeLocal"})
    private View discoveryView8;

    /**
     * Grid of the row most recently bound in addCategoryView; CategoryTagAdapter attaches the
     * tag-click listener to whatever this field holds when it builds a tag.
     */
    protected TagFlowLayout tagLayout;

    private ProgressDialog searchProgressDialog;

    /**
     * Filter values sent with the search, rebuilt by buildCategoryText; a level stays null when
     * nothing is selected for it or its name contains the unlimited label.
     */
    private String rangeId5 = null;
    private String rangeId7 = null;
    private String rangeId8 = null;

    private String rangeName5 = null;
    private String rangeName7 = null;
    private String rangeName8 = null;

    /**
     * getArguments() must be non-null here. The school values are only assigned when their keys
     * exist, so absent keys leave false and null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments.containsKey("is_school_add_course")) {
            isSchoolAddCourse = arguments.getBoolean("is_school_add_course", false);
        }

        if (arguments.containsKey("school_number")) {
            schoolNumber = arguments.getString("school_number");
        }
        if (arguments.containsKey("school_id")) {
            schoolId = arguments.getString("school_id");
        }
        messageType = arguments.getString("message_type");
    }

    /**
     * Groups categories by type in first-seen order and builds one row per type. Example: types 5,
     * 5, 7 give row "5" with two tags, then row "7" with one. A null or empty list leaves the
     * screen as it is.
     */
    @SuppressWarnings("unchecked")
    private void showCategories(CategoryResp response) {
        List<CategoryResp.Category> categoryList = response.getCategorys();
        if (categoryList == null || categoryList.isEmpty()) {
            return;
        }
        LinkedHashMap<String, ArrayList<CategoryResp.Category>> catMap = new LinkedHashMap<>();
        for (CategoryResp.Category category : categoryList) {
            String type = category.getType();
            if (!catMap.containsKey(type)) {
                catMap.put(type, new ArrayList());
            }
            ArrayList<CategoryResp.Category> cat = catMap.get(type);
            if (cat == null) {
                cat = new ArrayList<>();
            }
            cat.add(category);
            catMap.put(type, cat);
        }
        if (catMap.isEmpty()) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        Set<Map.Entry<String, ArrayList<CategoryResp.Category>>> entrySet = catMap.entrySet();
        for (Map.Entry<String, ArrayList<CategoryResp.Category>> entry : entrySet) {
            addCategoryView(entry.getKey(), entry.getValue(), inflater);
        }
    }

    /**
     * Applies a tag choice: clears the lower levels, then loads the chosen category's children,
     * first from the cache file for immediate display and then through a server request with this
     * fragment as listener.
     */
    private void applyCategory(String type, CategoryResp.Category category) {
        // Choosing a higher level hides and clears the levels below it
        if ("5".equals(type)) {
            if (discoveryView7 != null) {
                discoveryView7.setVisibility(View.GONE);
            }
            if (discoveryView8 != null) {
                discoveryView8.setVisibility(View.GONE);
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
            if (discoveryView8 != null) {
                discoveryView8.setVisibility(View.GONE);
            }
            // Only selectCategory calls this method, and it creates the map first, so the map is
            // non-null on this path.
            if (selectedCategories.containsKey("8")) {
                selectedCategories.remove("8");
            }
        }

        // A null or zero id stops here: the lower rows stay cleared and nothing is read or
        // requested.
        if (category.getId() == null || category.getId() == 0) {
            return;
        }
        String userId = getCurrentUserId();
        String id = String.valueOf(category.getId());
        // The cache key combines user id, the "course_rang" tag and the category id; the same tag
        // and id go to the request below.
        String key = CourseManager.buildCourseFileName(userId, "course_rang", null, id);
        CategoryResp response = Utility.readCacheFile(getActivity(), userId, key, CategoryResp.class);
        if (response != null && response.getCode() == 1) {
            showCategories(response);
        }
        // A level "8" choice sends no request; only cached children, if any, are shown.
        if (!"8".equals(type)) {
            ensureHandler();
            finishActivity().getCourseSubscriberRang(userId, id, "course_rang", true, new WeakRefResponseListener(this));
        }
    }

    /**
     * Binds one row for a level: the stored row for "5", "7" or "8" is reused, otherwise a row is
     * inflated and appended. A row for any other type is never stored, so each call appends a new
     * one.
     */
    @SuppressWarnings("unchecked")
    private void addCategoryView(String type, ArrayList<CategoryResp.Category> cat, LayoutInflater inflater) {
        if (cat == null || cat.isEmpty()) {
            return;
        }
        View viewItem = null;
        if ("5".equals(type)) {
            viewItem = discoveryView5;
        } else if ("7".equals(type)) {
            viewItem = discoveryView7;
        } else if ("8".equals(type)) {
            viewItem = discoveryView8;
        }
        if (viewItem == null) {
            viewItem = inflater.inflate(R.layout.course_discovery_item, rootView, false);
            if ("5".equals(type)) {
                discoveryView5 = viewItem;
            } else if ("7".equals(type)) {
                discoveryView7 = viewItem;
            } else if ("8".equals(type)) {
                discoveryView8 = viewItem;
            }
            rootView.addView(viewItem);
        }
        viewItem.setVisibility(View.VISIBLE);
        // The row title comes from the first category's remark only.
        CategoryResp.Category cate = cat.get(0);
        TextView tv = (TextView) viewItem.findViewById(R.id.name);
        tv.setText(StringUtils.nullToEmpty(StringUtils.nullToEmpty(cate.getRemark())));

        tagLayout = (TagFlowLayout) viewItem.findViewById(R.id.grid);
        CategoryTagAdapter categoryTagAdapter = new CategoryTagAdapter(getActivity(), cat);
        tagLayout.setAdapter(categoryTagAdapter);
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.course_search, container, false);
    }

    /**
     * Each tag view carries its Category as its view tag, set in CategoryTagAdapter.getView;
     * returning true marks the click as handled.
     */
    @Override
    public boolean onTagClick(View view, int position, FlowLayout parent) {
        CategoryResp.Category category = (CategoryResp.Category) view.getTag();
        selectCategory(category);
        return true;
    }


    /**
     * Categories with an empty type are ignored. After recording the choice, applyCategory trims
     * the lower levels and buildCategoryText refreshes the range fields at once.
     */
    @SuppressWarnings("WeakerAccess")
    public void selectCategory(CategoryResp.Category category) {
        String type = category.getType();
        if (StringUtils.isEmpty(type)) {
            return;
        }
        if (selectedCategories == null) {
            selectedCategories = new LinkedHashMap<>();
        }
        selectedCategories.put(type, category);
        applyCategory(type, category);
        buildCategoryText();
    }

    @Override
    protected void handleResponse(Response response) {
        // Responses arriving after the fragment is detached are dropped, since getActivity() may
        // then be null.
        if (!isAdded()) {
            return;
        }
        int action = response.getRequestInfo().getRequestId();
        // Course categories
        if(action == 2833){
            CategoryResp categoryResp = (CategoryResp) response.getData();
            if (categoryResp != null && categoryResp.getCode() == 1) {
                showCategories(categoryResp);
            }else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        // Course search
        }else if (action == 2834) {
            // The dialog is closed before any outcome, including failures and empty results.
            if (searchProgressDialog != null && searchProgressDialog.isShowing()) {
                searchProgressDialog.dismiss();
            }
            Object data = response.getData();
            GroupResp resp = (GroupResp) data;
            if (resp != null && resp.getCode() == 1) {
                List<GroupInfo> groupsInfos = resp.getGroups();
                if (groupsInfos == null || groupsInfos.isEmpty()) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                // Only the first returned group is examined.
                GroupInfo groupInfo = groupsInfos.get(0);
                if (groupInfo == null) {
                    return;
                }
                // Type "23" opens a results list carrying the keyword and all three range filters
                // instead of a single group.
                if ("23".equals(groupInfo.getType())) {
                    Intent intent = NormalActivity.courseSearchResult(getActivity(), searchKeyword, rangeName5, rangeName7, rangeName8, rangeId5, rangeId7, rangeId8);
                    NormalActivity.putSchoolExtras(intent, isSchoolAddCourse, schoolId, schoolNumber, messageType);
                    startActivityForResult(intent, 0);
                    return;
                }

                if (isSchoolAddCourse) {
                    showShortToast(R.string.search_no_response_from_push_add);
                    return;
                }

                // Looks up a stored membership using the current user id for both user arguments.
                localGroup = ContentQueries.GroupMember.query(getActivity(), groupInfo.getGroupId(), getCurrentUserId(), getCurrentUserId());
                if (("2".equals(groupInfo.getType()) || "20".equals(groupInfo.getType())) && localGroup == null) {
                    Intent i = NormalActivity.joinGroup(getActivity(), groupInfo);
                    startActivityForResult(i, 0);
                    return;
                }

                // Any remaining case, including a member of a type "2" or "20" group, opens the
                // group detail with the group's JSON.
                Intent intent = NormalActivity.groupDetail(getActivity(), groupInfo, groupInfo.toJson(), "");
                startActivityForResult(intent, 0);

            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        } else {
            // Other request ids go to the base class.
            super.handleResponse(response);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The search hardware key, on release, starts the same search as the title button.
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_UP){
                    popFragment();
                }
                // Returning false leaves the key event unconsumed for other handlers.
                return false;
            }
        });
        // onViewCreated has already run, so searchEditText is set here; this overrides the hidden
        // soft-input mode set there.
        showKeyboard(searchEditText);
    }

    /**
     * Every screen started from here uses request code 0; an OK result from it is passed on and
     * this screen finishes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                    setResultAndFinish(data);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_btn) {
            popFragment();
        }
    }

    /**
     * Starts a course search from the current input and category choices; returns early if the
     * view is not built yet.
     */
    private void popFragment() {
        if (searchEditText == null) {
            return;
        }
        searchKeyword = searchEditText.getText().toString().trim();
        // An empty keyword is allowed only when CommCheck.requiresSearchKeyword() is false.
        if (CommCheck.requiresSearchKeyword() && StringUtils.isEmpty(searchKeyword)) {
            showShortToast(getString(R.string.please_input_fmt, getString(R.string.search_id)));
            return;
        }
        // Refreshes rangeId/rangeName before they are sent and later reused for the results
        // screen.
        buildCategoryText();

        KeyboardUtils.hideSoftInput(getActivity(), getView());
        ensureHandler();
        // The school number is sent only in school-add mode, otherwise an empty string; the Call
        // is kept so the dialog can cancel it.
        final Call call = new CourseManager(getActivity().getApplicationContext()).searchCourses(getCurrentUserId(), "", searchKeyword, messageType, rangeId5, rangeId7, rangeId8,
                isSchoolAddCourse ? schoolNumber : "", "course_search", false, isSchoolAddCourse, null,
                new WeakRefResponseListener(this));
        // The dialog is shown after the request is issued; cancelling it cancels the call, and
        // handleResponse dismisses it on the search response.
        searchProgressDialog = UIAction.createProgressDialog((Context) getActivity());
        searchProgressDialog.setMessage(getString(R.string.add_group_entry_searching));
        searchProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                call.cancel();
            }
        });
        searchProgressDialog.show();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightTitleButton(view, R.string.search, this);
        rootView = (LinearLayout) view.findViewById(R.id.root_view);
        searchEditText = (EditText) view.findViewById(R.id.text);
        searchEditText.setHint(R.string.search_id);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH 
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    popFragment();
                }
                // Returning false lets the editor also run its default handling for the action.
                return false;
            }
        });
        // The window starts with the keyboard hidden; onActivityCreated then shows it for
        // searchEditText.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Lazily creates one CourseManager bound to the application context and returns the same
     * instance on later calls.
     */
    private CourseManager finishActivity() {
        if (requestService == null) {
            requestService = new CourseManager(getActivity().getApplicationContext());
        }
        return requestService;
    }

    /**
     * Turns selectedCategories into the rangeId/rangeName fields and returns the names joined by
     * spaces. Example: level 5 "A" (id 3) and level 7 "B" (id 9) give rangeId5 "3", rangeId7 "9"
     * and the text "A B". If nothing is selected, or the JSON check fails, it returns "" and
     * leaves the fields as they were.
     */
    private String buildCategoryText() {
        if (selectedCategories == null || selectedCategories.isEmpty()) {
            return "";
        }

        Iterator<Map.Entry<String, CategoryResp.Category>> iterator = selectedCategories.entrySet().iterator();
        List<CourseSubscribeResp.UserSubscribe> userSubscribes = new ArrayList<>();
        while (iterator.hasNext()) {
            Map.Entry<String, CategoryResp.Category> entry = iterator.next();
            CourseSubscribeResp.UserSubscribe userSubscribe = new CourseSubscribeResp.UserSubscribe();
            CategoryResp.Category category = entry.getValue();
            // A null or zero id is left unset on the subscribe entry.
            if (category.getId() != null && category.getId() != 0) {
                userSubscribe.setSubscribeId(category.getId());
            }
            userSubscribe.setType(entry.getKey());
            userSubscribe.setName(category.getName());
            userSubscribes.add(userSubscribe);
        }
        if (userSubscribes.isEmpty()) {
            return "";
        }
        CourseSubscribeResp courseSubscribeResp = new CourseSubscribeResp();
        courseSubscribeResp.setUserSubscribes(userSubscribes);
        // The list is serialized and parsed back as a check; "" is returned if either step yields
        // nothing. The loop below reads the in-memory list, not the parsed copy.
        String subscribe = courseSubscribeResp.toJson();
        if (StringUtils.isEmpty(subscribe)) {
            return "";
        }
        if (CourseSubscribeResp.parseJson(subscribe) == null) {
            return "";
        }
        List<CourseSubscribeResp.UserSubscribe> subscribes = courseSubscribeResp.getUserSubscribes();
        if (subscribes == null || subscribes.isEmpty()) {
            return "";
        }

        // Previous values are cleared so a level that is no longer selected does not carry over
        // into the next search.
        if (!StringUtils.isEmpty(rangeId5)) {
            rangeId5 = null;
            rangeName5 = null;
        }
        if (!StringUtils.isEmpty(rangeId7)) {
            rangeId7 = null;
            rangeName7 = null;
        }
        if (!StringUtils.isEmpty(rangeId8)) {
            rangeId8 = null;
            rangeName8 = null;
        }

        for (CourseSubscribeResp.UserSubscribe subscribe1 : subscribes) {
            String type = subscribe1.getType();
            // A name containing the unlimited label is skipped, so that level stays null and is
            // not sent as a filter.
            if (StringUtils.nullToEmpty(subscribe1.getName()).contains(getString(R.string.praxis_un_limit))) {
                continue;
            }
            if ("5".equals(type)) {
                rangeName5 = subscribe1.getName();
                rangeId5 = String.valueOf(subscribe1.getSubscribeId());
            } else if ("7".equals(type)) {
                rangeName7 = subscribe1.getName();
                rangeId7 = String.valueOf(subscribe1.getSubscribeId());
            } else if ("8".equals(type)) {
                rangeName8 = subscribe1.getName();
                rangeId8 = String.valueOf(subscribe1.getSubscribeId());
            }
        }

        // Level 7 and level 8 names each get a leading space. Example: with only level 7 "B"
        // chosen the result is " B".
        StringBuilder rangeNameBuilder = new StringBuilder();
        if (!StringUtils.isEmpty(rangeName5)) {
            rangeNameBuilder.append(rangeName5);
        }
        if (!StringUtils.isEmpty(rangeName7)) {
            rangeNameBuilder.append(" ");
            rangeNameBuilder.append(rangeName7);
        }
        if (!StringUtils.isEmpty(rangeName8)) {
            rangeNameBuilder.append(" ");
            rangeNameBuilder.append(rangeName8);
        }

        return rangeNameBuilder.toString();
    }


    /**
     * Builds one text tag per category, showing its name and keeping the Category as the view tag
     * for onTagClick.
     */
    private final class CategoryTagAdapter extends TagAdapter<CategoryResp.Category> {
        private final LayoutInflater mInflater;

        public CategoryTagAdapter(Context context, List<CategoryResp.Category> datas) {
            super(datas);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(FlowLayout parent, int position, CategoryResp.Category category) {
            TextView tv = (TextView) mInflater.inflate(R.layout.course_discovery_tag, parent, false);
            tv.setText(StringUtils.nullToEmpty(category.getName()));
            tv.setTag(category);
            if (tagLayout != null) {
                tagLayout.setOnTagClickListener(AddGroupSearchFragment.this);
            }
            return tv;
        }
    }
}
