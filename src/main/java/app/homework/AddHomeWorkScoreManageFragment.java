/*
 * Edits the five-step score rules of a homework category. In add mode it lays out five blank rows
 * scored 5 down to 1; in edit mode it shows the cached and then the fetched child rules of the
 * category passed as json. Saving reads the text of each row into a list of categories, which
 * submitNewCategory or updateCategory wraps in one parent category before sending it through
 * HomeWorkService. The save or delete response closes the screen with a result naming the
 * operation and the saved category. In edit mode, saving matches row i to the ith entry of
 * categories.
 */
package app.homework;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.HomeWorkService;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * description: 作业分数规则的添加、修改与删除
 */
 @FragmentName("AddHomeWorkScoreManageFragment")
public class AddHomeWorkScoreManageFragment extends BaseFragment implements View.OnClickListener{

    protected LinearLayout rootLayout;
    protected View tipView;
    protected View deleteView;
    protected View emptyView;    //分数规则为空时显示
    /**
     * The child rules last shown or loaded; in edit mode saveScores copies them into the sent list
     * and renames them row by row.
     */
    protected ArrayList<CategoryResp.Category> categories;
    protected String groupNumber;
    /**
     * Read from the arguments in onCreate; it decides between blank rows and loading, and between
     * new and update submission.
     */
    protected boolean isAddMode;
    protected MessageDialog confirmDialog;
    protected String categoryId; //家校管理规则id，有多段所以这个是大类id
    /**
     * Parsed from the json argument; updateCategory relies on it, so edit mode needs that
     * argument.
     */
    private CategoryResp.Category editingCategory;//当前正在编辑的Category大分区
    private HomeWorkService categoryService;

    // 多分段分数处理方式
    protected void submitNewCategory(CategoryResp categoryResp){
        // Wraps the rows in a new parent whose name joins the child names (A, B and C give ABC),
        // whose type is the 33 from finishActivity, and whose status and value are both 1. The
        // children list is then cleared, so only the parent with its childs is sent.
        CategoryResp.Category parentCategory = new CategoryResp.Category();
        //获取子类数据
        ArrayList<CategoryResp.Category> categoryBeanList = categoryResp.getCategorys();
        parentCategory.setChilds(categoryBeanList); //放置子分数段
        StringBuilder name = new StringBuilder();
        for (CategoryResp.Category t: categoryBeanList){
            name.append(t.getName());
        }
        parentCategory.setName(name.toString());//父级分段名称(无实际意义)
        parentCategory.setGroupId(groupNumber);
        parentCategory.setStatus("1");
        parentCategory.setType(finishActivity());
        parentCategory.setValue("1");
        categoryResp.setCategory(parentCategory);
        //上传数据清空子分段
        categoryResp.setCategorys(null);
        submitCategory(categoryResp);
    }

    protected void updateCategory(CategoryResp categoryResp, boolean isDelete){
        //获取子类数据
        ArrayList<CategoryResp.Category> categoryBeanList = categoryResp.getCategorys();
        editingCategory.setChilds(categoryBeanList); //放置子分数段
        if(isDelete){
            editingCategory.setStatus("d");//删除所有该大类子规则
        }
        StringBuilder name = new StringBuilder();
        for (CategoryResp.Category t: categoryBeanList){
            name.append(t.getName());
        }
        editingCategory.setName(name.toString());//父级分段名称(无实际意义)
        categoryResp.setCategory(editingCategory);
        //上传数据清空子分段
        categoryResp.setCategorys(null);
        submitCategory(categoryResp);
    }

    private void submitCategory(CategoryResp categoryResp){
        // The service is created on the first save or delete and reused afterwards.
        if(categoryService== null){
            categoryService = new HomeWorkService(getActivity());
        }
        categoryService.editHomeWorkSettings(categoryResp,new WeakRefResponseListener(this));
    }

