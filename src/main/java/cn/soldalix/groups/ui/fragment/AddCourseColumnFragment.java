/*
 * Builds an editable list of course columns from a category JSON passed in the arguments, lets the
 * user add and remove columns, and on confirm flattens every column's categories back into one
 * JSON list. onActivityCreated parses the argument into CategoryColumn groups and inflates one
 * AddCourseColumnView per group, plus a trailing blank one. columnViews and columnContainer hold
 * the same views in the same order. On confirm the JSON is returned under "text" straight away,
 * or, when the section-edit flag is set, it is first sent to the server and returned only after
 * onResponse sees a success code.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.CourseSubscribeResp;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.AddCourseColumnView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@FragmentName("AddCourseColumnFragment")
public class AddCourseColumnFragment extends BaseFragment implements View.OnClickListener, AddCourseColumnView.Listener {

    private LinearLayout columnContainer;
    /**
     * Kept in step with the children of columnContainer. Renumbering walks this list, and deleting
     * a column removes it from both.
     */
    private LinkedList<AddCourseColumnView> columnViews;
    private String categoryText;
    /**
     * Built by finishActivity before any server submit, so onResponse can hand it back once the
     * server reports success.
     */
    private Intent resultIntent;
    private LayoutInflater inflater;
    /**
     * When true, each new column view gets category editing turned on, and confirming submits to
     * the server instead of finishing at once.
     */
    private boolean sectionEdit;
    private String groupId;

    private String groupNumber;

    @Override
    public void onResponse(Response response) {
        // Responses that arrive after the fragment has left its activity are dropped, because
        // getActivity would then be null.
        if (!isAdded()) {
            return;
        }
        switch (response.getRequestInfo().getRequestId()) {
            case 256:
                dismissProgress();
                GroupResp resp = (GroupResp) response.getData();
                // Only a non-null GroupResp with code 1 counts as success. Anything else,
                // including a null body, shows the response message and keeps the screen open for
                // another try.
                if (resp != null && resp.getCode() == 1){
                    setResultAndFinish(resultIntent);
                }else {
                    UIAction.showResponseMessage(this,getActivity(),response,0);
                }
                break;
            default:
                super.onResponse(response);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null ){
            // The section-edit flag defaults to false. Group number and id may be null here; they
            // are used only by submitCategories.
            sectionEdit = args.getBoolean("course_section_edit", false);
            groupNumber = args.getString("group_number");
            groupId = args.getString("group_id");
            if (args.containsKey("text")){
                categoryText = args.getString("text");
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        columnViews = new LinkedList<>();
        inflater = LayoutInflater.from(getActivity());
        // onActivityCreated runs after onViewCreated, so columnContainer is already bound when
        // columns are inflated here. A missing, unparsable or empty category list falls back to
        // one blank column.
        if(StringUtils.isEmpty(categoryText)){
            popFragment();
        }else {
            CategoryResp data = CategoryResp.parseJson(categoryText);
            if (data == null){
                popFragment();
                return ;
            }
            ArrayList<CategoryResp.Category> list = data.getCategorys();
            if (list == null || list.isEmpty()){
                popFragment();
                return ;
            }else {
                LinkedList<CategoryColumn> categoryColumns = new LinkedList<>();
                CategoryColumn categoryColumn = null;
                // Categories are grouped in list order. Each type "11" entry opens a new column,
                // and the entries after it join that column until the next "11". Entries before
                // the first "11" are dropped, so types [5, 11, 3, 11] give the columns [[11, 3],
                // [11]].
                for(CategoryResp.Category c : list){
                    // a category of type "11" starts a new column
                    if ("11".equals(c.getType())){
                        categoryColumn = new CategoryColumn();
                        ArrayList<CategoryResp.Category> categorys = new ArrayList<>();
                        categorys.add(c);
                        categoryColumn.setCategories(categorys);
                        categoryColumns.add(categoryColumn);
                    }else if (categoryColumn == null ){
                        continue;
                    }else {
                        categoryColumn.getCategories().add(c);
                    }
                }
                if (categoryColumns.isEmpty()){
                    popFragment();
                }else {
                    // Columns are numbered from 1 in group order, then one extra blank column
                    // takes the next number. Two groups therefore give columns 1 and 2 plus blank
                    // column 3.
                    int id = 1;
                    for (CategoryColumn column : categoryColumns){
                        addCategoryColumn(column, id);
                        id ++;
                    }
                    addColumn(id);
                }
            }
        }
    }

    /**
     * Holds one column's categories, with the category that opened the column first.
     * finishActivity reads type to decide whether the column is skipped (2), ends the save (3) or
     * contributes its categories (any other value).
     */
    public static class CategoryColumn{
        private int type;
        private List<CategoryResp.Category> categories;

        public List<CategoryResp.Category> getCategories() {
            return categories;
        }

        public void setType(int type) {
            this.type = type;
        }


        public void setCategories(List<CategoryResp.Category> categories) {
            this.categories = categories;
        }

        public int getType() {
            return type;
        }
    }
    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_course_column, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.course_group_add_column);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        columnContainer = (LinearLayout) view.findViewById(R.id.column_view);
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        );
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.title_right_img_btn: //完成并保存
                getActivity().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                );
                finishActivity();
                break;
        }
    }

    @Override
    public void onColumnsChanged(AddCourseColumnView v) {
        if (columnViews == null || columnViews.isEmpty()){
            return ;
        }
        if(columnViews.size() <= 1){
            showShortToast(R.string.course_group_column_del_toast);
            return ;
        }
        columnViews.remove(v);
        columnContainer.removeView(v);
        renumberColumns();
    }

    @Override
    public void add(int id) {
        // Only a request from the last column appends a new one. With three columns, id 3 adds
        // column 4 and id 2 does nothing. The count comes from the container's children, which
        // match columnViews.
        int count = columnContainer.getChildCount();
        if (id >= count){
            addColumn(count + 1);
        }
    }

    private void renumberColumns(){
        if (columnViews == null || columnViews.isEmpty()){
            return ;
        }
        int i = 1;
        for(AddCourseColumnView view : columnViews){
            // Gives each column its new 1-based position, so after column 2 of 4 is deleted, the
            // old columns 3 and 4 become 2 and 3.
            view.bindFirst(this,i);
            i ++;
        }
    }

    private void addColumn(int id){
        // Inflated against columnContainer without attaching, so it gets the container's layout
        // params. It is added to the list and the container together to keep their order aligned.
        View v = inflater.inflate(R.layout.add_course_column_view, columnContainer, false);
        AddCourseColumnView courseColumnView = (AddCourseColumnView) v.findViewById(R.id.course_column_view);
        applySectionEdit(courseColumnView);
        courseColumnView.setListener(this);
        courseColumnView.bindFirst(this, id);
        columnViews.add(courseColumnView);
        columnContainer.addView(v);
    }

    private void addCategoryColumn(CategoryColumn column,int id){
        View v = inflater.inflate(R.layout.add_course_column_view, columnContainer, false);
        AddCourseColumnView courseColumnView = (AddCourseColumnView) v.findViewById(R.id.course_column_view);
        applySectionEdit(courseColumnView);
        courseColumnView.setListener(this);
        List<CategoryResp.Category> categoryList = column.getCategories();
        if (categoryList == null || categoryList.isEmpty()){
           courseColumnView.bindFirst(this,id);
        }else {
            // Takes the opening category out of the column's own list and passes it separately, so
            // bindCategories gets the head and the remaining entries apart.
            CategoryResp.Category category = categoryList.remove(0);
            courseColumnView.bindCategories(this,categoryList,category,id);

        }
        columnViews.add(courseColumnView);
        columnContainer.addView(v);
    }

    private void applySectionEdit(AddCourseColumnView courseColumnView) {
        if (sectionEdit && courseColumnView != null) {
            courseColumnView.setCategoryEdit(sectionEdit);
        }
    }

    private void popFragment() {
        // Adds a single blank column numbered 1. The loop body runs once, with k equal to 1.
        int id = 1;
        for(int k = 1;k < 2 ; k++){
            addColumn(id);
            id ++;
        }
    }

    private void finishActivity(){
        // columnViews is created in onActivityCreated, so null here means no columns were ever
        // built.
        if (columnViews == null){
            showShortToast(R.string.course_group_column_empty_toast);
            return ;
        }else {
            LinkedList<CategoryResp.Category> categoryList = new LinkedList<>();
            // Columns are merged in screen order. A null column or one of type 2 is skipped, and a
            // column with null categories adds nothing. A type 3 column ends the whole save
            // without a toast.
            for(AddCourseColumnView columnView : columnViews){
                CategoryColumn column = columnView.getCategorys();
                if (column == null) {
                } else if (column.getType() == 2) {
                } else if (column.getType() == 3) {
                    return;
                } else {
                    if (column.getCategories() != null) {
                        categoryList.addAll(column.getCategories());
                    } else {
                        continue;
                    }
                }
            }
            // If no column contributed a category, a toast says the list is empty and nothing is
            // returned.
            if (categoryList.isEmpty()){
                showShortToast(R.string.course_group_column_empty_toast);
                return ;
            }
            resultIntent = new Intent();
            CategoryResp response = new CategoryResp();
            ArrayList<CategoryResp.Category> list = new ArrayList<>();
            list.addAll(categoryList);
            response.setCategorys(list);
            // The merged list is serialised as a CategoryResp under the same "text" key that
            // onCreate reads, so the result has the same shape as this screen's input.
            resultIntent.putExtra("text", response.toJsonString());
            if (sectionEdit) {
                submitCategories(categoryList);
            }else {
                setResultAndFinish(resultIntent);
            }
        }
    }

    private void submitCategories(LinkedList<CategoryResp.Category> categoryList) {
        if (categoryList == null) {
            return;
        }
        CourseSubscribeResp.CourseInfo info = new CourseSubscribeResp.CourseInfo();
        // Wraps the merged categories and the group number in a CourseSubscribeResp. The group id
        // is added only when it is non-empty. The listener wraps this fragment, and its onResponse
        // handles the reply.
        info.setCategorys(categoryList);
        info.setGroupNumber(groupNumber);
        if (!StringUtils.isEmpty(groupId)) {
            info.setGroupId(groupId);
        }
        CourseSubscribeResp resp = new CourseSubscribeResp();
        resp.setCourse(info);
        ensureHandler();
        showLoadingWithId(R.string.submitting_data, true);
        GroupManager manager = new GroupManager(getActivity().getApplicationContext());
        manager.addCourseGroup(resp, getCurrentUserId(), new WeakRefResponseListener(this));
    }
}
