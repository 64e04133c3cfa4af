/*
 * Shows a paged list of books filtered by a grade and a category, lets the user pick one book, and
 * passes the detail screen's result back to its own caller. Setup restores the last chosen filters
 * for this user and group, fills the filter lists from cache, asks the server for fresh ones and
 * requests the first page. Every server reply comes back through handleResponse, sorted by request
 * id. The selected ids, the book list and the resetList flag are shared state: choosing a filter
 * sets resetList so the next book reply replaces the list, while scrolling to the end appends the
 * next page after the last loaded book.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.BookManager;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.transport.data.BookData;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

@FragmentName("BookListFragment")
public class BookListFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, MGSwipeRefreshListView.RefreshListener, OptionPicker.OnOptionSelectedListener {

    /**
     * Group identity read from the fragment arguments in onCreate; groupNumber also keys the saved
     * filter choices, and all four are forwarded to the detail screen.
     */
    private String groupId;
    private String groupNumber;
    private String groupType;
    private String groupName;

    private TextView gradeValueView;
    private TextView categoryValueView;

    private MGSwipeRefreshListView listView;
    /**
     * Books shown so far, in server order; created on the first non-empty reply, and the id of its
     * last element is the paging cursor used by loadPage.
     */
    private List<BookData.Book> bookItems;
    private BookListAdapter adapter;

    /**
     * Book manager instance, built lazily by getBookManager on the application context.
     */
    private BookManager categoryService;
    private CategoryRequestManager categoryManager;

    private OptionPicker gradePopup;
    /**
     * Current grade filter id; -1 means all grades and is sent to the server as no grade.
     */
    private Long selectedGradeId;
    /**
     * Grade options; every path that fills this list puts allGradeItem at its head, whether the
     * data comes from the cache file or from a type "5" category reply.
     */
    private List<CategoryResp.Category> gradeList;

    private OptionPicker categoryPopup;
    /**
     * Current category filter; -1 or null means all categories and is sent as no category.
     */
    private Long selectedCategoryId;
    private List<CategoryResp.Category> categoryList;

    /**
     * Sentinel entries with id -1, built in onActivityCreated and put first in each option list,
     * so the user can clear a filter.
     */
    private CategoryResp.Category allCategoryItem;
    private CategoryResp.Category allGradeItem;

    /**
     * When true, the next successful book reply replaces bookItems instead of appending to it; it
     * starts true so the first page simply fills the list.
     */
    private boolean resetList = true;

    /**
     * Opens the grade picker only when options exist and it is not already on screen; the picker
     * object is reused across calls but refilled each time.
     */
    private void showGradeMenu() {
        if (gradeList != null && !gradeList.isEmpty()) {
            if (gradePopup != null && gradePopup.isShowing()) {
                return;
            }
            if (gradePopup == null) {
                gradePopup = new OptionPicker(getActivity());
                gradePopup.setOnOptionSelectedListener(this);
            }
            gradePopup.clear();
            int i = 0;
            for (CategoryResp.Category category : gradeList) {
                // Entries without an id and the grade already selected are left out. With
                // selectedGradeId -1 the all grades entry is hidden; after picking grade 3 it is
                // offered again while grade 3 is hidden. Option indexes stay consecutive because i
                // only advances for added entries.
                if (category.getId() == null || category.getId().equals(selectedGradeId)) {
                    continue;
                }
                gradePopup.addOption(i++, category.getName(), category);
            }
            gradePopup.show();
        }
    }

    /**
     * Sends a book list request for the current user; the reply arrives in handleResponse under
     * request id 7936 through a weak listener on this fragment.
     */
    private void requestBookList(String lastId_, String loadType_, String grageId_, String categoryId_) {
        ensureHandler();

        getBookManager().loadBookList(getCurrentUserId(), lastId_, grageId_, categoryId_, loadType_, new WeakRefResponseListener(this));
    }

    private BookListAdapter getAdapter() {
        if (adapter == null) {
            adapter = new BookListAdapter(getActivity());
        }
        return adapter;
    }

    /**
     * Managers are built on the application context, so they hold no reference to the hosting
     * activity.
     */
    private BookManager getBookManager() {
        if (categoryService == null) {
            categoryService = new BookManager(getActivity().getApplicationContext());
        }
        return categoryService;
    }

    private CategoryRequestManager getCategoryManager() {
        if (categoryManager == null) {
            categoryManager = new CategoryRequestManager(getActivity().getApplicationContext());
        }
        return categoryManager;
    }

    /**
     * Same show logic as the grade picker, but every category is listed, including the one
     * currently selected.
     */
    private void showCategoryMenu() {
        if (categoryList != null && !categoryList.isEmpty()) {
            if (categoryPopup != null && categoryPopup.isShowing()) {
                return;
            }
            if (categoryPopup == null) {
                categoryPopup = new OptionPicker(getActivity());
                categoryPopup.setOnOptionSelectedListener(this);
            }
            categoryPopup.clear();
            int i = 0;
            for (CategoryResp.Category category : categoryList) {
                categoryPopup.addOption(i++, category.getName(), category);
            }
            categoryPopup.show();
        }
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.book_list, container, false);
    }

    /**
     * Scrolling near the end loads the next page, passing "up" as the load type and the last
     * book's id as the cursor.
     */
    @Override
    public void onLoadMore(MGSwipeRefreshListView view) {
        //查看更多
        loadPage("up");
    }

    @Override
    public void onOptionSelected(OptionPicker sender, OptionPicker.OptionItem item) {
        // Only the two pickers this fragment owns are handled; an item without a value or any
        // other sender changes nothing and sends no request.
        if (sender == gradePopup) {
            CategoryResp.Category selectedGrade = (CategoryResp.Category) item.getValue();
            if (selectedGrade == null) {
                return;
            }

            selectedGradeId = selectedGrade.getId();
            gradeValueView.setText(selectedGrade.getName());
            // The choice is saved per user, group number and type string, so onActivityCreated
            // restores it the next time the screen opens.
            UserPrefsCache.saveCategory(getActivity(), getCurrentUserId(), groupNumber, "5", selectedGrade);
        } else if (sender == categoryPopup) {
            CategoryResp.Category selectedCategory = (CategoryResp.Category) item.getValue();
            if (selectedCategory == null) {
                return;
            }

            selectedCategoryId = selectedCategory.getId();
            categoryValueView.setText(selectedCategory.getName());
            UserPrefsCache.saveCategory(getActivity(), getCurrentUserId(), groupNumber, "56", selectedCategory);
        } else {
            return;
        }
        // The new filter is requested right away, and resetList is raised so the reply to this
        // request clears the old filter's books before adding the new ones.
        loadPage(null);
        resetList = true;
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies that arrive after the fragment has been detached are dropped.
        if (!isAdded()) {
            return;
        }

        Request r = response.getRequestInfo();
        int rid = r.getRequestId();
        switch (rid) {
            // Request 7936 carries BookData; a missing body or a code other than 1 shows the
            // server message and leaves the list as it is.
            case 7936: {
                BookData data = (BookData) response.getData();
                if (data == null || data.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }

                List<BookData.Book> items = data.getBooks();
                if (items == null || items.isEmpty()) {
                    listView.setCanLoadMore(false);
                    // A new filter with no results must not keep showing the previous books
                    if (resetList && bookItems != null) {
                        bookItems.clear();
                        resetList = false;
                        getAdapter().notifyDataSetChanged();
                    }
                    return;
                } else {
                    // A full page of 20 means more may exist: 20 books keep load-more on, 12 books
                    // switch it off. The empty branch above also switches it off.
                    if (items.size() < 20) {
                        listView.setCanLoadMore(false);
                    } else {
                        listView.setCanLoadMore(true);
                    }
                    if (bookItems == null) {
                        bookItems = new ArrayList<BookData.Book>();
                    }
                    if (resetList) {
                        bookItems.clear();
                        resetList = false;
                    }

                    // After a reset the list is cleared first, so the adapter ends up holding only
                    // the new filter's books; otherwise the page is appended to the earlier ones.
                    bookItems.addAll(items);
                    BookListAdapter adapter = getAdapter();
                    adapter.setItems(bookItems);
                    adapter.notifyDataSetChanged();
                }
            }
            break;
            // Request 1280 carries a category list. The request's own data tells which list it was
            // for: "5" fills the grades and "56" fills the categories.
            case 1280: {
                CategoryResp data = (CategoryResp) response.getData();
                if (data == null || data.getCode() != 1) {
                    return;
                }
                String type = ((CategoryRequestManager.CategoryData) r.getData()).getGroupId();
                if ("5".equals(type)) {
                    List<CategoryResp.Category> items = data.getCategorys();
                    // An empty reply keeps a list already loaded from the cache; only when no list
                    // exists yet is one made, holding just the all entry.
                    if (items == null || items.isEmpty()) {
                        if (gradeList != null) {
                            return;
                        }
                        items = new ArrayList<CategoryResp.Category>();
                    }
                    gradeList = items;
                    gradeList.add(0, allGradeItem);
                } else if ("56".equals(type)) {
                    List<CategoryResp.Category> items = data.getCategorys();
                    if (items == null || items.isEmpty()) {
                        if (categoryList != null) {
                            return;
                        }
                        items = new ArrayList<CategoryResp.Category>();
                    }
                    categoryList = items;
                    categoryList.add(0, allCategoryItem);
                }
            }
            break;
            default:
                super.handleResponse(response);
        }
    }

    /**
     * Pull to refresh is switched off in onViewCreated, so nothing is done here.
     */
    @Override
    public void onRefresh(MGSwipeRefreshListView view) {
    }

    /**
     * Builds a request from the current filters and the id of the last loaded book, or no id when
     * the list is empty or that book has none. A filter of -1 is sent as no value: grade -1 with
     * category 7 sends no grade and "7", while grade 3 with category -1 sends "3" and no category.
     */
    protected void loadPage(String loadType_) {
        String lastId = null;
        if (bookItems != null && !bookItems.isEmpty()) {
            BookData.Book item = bookItems.get(bookItems.size() - 1);
            if (item.getId() != null) {
                lastId = String.valueOf(item.getId());
            }
        }

        //全部显示为：“-1”，不传
        requestBookList(lastId, loadType_, selectedGradeId == -1 ? null : String.valueOf(selectedGradeId), selectedCategoryId == null || selectedCategoryId == -1 ? null : String.valueOf(selectedCategoryId));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The sentinels must exist before any option list is filled, because both the cache path
        // and the server path insert them at the head.
        allGradeItem = new CategoryResp.Category();
        allGradeItem.setId(-1L);
        allGradeItem.setName(getString(R.string.book_task_all_grade));

        allCategoryItem = new CategoryResp.Category();
        allCategoryItem.setId(-1L);
        allCategoryItem.setName(getString(R.string.book_task_all_category));

        // Both filters default to all, and a saved choice overrides each one below when it exists.
        selectedGradeId = -1L;
        selectedCategoryId = -1L;

        String userId = getCurrentUserId();
        // The views were bound in onViewCreated, which runs before this callback, so the saved
        // name can be shown at once.
        CategoryResp.Category lastCategory = UserPrefsCache.loadCategory(getActivity(), userId, groupNumber, "5");
        if (lastCategory != null) {
            selectedGradeId = lastCategory.getId();
            gradeValueView.setText(lastCategory.getName());
        }

        String fileName = CategoryRequestManager.buildFileName(userId, null, null, "5", null, null, null, null);
        // A cached reply with code 1 fills the options right away and supplies its ts for the
        // server request; without a usable cache, ts stays 0.
        CategoryResp perData = Utility.readCacheFile(getActivity(), userId, fileName, CategoryResp.class);
        Long lastTs = 0L;
        if (perData != null && perData.getCode() == 1) {
            lastTs = perData.getTs() != null ? perData.getTs() : 0;
            gradeList = perData.getCategorys();
            if (gradeList == null) {
                gradeList = new ArrayList<CategoryResp.Category>();
            }
            gradeList.add(0, allGradeItem);
        }

        ensureHandler();
        CategoryRequestManager manager = getCategoryManager();
        // Grades and categories are each requested once here, and their replies are handled later
        // in handleResponse.
        manager.getCategoryListDefault(userId, lastTs, "5", new WeakRefResponseListener(this));

        lastCategory = UserPrefsCache.loadCategory(getActivity(), userId, groupNumber, "56");
        if (lastCategory != null) {
            selectedCategoryId = lastCategory.getId();
            categoryValueView.setText(lastCategory.getName());
        }

        fileName = CategoryRequestManager.buildFileName(userId, null, null, "56", null, null, null, null);
        perData = Utility.readCacheFile(getActivity(), userId, fileName, CategoryResp.class);
        lastTs = 0L;
        if (perData != null && perData.getCode() == 1) {
            lastTs = perData.getTs() != null ? perData.getTs() : 0;
            categoryList = perData.getCategorys();
            if (categoryList == null) {
                categoryList = new ArrayList<CategoryResp.Category>();
            }
            categoryList.add(0, allCategoryItem);
        }

        manager.getCategoryListDefault(userId, lastTs, "56", new WeakRefResponseListener(this));
        // The first page is requested only after both filters are restored, so it already uses the
        // saved choices.
        loadPage(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        // An OK result from the detail screen opened with 49152 is passed on by finishing this
        // screen with the same data. Other OK results are ignored, and non-OK results go to the
        // base class.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 49152: {
                    setResultAndFinish(data);
                }
                break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // Each filter row has three views, and all three open the same picker.
            case R.id.title_left_img_btn: {
                getActivity().onBackPressed();
            }
            break;
            case R.id.category_type_view:
            case R.id.category_type_value:
            case R.id.category_type_arrow: {
                showCategoryMenu();
            }
            break;
            case R.id.grade_type_view:
            case R.id.grade_type_value:
            case R.id.grade_type_arrow: {
                showGradeMenu();
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        groupId = data.getString("group_id");
        groupNumber = data.getString("group_number");
        groupType = data.getString("group_type");
        groupName = data.getString("group_name");
        data.getString("message_type");
    }

    @Override
    public void onDestroyView() {
        // The pickers are dismissed and dropped together with the view; the show methods build new
        // ones when they are next needed.
        super.onDestroyView();
        if (gradePopup != null) {
            gradePopup.dismiss();
            gradePopup = null;
        }

        if (categoryPopup != null) {
            categoryPopup.dismiss();
            categoryPopup = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows come before the books, so a click on one gives a negative offset and is
        // ignored. getItemAtPosition below takes the raw position because the list resolves
        // headers itself.
        if (parent instanceof ListView) {
            ListView lv = (ListView) parent;
            int pos = position - lv.getHeaderViewsCount();
            if (pos < 0) {
                return;
            }
        }

        BookData.Book item = (BookData.Book) parent.getItemAtPosition(position);
        // Books without an id cannot be opened.
        if (item == null || item.getId() == null) {
            return;
        }

        // The whole book is passed as JSON to the detail screen, along with the group details and
        // the type "1089"; its result returns to onActivityResult.
        String jsonValue = item.toJsonString();
        Intent detailIntent = NormalActivity.createDetailIntent(getActivity(), groupId, groupNumber, groupName, groupType, jsonValue, "1089");
        startActivityForResult(detailIntent, 49152);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setTitleRes(this, R.string.choose_book_title);

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        view.findViewById(R.id.grade_type_view).setOnClickListener(this);
        gradeValueView = (TextView) view.findViewById(R.id.grade_type_value);
        gradeValueView.setOnClickListener(this);
        view.findViewById(R.id.grade_type_arrow).setOnClickListener(this);

        view.findViewById(R.id.category_type_view).setOnClickListener(this);
        view.findViewById(R.id.category_type_arrow).setOnClickListener(this);
        categoryValueView = (TextView) view.findViewById(R.id.category_type_value);
        categoryValueView.setOnClickListener(this);

        listView = (MGSwipeRefreshListView) view.findViewById(R.id.pull_list);
        listView.setOnItemClickListener(this);
        listView.setCanRefresh(false);
        // Load-more stays off until a book reply shows a full page.
        listView.setCanLoadMore(false);
        listView.setCallPullUpWhileScrollTo(10);
        listView.setEmptyHeaderLayout(true);
        listView.setOnRefreshListener(this);
        listView.setAdapter(getAdapter());
    }

    /**
     * Each row shows the cover, name and content of a book; row views are recycled through a
     * ViewHolder kept in the view's tag.
     */
    private class BookListAdapter extends BaseListAdapter2<BookData.Book> {

        public BookListAdapter(Context context) {
            super(context);
        }

        @Override
        public View getItemView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();

                view = getInflater().inflate(R.layout.book_list_item, parent, false);
                holder.container = view.findViewById(R.id.item);
                holder.icon = (ImageView) view.findViewById(R.id.icon_wrapper);
                holder.keyText = (TextView) view.findViewById(R.id.key);
                holder.valueText = (TextView) view.findViewById(R.id.value);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            BookData.Book item = getItem(position);

            // valueOrEmpty shows an empty text when a book field is missing.
            ImageLoaderUtils.displayReadCover(holder.icon, item.getLogo());
            holder.keyText.setText(StringUtils.valueOrEmpty(item.getBookName()));
            holder.valueText.setText(StringUtils.valueOrEmpty(item.getContent()));

            // The background is swapped with the padding kept, so changing the divider does not
            // shift the row content.
            UIAction.setBackgroundKeepPadding(holder.container, getDividerResId(position));

            return view;
        }

        @Override
        protected int getDividerResId(int position) {
            // The last row gets bg_pref_item_divider_none and every other row
            // bg_pref_item_divider_full; with 3 books, rows 0 and 1 get the full divider and row 2
            // gets none.
            if (position == getCount() - 1) {
                return R.drawable.bg_pref_item_divider_none;
            } else {
                return R.drawable.bg_pref_item_divider_full;
            }
        }

        class ViewHolder {
            View container;
            ImageView icon;
            TextView keyText;
            TextView valueText;
        }
    }
}
