/*
 * Shows a list of categories for choosing a course, one level per screen, until a final tap opens
 * the join-course screen. onCreate reads the type, parent category id and title from the
 * arguments. onActivityCreated first shows any cached category list for that user, parent and
 * type, then requests a fresh list; the reply arrives in onRequestResponse and replaces the
 * adapter rows. A tap maps the current type to the next level's type and opens either another
 * AddCourse screen for the chosen category or the join-course screen. Both launches use one
 * request code, and an OK result from either is forwarded through setResultAndFinish.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.AddCourse;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.CategoryAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

@FragmentName("AddCourseFragment")
public class AddCourseFragment extends BaseListFragment<Object> {
    /**
     * Shared by the AddCourse and join-course launches, so one branch in onActivityResult handles
     * results from both.
     */
    private static final int REQUEST_CODE_ADD_COURSE = 24576;

    private String type;
    private String categoryId;
    private String title;
    private CategoryAdapter categoryAdapter;
    private CategoryRequestManager courseService;
    /**
     * Set to the tapped row's category before any child screen is started.
     */
    protected CategoryResp.Category selectedCategory;
    /**
     * Read from the "submit_enable" argument, false when the key is absent.
     */
    protected boolean submitEnabled;

    /**
     * Created lazily on first use, built from the application context rather than the activity.
     */
    private CategoryRequestManager getCourseService() {
        if (courseService == null) {
            courseService = new CategoryRequestManager(getActivity().getApplicationContext());
        }
        return courseService;
    }

    /**
     * Replaces the adapter rows and redraws. It is called for both the cached list and the server
     * reply, so whichever arrives later is what stays on screen.
     */
    private void showCategories(List<CategoryResp.Category> list) {
        getCategoryAdapter().setData(list);
        getCategoryAdapter().notifyDataSetChanged();
    }

    protected CategoryAdapter getCategoryAdapter() {
        if (categoryAdapter == null) {
            categoryAdapter = new CategoryAdapter(getActivity());
        }
        return categoryAdapter;
    }

    protected String getCategoryId() {
        return categoryId;
    }

    protected String getType() {
        return type;
    }

    protected Intent createAddCourseIntent(Context context, String type) {
        return AddCourse.createIntent(getActivity(), type);
    }

    protected void startJoinCourse(Intent intent, String title, CategoryResp.Category category) {
        startActivityForResult(NormalActivity.createJoinCourseIntent(getActivity(),
                String.valueOf(category.getId()), getString(R.string.join_course_title_fmt, this.title,
                        StringUtils.nullToEmpty(category.getName()))), REQUEST_CODE_ADD_COURSE);
    }

    /**
     * Does nothing in this class. It is called with the new intent, next type and category id
     * before the course name and category id are put into the intent.
     */
    protected void onCategoryChosen(Intent intent, String type, String categoryId){

    }

    /**
     * Only the course name reaches the intent, with null turned into an empty string.
     */
    protected void bindCourseName(Intent intent, String type, String rootType, String courseName) {
        AddCourse.putCourseName(StringUtils.nullToEmpty(courseName), intent);
    }

    @Override
    protected void onRequestResponse(Response response) {
        // A reply can arrive after the fragment is detached; it is dropped then.
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        // Responses with these two ids are read as category lists; any other id goes to the base
        // class.
        if (requestId == 1280 || requestId == 1281) {
            CategoryResp resp = (CategoryResp) response.getData();
            // A missing body or a code other than 1 shows the server message and keeps the current
            // rows, including cached ones.
            if (resp == null || resp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            List<CategoryResp.Category> list = resp.getCategorys();
            // A null or empty list also keeps the current rows instead of clearing them.
            if (list != null && !list.isEmpty()) {
                showCategories(list);
            }
        } else {
            super.onRequestResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        String categoryId = getCategoryId();
        String type = getType();

        Context context = getActivity().getApplicationContext();
        // The cache file name is keyed by user, parent category (null when blank) and type, so
        // each level has its own cached list.
        String fileName = CategoryRequestManager.buildFileName(userId, null,
                StringUtils.isBlank(categoryId) ? null : categoryId, type, null, null, null, null);
        CategoryResp resp = Utility.readCacheFile(context, userId, fileName, CategoryResp.class);
        // Timestamp sent with the request. It stays 0 when there is no cache or the cache carries
        // no ts.
        long ts = 0;
        if (resp != null) {
            if (resp.getTs() != null) {
                ts = resp.getTs();
            }

            List<CategoryResp.Category> list = resp.getCategorys();
            if (list != null && !list.isEmpty()) {
                showCategories(list);
            }
        }
        KeyboardUtils.hideKeyboard(getActivity(), getView());
        // With no parent id the default list is fetched; otherwise the children of categoryId for
        // this type are fetched.
        if (StringUtils.isBlank(categoryId)) {
            getCourseService().getCategoryListDefault(userId, ts, type, new WeakRefResponseListener(this));
        } else {
            getCourseService().getCategoryListByParentIdType(userId, ts, type, categoryId, true, new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        // Cancelled results, and OK results without data, go to the base class.
        if (resultCode != Activity.RESULT_OK || data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
        case REQUEST_CODE_ADD_COURSE:
            setResultAndFinish(data);
            break;

        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is assumed non-null; absent keys leave the strings null.
        Bundle bundle = getArguments();
        type = bundle.getString("type");
        categoryId = bundle.getString("category_id");
        title = bundle.getString("title");
        submitEnabled = bundle.getBoolean("submit_enable", false);
    }

    /**
     * Callback method to be invoked when an item in this AdapterView has
     * been clicked.
     * <p/>
     * Implementers can call getItemAtPosition(position) if they need
     * to access the data associated with the selected item.
     *
     * @param parent   The AdapterView where the click happened.
     * @param view     The view within the AdapterView that was clicked (this
     *                 will be a view provided by the adapter)
     * @param position The position of the view in the adapter.
     * @param id       The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows count in position, so a tap on a header gives a negative offset and is
        // ignored.
        if (parent instanceof ListView) {
            ListView listView = (ListView) parent;
            if (position - listView.getHeaderViewsCount() < 0) {
                return;
            }
        }

        Object object = parent.getItemAtPosition(position);
        // Rows are expected to be Category objects; a null row or one without an id is ignored.
        CategoryResp.Category category = (CategoryResp.Category) object;
        if (category == null || category.getId() == null) {
            return;
        }
        String type = getType();
        String newType;
        // Type chain: "5" and any unknown type go to "7", "7" goes to "8", "8" goes to "9", and
        // "47" goes to "48".
        if ("5".equals(type)) {
            newType = "7";
        } else if ("7".equals(type)) {
            newType = "8";
        } else if ("8".equals(type)) {
            newType = "9";
        } else if ("47".equals(type)) {
            newType = "48";
        } else {
            newType = "7";
        }
        selectedCategory = category;

        // Final level: a current type of "8" (next "9") or "48" opens join course. For example,
        // type "47" still opens one more AddCourse screen with type "48".
        if ("9".equals(newType) || "48".equals(type)) {
            Intent intent = null;
            startJoinCourse(intent, title, category);
        } else {
            // The hook, course name and category id are applied in this order before the next
            // level starts.
            Intent intent = createAddCourseIntent(getActivity(), newType);
            onCategoryChosen(intent,newType,String.valueOf(category.getId()));
            bindCourseName(intent, newType, title, category.getName());
            AddCourse.putCategoryId(String.valueOf(category.getId()), intent);
            startActivityForResult(intent, REQUEST_CODE_ADD_COURSE);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, StringUtils.nullToEmpty(title));
        // The same adapter instance later receives cached and fetched rows in onActivityCreated
        // and onRequestResponse.
        listView.setAdapter(getCategoryAdapter());
    }
}
