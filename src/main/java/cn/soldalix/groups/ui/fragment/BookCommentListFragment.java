/*
 * Lists the comments on one book, with a header holding two filters, grade and category type, each
 * chosen in an option picker. The filter choices come from categories of types "57" and "58".
 * These are read first from a cache file and then requested again, and split into two lists that
 * each start with an All entry of id -1. A picker choice updates the selected id and related flags
 * and calls refresh, which asks MessageManager.getBookComment2 for the first page and clears the
 * local rows. loadMoreMessages asks for the next page with a cursor kept from the last list
 * response, and a LastCountMessageListLoader reads the list from the content uri.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.loader.MessageListLoader2;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.MessageListAdapter;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

@FragmentName("BookCommentListFragment")
public class BookCommentListFragment extends SearchMessageFragment {

    /**
     * Book id and name from the arguments; they go into every comment request and into the
     * add-comment intent.
     */
    private String bookId;
    private String bookName;
    private TextView gradeTypeValue;
    private TextView categoryTypeValue;
    private List<CategoryResp.Category> gradeCategories;
    private List<CategoryResp.Category> categoryTypeCategories;
    /**
     * Placeholder All entries; an id of -1 in gradeId or categoryTypeId means that filter is off.
     */
    private CategoryResp.Category allGradeCategory;
    private CategoryResp.Category allCategoryType;
    private long gradeId;
    private long categoryTypeId;
    /**
     * groupNumber when the chosen category type has value "2", null otherwise; passed to every
     * comment request.
     */
    private String typeFilter;
    private OptionPicker gradePicker;
    private OptionPicker categoryTypePicker;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The All entries get id -1, matching the starting gradeId and categoryTypeId, so at first
        // nothing is filtered and the pickers leave All out.
        allGradeCategory = new CategoryResp.Category();
        allGradeCategory.setId(-1L);
        allGradeCategory.setName(getString(R.string.all));

        allCategoryType = new CategoryResp.Category();
        allCategoryType.setId(-1L);
        allCategoryType.setName(getString(R.string.all));

        String userId = getCurrentUserId();
        gradeId = -1L;
        categoryTypeId = -1L;
        String fileName = CategoryRequestManager.buildFileName(userId, null, null, "57_58", null, null, null, null);
        // The cached categories let the pickers work before the server answers. With no cache, or
        // a cached code other than 1, the lists stay null and the pickers do nothing until a
        // category response arrives.
        CategoryResp resp = Utility.readCacheFile(getActivity(), userId, fileName, CategoryResp.class);

        long seq = 0;
        if (resp != null && resp.getCode() == 1) {
            // The cached ts goes out as seq with the new category request; without a usable cache
            // seq stays 0.
            seq = resp.getTs() == null ? 0 : resp.getTs();
            splitCategories(resp);
        }

        ensureHandler();
        MessageListAdapter adapter = this.adapter;
        if (adapter != null) {
            adapter.setLikeCountMode(true);
        }
        new CategoryRequestManager(getActivity().getApplicationContext()).getCategoryListDefault(userId, seq, "57_58", new WeakRefResponseListener(this));

        // First load of the list once the adapter is configured and the category request is under
        // way.
        refresh();
    }


    /**
     * 拆分category，将年级和类别拆开
     */
    private void splitCategories(CategoryResp resp) {
        // Rebuilds both lists from scratch: type "57" goes to grades, type "58" to category types,
        // and any other type is dropped, with All put first. Example: [A(57), B(58), C(57)] gives
        // grades [All, A, C] and category types [All, B]. A null or empty list gives just [All] in
        // each.
        List<CategoryResp.Category> categories = resp.getCategorys();
        gradeCategories = new ArrayList<>();
        categoryTypeCategories = new ArrayList<>();

        if (categories != null && !categories.isEmpty()) {
            for (CategoryResp.Category category : categories) {
                String type = category.getType();
                if ("57".equals(type)) {
                    gradeCategories.add(category);
                } else if ("58".equals(type)) {
                    categoryTypeCategories.add(category);
                }
            }
            gradeCategories.add(0, allGradeCategory);
            categoryTypeCategories.add(0, allCategoryType);
        } else {
            gradeCategories.add(allGradeCategory);
            categoryTypeCategories.add(allCategoryType);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each filter has three tappable views (area, value text and arrow), and all three open
        // the same picker.
        if (id == R.id.grade_type_view || id == R.id.grade_type_value || id == R.id.grade_type_arrow) {
            mapSearchType();
            return;
        } else if (id == R.id.category_type_view || id == R.id.category_type_value || id == R.id.category_type_arrow) {
            getMessageLogicPicker();
            return;
        } else if (id == R.id.title_right_img_btn) {
            // Opens the add-comment screen for this book and group.
            startActivity(NormalActivity.newAddBookCommentIntent(getActivity(), bookId, bookName, groupId, groupNumber, groupName, groupType));
        } else {
            super.onClick(v);
        }

    }

    @Override
    protected void initHeaderView() {
        ListView listView = getListView();
        // Inflated with the list view as parent for layout params but not attached. Both values
        // start as All, matching the -1 ids, and the header is added as non-selectable.
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.category_select_header, listView, false);
        header.findViewById(R.id.grade_type_view).setOnClickListener(this);
        gradeTypeValue = (TextView) header.findViewById(R.id.grade_type_value);
        gradeTypeValue.setOnClickListener(this);
        gradeTypeValue.setText(R.string.all);
        header.findViewById(R.id.grade_type_arrow).setOnClickListener(this);

        header.findViewById(R.id.category_type_view).setOnClickListener(this);
        header.findViewById(R.id.category_type_arrow).setOnClickListener(this);
        categoryTypeValue = (TextView) header.findViewById(R.id.category_type_value);
        categoryTypeValue.setOnClickListener(this);
        categoryTypeValue.setText(R.string.all);
        listView.addHeaderView(header, listView, false);
    }

    protected void onExtraQuery(String groupNumber, String schoolId, String groupFilterType, String attributeFilter, String attribute, String specialCategory, String statisticsCount) {
    }

    public void onItemChanged(Object item, Object oldItem, boolean add) {
    }

    private MessageManager messageLogic2;
    /**
     * Caches the MessageManager instance on first use.
     */
    private MessageManager getMessageLogic() {
        if (messageLogic2 == null) {
            messageLogic2 = MessageManager.getInstance(getActivity().getApplicationContext());
        }
        return messageLogic2;
    }

    /**
     * Does nothing until grades have loaded, or while the grade picker is already showing.
     */
    private void mapSearchType() {
        if (gradeCategories != null && !gradeCategories.isEmpty()) {
            if (gradePicker != null && gradePicker.isShowing()) {
                return;
            }
            int id = 0;
            if (gradePicker == null) {
                gradePicker = new OptionPicker(getActivity());
                gradePicker.setOnOptionSelectedListener(this);
            }
            // The picker is reused but its items are rebuilt each time, skipping the current
            // grade, so only the other choices appear. Item ids count up from 0 over the added
            // items only. Example: grades [All(-1), A(5), B(7)] with gradeId 5 give All id 0 and B
            // id 1.
            gradePicker.clearItems();
            for (CategoryResp.Category category : gradeCategories) {
                if (category.getId().longValue() == gradeId) {
                    continue;
                }
                gradePicker.addItem(id, category.getName(), category);
                id++;
            }
            gradePicker.show();
        }
    }

    private void getMessageLogicPicker() {
        // Same steps as mapSearchType, applied to the category type list and categoryTypeId.
        if (categoryTypeCategories != null && !categoryTypeCategories.isEmpty()) {
            if (categoryTypePicker != null && categoryTypePicker.isShowing()) {
                return;
            }
            int id = 0;
            if (categoryTypePicker == null) {
                categoryTypePicker = new OptionPicker(getActivity());
                categoryTypePicker.setOnOptionSelectedListener(this);
            }
            categoryTypePicker.clearItems();
            for (CategoryResp.Category category : categoryTypeCategories) {
                if (category.getId().longValue() == categoryTypeId) {
                    continue;
                }
                categoryTypePicker.addItem(id, category.getName(), category);
                id++;
            }
            categoryTypePicker.show();
        }
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        if (picker == gradePicker) {
            // Items without a category attached are ignored.
            CategoryResp.Category category = (CategoryResp.Category) item.getData();
            if (category == null) {
                return;
            }
            gradeId = category.getId();
            gradeTypeValue.setText(category.getName());
            if (listLoader != null) {
                // A grade with value "2" switches the loader into last-count ordering; any other
                // grade switches it off.
                listLoader.setLastCountOrder("2".equals(category.getValue()));
            }
            refresh();
            return;
        } else if (picker == categoryTypePicker) {
            CategoryResp.Category category = (CategoryResp.Category) item.getData();
            if (category == null) {
                return;
            }
            categoryTypeId = category.getId();
            categoryTypeValue.setText(category.getName());
            // A category type with value "2" limits requests to this group's number; any other
            // value clears the limit.
            typeFilter = "2".equals(category.getValue()) ? groupNumber : null;
            refresh();
            return;
        }
        // Choices from other pickers go to the parent.
        super.onOptionSelected(picker, item);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.book_comment_title);
        UIAction.setRightImageButton(view, R.drawable.ic_add, this);
    }

    @Override
    protected void adjustNotchMargin() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the first page on every resume.
        refresh();
    }

    /**
     * Paging cursor for loadMoreMessages: nextPageId is the ts of the last list response, and
     * nextPageFlag is the praise count of that response's last message.
     */
    private Long nextPageId;
    private Integer nextPageFlag;
    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }


        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // List response: the parent handles it first, then the loader's min time is cleared
            // and the loader is told its content changed.
            case 1024:
                super.onResponse(response);
                if (listLoader != null) {
                    listLoader.setMinTime(null, -1L);
                    listLoader.onContentChanged();
                }

                MessageResp messageResp = (MessageResp) response.getData();
                if (messageResp != null) {
                    if (messageResp.getCode() == 1) {
                        nextPageId = messageResp.getTs() == null ? null : messageResp.getTs();
                        List<Message> messageList = messageResp.getMessages();
                        // An empty page, a code other than 1 or no data marks the list as ended.
                        // An empty page leaves nextPageFlag at its previous value.
                        if (messageList == null || messageList.isEmpty()) {
                            refreshListView.setNoMore(getString(R.string.load_to_end));
                        } else {
                            Message message = messageList.get(messageList.size() - 1);
                            nextPageFlag = message.getPraiseCount() == null ? null : message.getPraiseCount();
                        }
                    } else {
                        refreshListView.setNoMore(getString(R.string.load_to_end));
                    }
                } else {
                    refreshListView.setNoMore(getString(R.string.load_to_end));
                }
                break;
            // Category response: only a successful non-empty list replaces the split, so an empty
            // answer keeps the cached filters.
            case 1280:
                CategoryResp resp2 = (CategoryResp) response.getData();
                if (resp2 != null && resp2.getCode() == 1 && resp2.getCategorys() != null && !resp2.getCategorys().isEmpty()) {
                    splitCategories(resp2);
                }
                break;
            default:
                super.onResponse(response);
                break;
        }
    }

    @Override
    protected void loadMoreMessages() {
        // A -1 id becomes an empty string so no id is sent for that filter; gradeId 12, for
        // example, sends "12".
        String gradeIds = "";
        if (gradeId != -1) {
            gradeIds = String.valueOf(gradeId);
        }
        String categoryTypeIds = "";
        if (categoryTypeId != -1) {
            categoryTypeIds = String.valueOf(categoryTypeId);
        }
        // Next page: direction "up" plus the saved cursor values.
        getMessageLogic().getBookComment2(getCurrentUserId(), ++requestSerial, getListType(), getContentUri(), bookId, gradeIds, categoryTypeIds, "up", null, typeFilter, nextPageId, nextPageFlag, new WeakRefResponseListener(this));
    }

    @Override
    protected void refresh() {
        String gradeIds = "";
        if (gradeId != -1) {
            gradeIds = String.valueOf(gradeId);
        }
        String categoryTypeIds = "";
        if (categoryTypeId != -1) {
            categoryTypeIds = String.valueOf(categoryTypeId);
        }

        // First page: no direction and no cursor, then every local row under the content uri is
        // deleted.
        getMessageLogic().getBookComment2(getCurrentUserId(), ++requestSerial, getListType(), getContentUri(), bookId, gradeIds, categoryTypeIds, null, null, typeFilter, null, null, new WeakRefResponseListener(this));
        getActivity().getContentResolver().delete(getContentUri(), null, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // getArguments must not be null. The group fields are inherited and feed the requests, the
        // loader and the add intent.
        bookId = bundle.getString("book_id");
        bookName = bundle.getString("book_name");
        groupId = bundle.getString("group_id");
        groupNumber = bundle.getString("group_number");
        groupName = bundle.getString("group_name");
        groupType = bundle.getString("group_type");
    }

    private MessageListLoader2.LastCountMessageListLoader listLoader;

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The loader is kept in listLoader so option selection and list responses can reach it;
        // both check it for null because it exists only after this method runs.
        MessageListLoader2.LastCountMessageListLoader loader = new MessageListLoader2.LastCountMessageListLoader(getActivity(), groupId, groupNumber, getCurrentUserId(), false, true, false, false, getContentUri());
        loader.setLoadAll(canLoadLocal());
        loader.setResultCallback(this);
        loader.setProgressCallback(this);
        loader.setErrorCallback(this);
        loader.setGroupMode(groupMode);
        listLoader = loader;
        return loader;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pickers are dismissed and dropped with the view, so the next open builds new ones.
        if (gradePicker != null) {
            gradePicker.dismiss();
            gradePicker = null;
        }
        if (categoryTypePicker != null) {
            categoryTypePicker.dismiss();
            categoryTypePicker = null;
        }
    }
}