    /**
     * Supplies the parent category type 33 used by submitNewCategory; a subclass can override it
     * to return another type.
     */
    public String finishActivity(){
        return "33";
    }
    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_new_home_work_manage, container, false);
    }

    protected void showCategories(CategoryResp categoryResp) {
        // A null list returns before any view changes, so existing rows and the empty view stay as
        // they were.
        if(categoryResp.getCategorys() == null){
            return;
        }
        categories = categoryResp.getCategorys();
        if (categories != null && !categories.isEmpty()) {
            // Rows are rebuilt from scratch on each call, so the cached list and the fetched list
            // do not stack.
            rootLayout.removeAllViews();
            int size = categories.size();
            int index = 0;
            for (CategoryResp.Category t : categories) {
                if (t == null) {
                    continue;
                }
                // index grows only for rows actually added, so skipped null or -1 entries don't
                // use up a score; for example, five entries whose last has value -1 give rows 5,
                // 4, 3 and 2.
                int score = 5 - index;//显示从5到1分
                if(StringUtils.equals(t.getValue(),"-1") ){//记录未缴作业不编辑
                    continue;
                }
                View v = LayoutInflater.from(getActivity()).inflate(R.layout.input_value_item, rootLayout, false);
                TextView key = (TextView) v.findViewById(R.id.key);//分数
                key.setText(String.valueOf(score));
                key.setTag(score);
                EditText inputScore = (EditText) v.findViewById(R.id.input_score);//分数描述
                // Each description is limited to 20 weight units, as counted by ScoreLengthFilter.
                inputScore.setFilters(new InputFilter[]{new ScoreLengthFilter(20)});
                inputScore.setText(StringUtils.nullToEmpty(t.getName()));
                if (index == size - 1 || size == 1) {//最后一行
                    UIAction.setBackgroundKeepPadding(v, R.drawable.bg_pref_item_divider_none);
                }
                rootLayout.addView(v);
                index++;
            }

            tipView.setVisibility(View.VISIBLE);
        } else {
            //分数规则为空时显示空视图
            emptyView.setVisibility(View.VISIBLE);
        }
        // The delete button is shown and wired whether the list is empty or not.
        deleteView.setVisibility(View.VISIBLE);
        deleteView.setOnClickListener(this);

    }



    /**
     * Caps input by weight rather than by character count: characters below 128 count 1 and all
     * others count 2, so a limit of 20 allows ten non-ASCII characters, the maxLength / 2 shown in
     * the toast.
     */
    protected class ScoreLengthFilter implements InputFilter {
        private int asciiLimit = 128;
        private int maxLength;

        public ScoreLengthFilter(int maxLength) {
            this.maxLength = maxLength;
        }

        @Override
        public CharSequence filter(CharSequence str, int start, int end, Spanned dest, int dstart, int dend) {
            // i carries the running weight across both loops, so the new text is measured on top
            // of the text already present.
            int i = 0;
            int x;
            // 计算已有内容的长度，非ASCII字符按2计
            for (x = 0; i <= maxLength && x < dest.length(); x++) {
                if (((int) dest.charAt(x)) < asciiLimit)
                    i++;
                else
                    i += 2;
            }
            if (i > maxLength) {
                // 剔除,往前推掉一个,以免把其他文字一起剔除
                return dest.subSequence(0, x - 1);
            }
            int y;
            // 计算新输入内容的长度
            for (y = 0; i <= maxLength && y < str.length(); y++) {
                if (((int) str.charAt(y)) < asciiLimit)
                    i++;
                else
                    i += 2;
            }
            // Example with limit 20: existing text of 3 ASCII characters gives 3; ten non-ASCII
            // characters are counted until the ninth pushes the total to 21, leaving y at 9, which
            // drops to 8, so eight characters are kept for a total of 19.
            if (i > maxLength) {
                // 剔除,往前推掉一个,以免把其他文字一起剔除
                showShortToast(getString(R.string.input_limit_tip, maxLength / 2));
                y--;
            }
            return str.subSequence(0, y);
        }
    }

    @Override
    protected void onRequestResponse(Response response) {
        // Responses that arrive after the fragment is detached are ignored.
        if (!isAdded()) {
            return;
        }
        Request request = response.getRequestInfo();
        int requestId = request.getRequestId();
        switch (requestId) {
            // Both ids deliver a category list to display; a failed code shows the server message
            // and leaves the rows as they are.
            case 1280:
            case 1299: {
                CategoryResp resp = (CategoryResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                showCategories(resp);
                break;
            }
            case 1284 :
            case 6660 :{
                CategoryResp resp = (CategoryResp) response.getData();
                // The progress shown by saveScores is dismissed before the result is checked, so
                // it also closes on failure.
                dismissProgress();
                if (resp != null && resp.getCode() == 1) {
                    CategoryResp.Category category;
                    // For 6660 the category is the one this fragment sent, read back from the
                    // request, with only the server-assigned id copied in; for 1284 it is the one
                    // in the response.
                    if (6660 == requestId) {
                        CategoryResp category2 = (CategoryResp) request.getData();//传入的参数
                        category = category2.getCategory();
                        category.setId(resp.category.getId());
                    } else {
                        category = resp.category;
                    }
                    Intent intent = new Intent();

                    // Operation 1 means added, 2 updated and 3 deleted; a d status takes
                    // precedence over the mode, so a delete in edit mode reports 3.
                    int operateType = 1;
                    if (category != null) {
                        if ("d".equals(category.getStatus())) {
                            operateType = 3;//删除规则
                        } else if (!isAddMode) {
                            operateType = 2;//更改规则
                        }
                        intent.putExtra("result_operate_type", operateType);
                        intent.putExtra("json", category.toJson());
                    }
                    // A null category still finishes with an intent, just without the extras.
                    setResultAndFinish(intent);
                    return;
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
            }


            default:
                super.onRequestResponse(response);
                break;
        }
    }


    protected void loadCategories( String currentUserId) {
        String parentPath = "";
        // The cache file name is built from the user, group and categoryId with every other part
        // empty; a hit is shown at once, before the network request answers.
        String fileName = CategoryRequestManager.buildFileName(currentUserId, groupNumber, categoryId, "", "", "", "", parentPath);
        CategoryResp tmpCategoryResp = Utility.readCacheFile(getActivity(), getCurrentUserId(), fileName, CategoryResp.class);
        if (tmpCategoryResp != null) {
            showCategories(tmpCategoryResp);
        }

    }

    protected void requestCategoryTypes( String currentUserId) {
        // 加载分类
        HashMap<String, String> map = new HashMap<>();
        // Asks for the type 34 children under categoryId, the same type that saveScores gives new
        // rows.
        map.put("type", "34");
        map.put("parentId", categoryId);
        map.put("isDefault", "0");
        CategoryRequestManager requestManager = new CategoryRequestManager(getActivity().getApplicationContext());
        requestManager.getCategoryNewListByMap(map, getCurrentUserId(), 0L, "34", true, new WeakRefResponseListener(this));
    }


    /**
     * On delete, a "d" marker of type "33" is added to the sent list before the rows are read, and it
     * carries categoryId when one is known. Any empty row stops with a toast, and nothing is sent.
     */
    protected void saveScores(boolean isDelete) {
        CategoryResp categoryResp = new CategoryResp();
        ArrayList<CategoryResp.Category> submitList = new ArrayList<>();
        // In edit mode the sent list starts as the loaded categories, so row i edits entry i; in
        // add mode it starts empty and rows are appended.
        if (!isAddMode && categories != null) {
            submitList.addAll(categories);
        }
        if(isDelete){
            //先把当前父大类删除,需要把所有子类同时删除
            CategoryResp.Category deleteCategory = new CategoryResp.Category();
            deleteCategory.setGroupId(groupNumber);
            if(!StringUtils.isEmpty(categoryId)){
                deleteCategory.setId(Long.valueOf(categoryId));
            }
            deleteCategory.setType("33");
            deleteCategory.setStatus("d");
            submitList.add(deleteCategory);
        }
        final int childCount = rootLayout.getChildCount();
        int keyValue;
        for (int i = 0; i < childCount; i++) {
            View view = rootLayout.getChildAt(i);
            EditText inputNum = (EditText) view.findViewById(R.id.input_score);
            TextView score = (TextView) view.findViewById(R.id.key);
            // The tag holds the score set when the row was built, 5 down to 1, with the first row
            // holding 5.
            keyValue = (int) score.getTag();
            String inputTxt = inputNum.getText().toString();
            // The first empty row stops the save with a toast; in edit mode the earlier rows have
            // already been renamed on the shared category objects.
            if (StringUtils.isEmpty(inputTxt)) {
                showShortToast(getString(R.string.leave_reason_hint));
                return;
            }
            if (categories == null) {
                categories = new ArrayList<>();
            }
            if (isAddMode) {
                CategoryResp.Category category = new CategoryResp.Category();
                category.setGroupId(groupNumber);
                category.setName(inputTxt);
                category.setStatus("1");// 添加
                category.setType("34");
                category.setUserId(getCurrentUserId());
                // Values step by 25 from the score: rows 5, 4, 3 and 2 get 100, 75, 50 and 25, and
                // the fifth row (i equal to 4) gets 0.
                category.setValue(i == 4 ? "0" : String.valueOf((keyValue - 1) * 25));//最后一段为0
                submitList.add(category);
            } else {
                CategoryResp.Category category = submitList.get(i);
                category.setName(inputTxt);
            }
        }
        categoryResp.setCategorys(submitList);
        ensureHandler();
        // This progress is dismissed in onRequestResponse when the save or delete answers.
        showLoadingWithId(R.string.submitting_data, true);
        if (isAddMode) {
            submitNewCategory(categoryResp);
        }else{
            updateCategory(categoryResp,isDelete);
        }
    }

    protected void updateTitle(boolean isAddMode){
        // The title is picked from the isAddMode field.
        UIAction.setTitleRes(this, this.isAddMode ? R.string.add_new_home_work_manage : R.string.update_home_work_manage);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        // Add mode only lays out blank rows; edit mode shows the cache first, then requests fresh
        // data.
        if(isAddMode){
            popFragment();
        }else{
            final String currentUserId = getCurrentUserId();
            loadCategories(currentUserId);
            requestCategoryTypes(currentUserId);
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }else if (id == R.id.title_right_img_btn) {//保存
            saveScores(false);
        } else if (id == R.id.delete){
            // A dialog already on screen is not shown again, so repeated taps do nothing.
            if(confirmDialog != null && confirmDialog.isShowing()){
                return;
            }
            // The dialog is built once per view and reused; its OK button runs saveScores(true),
            // and cancel only closes it.
            if(confirmDialog == null){
                confirmDialog = UIAction.createCommonDialog((Context) getActivity());
                confirmDialog.setMaxProgress(R.string.view_group_image_avatar_delete_confirm_msg);
                confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveScores(true);
                    }
                });
                confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
            }
            confirmDialog.show();
        }
    }


    @Override
    public void onCreate( @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Without arguments every field keeps its default, so the screen runs in edit mode with no
        // group or category.
        if(arguments != null){
            groupNumber = arguments.getString("group_number");
            isAddMode = arguments.getBoolean("is_add_new_home_work_score",false); //判断添加还是更改规则页面
            String json = arguments.getString("json");
            if(StringUtils.isNotEmpty(json)){
                editingCategory = CategoryResp.Category.fromJson(json);
                if(editingCategory!=null){
                    // categoryId is the parent's id as a string, used in the cache name, as the
                    // parentId of the request and on the delete marker.
                    categoryId = editingCategory.getId().toString();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is dismissed and dropped along with the view, so the next delete tap builds a
        // fresh one.
        if(confirmDialog != null){
            if(confirmDialog.isShowing()){
                confirmDialog.dismiss();
            }
            confirmDialog = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateTitle(isAddMode);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        rootLayout = (LinearLayout) view.findViewById(R.id.root_view);
        tipView = view.findViewById(R.id.tip_view);
        deleteView = view.findViewById(R.id.delete);
        emptyView = view.findViewById(R.id.empty_view);
        // The soft keyboard is kept hidden when the screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    /**
     * Builds the five blank add-mode rows scored 5 to 1 with the same 20-unit input limit; the
     * last row is disabled and prefilled, and saveScores sends it with value 0.
     */
    protected void popFragment() {//自动填满五段分数
        View v;
        int keyValue, inputCount =5;
        for (int i = 0; i < inputCount; i++) {
            keyValue = inputCount - i;//显示从5到1分
            v = LayoutInflater.from(getActivity()).inflate(R.layout.input_value_item, rootLayout, false);
            TextView key = (TextView) v.findViewById(R.id.key);//分数
            key.setText(String.valueOf(keyValue));
            key.setTag(keyValue);
            EditText inputScore = (EditText) v.findViewById(R.id.input_score);//分数描述
            inputScore.setFilters(new InputFilter[]{new ScoreLengthFilter(20)});
            if(i == inputCount - 1){// 最后一行
                UIAction.setBackgroundKeepPadding(v, R.drawable.bg_pref_item_divider_none);
                inputScore.setEnabled(false);//输入框不可用
                inputScore.setText(R.string.record_not_hand);
            }
            rootLayout.addView(v);
        }
        tipView.setVisibility(View.VISIBLE);

    }


}
