/*
 * Reuses the homework score-type editor for recitation, changing only how the screen is launched,
 * its title and the string finishActivity returns. The group number and add-mode flag travel in
 * the intent under the same keys the homework version uses. An optional title also travels in the
 * intent; onCreate copies it into title, and updateTitle shows it whenever the screen is not in
 * add mode.
 */
package app.recite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import app.homework.AddHomeWorkScoreManageFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;

/**
 * <p>
 * 添加成绩类型fragment
 */
@FragmentName("AddReciteScoreManagerFragment")
public class AddReciteScoreManagerFragment extends AddHomeWorkScoreManageFragment {

    /**
     * This stays empty unless a non-empty "title" argument arrives, so edit mode shows a blank
     * title when no name was passed.
     */
    private String title = "";
    public static Intent createIntent(Context context, String text, boolean isAddNewScore) {
        Intent intent = NormalActivity.createFragmentIntent(context, AddReciteScoreManagerFragment.class);
        intent.putExtra("is_add_new_home_work_score", isAddNewScore);
        intent.putExtra("group_number", text);
        NormalActivity.applyEditFlags(intent);
        return intent;
    }

    /**
     * Create a intent to me
     *
     * @param context        The context
     * @param text           The application's group number
     * @param isAddNewScore  是否添加新的成绩
     * @param name           展示title的名称
     * @param category       The item
     * @return The intent
     */
    public static Intent createIntentWithCategory(Context context, String text, boolean isAddNewScore, String name, CategoryResp.Category category) {
        // The base intent already carries the group number, add flag and edit flags; this method
        // only adds the title and the category.
        Intent intent = AddReciteScoreManagerFragment.createIntent(context, text, isAddNewScore);
        // An empty or null name adds no "title" extra, so onCreate keeps the default empty title.
        if (StringUtil.isNotEmpty(name)){
            intent.putExtra("title", name);
        }
        // category must not be null, because toJson is called on it without a check.
        intent.putExtra("json", category.toJson());
        return intent;
    }

    @Override
    protected void updateTitle(boolean changed) {
        // In add mode the fixed add-type string is shown even when a title was passed.
        UIAction.setTitleText(this, isAddMode ? getString(R.string.add_evaluate_type) : title);
    }

    @Override
    public String finishActivity() {
        return "171";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        String titles = bundle.getString("title");
        if (StringUtil.isNotEmpty(titles)) {
            title = titles;
        }
    }
}
