/*
 * Builds one editable category column: a header row for the parent name and a container of
 * numbered child rows, each an edit box with a label and a button. bindFirst or bindCategories
 * must run before any row is used, since they set the host fragment, inflater and column index
 * that row creation and labels rely on. Focusing a row numbered at or past the row count appends
 * another row, and getCategorys later turns the entered text into a parent-first category list. In
 * edit mode, deleting a row or header that already has a server id opens an ActionSheet and sends
 * a delete request; only onResponse then removes the row or notifies the Listener.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.AddCourseColumnFragment;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.LinkedList;
import java.util.List;

public class AddCourseColumnView extends LinearLayout implements ActionSheet.ActionSheetListener, Response.ResponseListener {

    private LinearLayout itemContainer;
    private EditText firstEditText;
    private TextView firstKeyView;
    /**
     * Child row views in the same order as they sit in itemContainer; created lazily by the first
     * added row and kept in step with the container on every add and remove.
     */
    private LinkedList<View> itemViews;
    private BaseFragment host;
    /**
     * Column number from the bind methods; used in every row label, the header tag and the dialog
     * and toast texts.
     */
    private int groupIndex;
    private Listener listener;
    private LayoutInflater inflater;
    /**
     * Type and id of the bound parent category, set only by bindCategories; a non-empty type makes
     * getCategorys reuse this id for the header instead of building a new parent.
     */
    private String categoryType;
    private Long categoryId;
    /**
     * Read while rows are built, so setCategoryEdit must be called before bindCategories for
     * existing rows to get the delete icon and keyed tags.
     */
    private boolean categoryEdit;
    private boolean deleting;//true 时删除的是子项，否则删除整栏
    /**
     * Created on first use and dropped on detach; reused across deletions by clearing its items.
     */
    private ActionSheet dialog;
    private ImageButton deleteButton;//最上面有叉的按钮
    private Long pendingId;//待删除分类的 id
    /**
     * Label text of the child row being deleted, shown in the dialog titles.
     */
    private String pendingName;

    /**
     * Child row to remove once the server confirms the delete.
     */
    private View pendingView;

    public AddCourseColumnView(Context context) {
        super(context);
    }

    public AddCourseColumnView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddCourseColumnView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AddCourseColumnView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Relabels every row from 1 in list order, so after a removal the labels read 1..n again; the
     * edit text tags set at creation are left unchanged.
     */
    private void refreshHints() {
        int i = 1;
        for (View v : itemViews) {
            TextView key = (TextView) v.findViewById(R.id.key);
            key.setText(getContext().getString(R.string.course_group_column_second_fmt_key_hint, groupIndex, i));
            i++;
        }
    }

    /**
     * Appends a blank child row whose label and edit text tag both carry rowNumber;
     * AddItemFocusListener compares that tag with the child count to decide whether to grow the
     * list.
     */
    private void addItem(int rowNumber) {
        if (itemViews == null) {
            itemViews = new LinkedList<View>();
        }

        View view = inflater.inflate(R.layout.add_column_view_item, itemContainer, false);
        EditText editText = (EditText) view.findViewById(R.id.text);
        TextView key = (TextView) view.findViewById(R.id.key);
        editText.setOnFocusChangeListener(new AddItemFocusListener(editText));
        key.setText(getContext().getString(R.string.course_group_column_second_fmt_key_hint, groupIndex, rowNumber));
        editText.setHint(R.string.course_group_column_second_fmt_hint);
        editText.setTag(rowNumber);

        ImageButton imageButton = (ImageButton) view.findViewById(R.id.img_btn);
        imageButton.setOnClickListener(new ItemDeleteListener(view));

        itemContainer.addView(view);
        itemViews.add(view);
    }

    /**
     * Like addItem but for an existing category: in edit mode the button gets the delete icon plus
     * keyed tags holding the category and the row label, which ItemDeleteListener reads to decide
     * whether a server delete is needed.
     */
    private void addCategoryItem(int rowNumber, CategoryResp.Category category) {
        if (itemViews == null) {
            itemViews = new LinkedList<View>();
        }
        View view = inflater.inflate(R.layout.add_column_view_item, itemContainer, false);
        EditText editText = (EditText) view.findViewById(R.id.text);
        TextView key = (TextView) view.findViewById(R.id.key);
        editText.setOnFocusChangeListener(new AddItemFocusListener(editText));
        String keyhint = getContext().getString(R.string.course_group_column_second_fmt_key_hint, groupIndex, rowNumber);
        key.setText(keyhint);
        editText.setHint(R.string.course_group_column_second_fmt_hint);
        editText.setTag(rowNumber);

        ImageButton imageButton = (ImageButton) view.findViewById(R.id.img_btn);
        if (categoryEdit) {//判断是否加载title每行前面的按钮
            imageButton.setImageResource(R.drawable.ic_grid_item_delete);
            imageButton.setTag(100663296, category);
            imageButton.setTag(117440512, keyhint);
        }
        imageButton.setOnClickListener(new ItemDeleteListener(view));

        if (category != null) {
            String name = category.getName();
            if (!StringUtils.isEmpty(name)) {
                String newText;
                if (name.startsWith(keyhint)) {
                    newText = name.substring(keyhint.length(), name.length());
                } else {
                    newText = name;
                }
                editText.setText(newText);//修改后的title不带前缀，只带后缀
            }
        }
        // getCategorys reads this tag back to keep the category's id and type when saving; a null
        // category makes the row count as new.
        view.setTag(category);
        itemContainer.addView(view);
        itemViews.add(view);
    }

    public void setCategoryEdit(boolean edit) {
        this.categoryEdit = edit;
    }

    /**
     * 删除弹出框
     */
    private void showDeleteDialog(boolean editDeleting) {
        BaseFragment baseFragment = this.host;
        // Needs an attached fragment, whose activity hosts the sheet.
        if (baseFragment == null || !baseFragment.isAdded()) {
            return;
        }
        if (dialog != null && dialog.isShowing()) {
            return;
        }//如果存在dialog且不是隐藏的就不创建dialog

        // Records which kind of delete is pending so onResponse knows whether to remove a row or
        // hand the column to the listener.
        deleting = editDeleting;
        if (dialog == null) {
            dialog = new ActionSheet(host.getActivity());
            dialog.setActionSheetListener(this);
        }
        // Items are cleared each time because one sheet serves both child and column deletes with
        // different titles.
        dialog.clear();
        // Item ids 1 and 2 become the request operations "1" and "2" in onActionSheetItemClick;
        // the child variant names the row label, the column variant the column number.
        if (editDeleting) {
            String title = getContext().getString(R.string.course_card_category_delete_all, pendingName);
            dialog.addItem(1, title);
            title = getContext().getString(R.string.course_card_category_move_after_delete, pendingName, String.valueOf(groupIndex));
            dialog.addItem(2, title);
        } else {
            String title = getContext().getString(R.string.course_card_category_delete_all, String.valueOf(groupIndex));
            dialog.addItem(1, title);
            title = getContext().getString(R.string.course_card_category_move_after_delete, String.valueOf(groupIndex), String.valueOf(0));
            dialog.addItem(2, title);
        }
        dialog.show();
    }

    /**
     * Sets up a blank column: a view without rows gets two empty child rows, numbered 1 and 2,
     * while a view that already has rows is only relabelled for the possibly new index.
     */
    public void bindFirst(BaseFragment fragment, int index) {
        this.host = fragment;

        inflater = LayoutInflater.from(getContext());
        groupIndex = index;
        firstEditText.setHint(R.string.course_group_column_first_fmt_hint);
        firstEditText.setTag(groupIndex);

        firstKeyView.setText(getContext().getString(R.string.course_group_column_first_fmt_key_hint, index));

        int itemChildCount = itemContainer.getChildCount();
        if (itemChildCount == 0) {
            for (int i = 1, c = 3; i < c; i++) {
                addItem(i);
            }
        } else {
            refreshHints();
        }
    }

    /**
     * Fills the column from server data: the header gets the parent's name and remembered id and
     * type, each child category gets a row, and one blank row follows for a new child; with no
     * children, a view without rows gets one blank row.
     */
    public void bindCategories(BaseFragment fragment, List<CategoryResp.Category> categories, CategoryResp.Category category, int index) {
        this.host = fragment;

        inflater = LayoutInflater.from(getContext());
        groupIndex = index;
        firstEditText.setHint(R.string.course_group_column_first_fmt_hint);
        firstEditText.setTag(groupIndex);

        Context context = getContext();
        String firstKey = context.getString(R.string.course_group_column_first_fmt_key_hint, index);
        firstKeyView.setText(firstKey);

        if (category != null) {
            String name = category.getName();
            categoryId = category.getId();
            categoryType = category.getType();
            if (!StringUtils.isEmpty(name)) {
                String newText;
                if (name.startsWith(firstKey)) {
                    newText = name.substring(firstKey.length(), name.length());
                } else {
                    newText = name;
                }
                firstEditText.setText(newText);
                // Only a named parent in edit mode gets a tagged delete button, which
                // FirstDeleteListener needs to offer a server delete.
                if (categoryEdit) {
                    deleteButton.setImageResource(R.drawable.ic_grid_item_delete);
                    deleteButton.setTag(category);
                }
                // Puts the cursor at the end of the restored text.
                firstEditText.setSelection(firstEditText.getText().length());
            }
        }
        if (categories != null && !categories.isEmpty()) {
            int i = 1;
            for (CategoryResp.Category c : categories) {
                addCategoryItem(i, c);
                i++;
            }
            // Example: three child categories fill rows 1 to 3, so the blank row gets number 4.
            addItem(i);
        } else {
            int itemChildCount = itemContainer.getChildCount();
            if (itemChildCount == 0) {
                for (int i = 1, c = 2; i < c; i++) {
                    addItem(i);
                }
            } else {
                refreshHints();
            }
        }
    }

    @Override
    public void onActionSheetItemClick(ActionSheet actionSheet, ActionSheet.ActionSheetItem item) {
        // Ignored if the fragment is gone or no id is pending, as the request needs the host's
        // activity and user id.
        if (host == null || !host.isAdded() || pendingId == null) {
            return;
        }
        if (actionSheet != null && actionSheet == dialog) {
            String useId = "";
            String categoryId = "";
            String operation = "";
            // Both choices send the same delete request for the pending id and differ only in the
            // operation code; the reply reaches onResponse through a weak-reference wrapper around
            // this view.
            switch (item.getId()) {
                case 1: {
                    host.ensureHandler();
                    CategoryRequestManager requestManager = new CategoryRequestManager(host.getActivity().getApplicationContext());
                    useId = host.getCurrentUserId();
                    categoryId = String.valueOf(pendingId);
                    operation = "1";
                    requestManager.deleteCourseCategory(useId, categoryId, operation, new WeakRefResponseListener(this));
                }
                break;
                case 2: {
                    host.ensureHandler();
                    CategoryRequestManager requestManager = new CategoryRequestManager(host.getActivity().getApplicationContext());
                    useId = host.getCurrentUserId();
                    categoryId = String.valueOf(pendingId);
                    operation = "2";
                    requestManager.deleteCourseCategory(useId, categoryId, operation, new WeakRefResponseListener(this));
                }
                break;

            }
        }
    }

    /**
     * Collects the column for saving and reports its state in the column type: 1 when the header
     * has text, 3 when only child rows have text (a toast asks for the header), 2 when every box
     * is empty.
     */
    public AddCourseColumnFragment.CategoryColumn getCategorys() {
        String firstText = firstEditText.getText().toString();
        String text;


        AddCourseColumnFragment.CategoryColumn column = new AddCourseColumnFragment.CategoryColumn();
        LinkedList<CategoryResp.Category> categories = new LinkedList<CategoryResp.Category>();
        Resources res = getResources();
        for (View v : itemViews) {
            String type = "12";
            EditText editText = (EditText) v.findViewById(R.id.text);
            text = editText.getText().toString();
            // Blank child rows are skipped.
            if (!StringUtils.isEmpty(text)) {

                CategoryResp.Category category = (CategoryResp.Category) v.getTag();
                // A bound category with an id is reused, so its id and type survive and only its
                // name changes; other rows become new categories of type "12".
                if (category == null || category.getId() == null) {
                    category = new CategoryResp.Category();
                    category.setType(type);
                }
                category.setName(text);
                categories.add(category);
            }
        }
        if (!StringUtils.isEmpty(firstText)) {
            //如果第一个栏不为空，进行处理
            //构建第一个title
            CategoryResp.Category fatherCategory = new CategoryResp.Category();
            fatherCategory.setType("11");
            fatherCategory.setName(firstText);
            // A non-empty remembered type means the header came from bindCategories, so the saved
            // parent keeps its server id and type instead of the default "11".
            if (!StringUtils.isEmpty(categoryType)) {
                fatherCategory.setId(categoryId);
                fatherCategory.setType(categoryType);
            }
            // The parent goes first, ahead of its children.
            categories.add(0, fatherCategory);
            column.setType(1);
            // Only the type 1 result carries a category list.
            column.setCategories(categories);
            return column;
        } else {
            if (!categories.isEmpty()) {
                host.showShortToast(res.getString(R.string.course_group_column_input_toast, groupIndex));
                column.setType(3);
                return column;
            } else {
                column.setType(2);
                return column;
            }
        }
    }


    /**
     * Dismisses and drops the sheet so it does not outlive the window; the next showDeleteDialog
     * builds a new one.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Run before any child rows are added, so the ids text, key and img_btn resolve to the
        // header row, not to rows built from the item layout that reuse those ids.
        firstEditText = (EditText) findViewById(R.id.text);
        firstEditText.setOnFocusChangeListener(new FirstFocusListener(firstEditText));
        firstKeyView = (TextView) findViewById(R.id.key);

        deleteButton = (ImageButton) findViewById(R.id.img_btn);
        // Default icon; bindCategories swaps it for the delete icon when a bound parent is
        // editable.
        deleteButton.setImageResource(R.drawable.ic_del);
        deleteButton.setOnClickListener(new FirstDeleteListener(this));

        itemContainer = (LinearLayout) findViewById(R.id.root_view);
    }

    @Override
    public void onResponse(Response response) {
        // Only the delete request, request id 1303, is handled here; a reply code of 1 means
        // success.
        if (response.getRequestInfo().getRequestId() == 1303) {
            GroupResp resp = (GroupResp) response.getData();
            if (resp != null && resp.getCode() == 1) {
                // A child delete removes the pending row and relabels the rest; a column delete
                // leaves removal to the listener.
                if (deleting) {//根据删除状态删除
                    if (pendingView != null) {
                        itemContainer.removeView(pendingView);
                        itemViews.remove(pendingView);
                        refreshHints();
                    }
                } else {
                    listener.onColumnsChanged(this);
                }
                if (host == null || !host.isAdded()) {
                    return;
                }
            } else {
                // Failures are reported only while the fragment is still attached.
                if (host == null || !host.isAdded()) {
                    return;
                }
                UIAction.showResponseMessage(host, host.getActivity(), response, 0);
            }

        }


    }

    /**
     * Implemented by the owner of the columns: onColumnsChanged receives a column to drop or
     * refresh, and add receives the column index when its header gains focus.
     */
    public interface Listener {
        void onColumnsChanged(AddCourseColumnView columnView);

        void add(int index);
    }

    /**
     * Grows the list when a row whose number is at or past the row count gains focus. Example:
     * with two rows, focusing row 2 gives 2 >= 2 and adds row 3; focusing row 1 adds nothing.
     */
    public class AddItemFocusListener implements OnFocusChangeListener {

        private EditText editText;

        public AddItemFocusListener(EditText text) {
            this.editText = text;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                Object tag = editText.getTag();
                if (tag == null || !(tag instanceof Integer)) {
                    return;
                }
                Integer index = (Integer) tag;
                int childCount = itemContainer.getChildCount();
                if (index >= childCount) {
                    addItem(childCount + 1);
                }
            }
        }
    }

    /**
     * Passes the column index from the header tag to the listener each time the header gains
     * focus.
     */
    public class FirstFocusListener implements OnFocusChangeListener {

        private EditText editText;

        public FirstFocusListener(EditText text) {
            this.editText = text;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                Object tag = editText.getTag();
                if (tag == null || !(tag instanceof Integer)) {
                    return;
                }
                Integer index = (Integer) tag;
                if (listener != null) {
                    listener.add(index);
                }
            }
        }
    }

    /**
     * Removes a child row, but refuses with a toast when only one row is left.
     */
    public class ItemDeleteListener implements OnClickListener {

        private View itemView;

        public ItemDeleteListener(View v) {
            this.itemView = v;
        }

        @Override
        public void onClick(View v) {
            if (itemContainer == null) {
                return;
            }
            int itemChildCount = itemContainer.getChildCount();
            if (itemChildCount <= 1) {
                host.showShortToast(R.string.course_group_column_del_toast);
                return;
            }
            // A row whose keyed tag holds a category with an id is only marked pending here; it
            // stays on screen until onResponse confirms the delete, while other rows are removed
            // locally at once.
            if (categoryEdit) {//编辑状态点击删除按钮有用

                CategoryResp.Category category = (CategoryResp.Category) v.getTag(100663296);//有id的前提下，弹出窗口
                pendingName = (String) v.getTag(117440512);
                if (category != null && category.getId() != null) {
                    pendingId = category.getId();
                    pendingView = itemView;
                    //已有id点击删除按钮
                    showDeleteDialog(true);
                    return;

                }
            }
            itemContainer.removeView(itemView);
            itemViews.remove(itemView);
            refreshHints();
        }
    }

    /**
     * Handles the header button: outside edit mode, or for a parent without an id, the listener is
     * asked to drop the column at once; a parent with an id first goes through the sheet in column
     * mode.
     */
    public class FirstDeleteListener implements OnClickListener {

        private AddCourseColumnView owner;

        public FirstDeleteListener(AddCourseColumnView view) {
            this.owner = view;
        }

        @Override
        public void onClick(View v) {
            // Without a listener the click does nothing.
            if (listener == null) {
                return;
            }
            if (!categoryEdit) {
                listener.onColumnsChanged(owner);
                return;
            }
            CategoryResp.Category category = (CategoryResp.Category) v.getTag();
            if (category != null && category.getId() != null) {
                //有id点击第一行的删除
                pendingId = category.getId();
                showDeleteDialog(false);
            } else {
                listener.onColumnsChanged(owner);
            }

        }
    }
}
