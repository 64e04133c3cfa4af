/*
 * Shows the options of one approval category, passed in as JSON, and returns the tapped option to
 * the caller. newIntent stores the JSON under the "json" argument. onActivityCreated parses it,
 * lists its options and uses the category name as the title, and each tap hands the chosen option
 * to setResultObject.
 */
package cn.soldalix.architecture.approval;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.List;

/**
 *
 * 选择
 *
 */
@FragmentName("SelectApprovalChooseFragment")
public class SelectApprovalChooseFragment extends KvRecycleViewFragment<CategoryResp.Category> {

    @SimpleAutowire("json")
    String json;

    /**
     * 构造 SelectApprovalChooseFragment 所需参数
     *
     * @param context Context of this activity
     * @param json  选择JSON
     * @return the Intent to start this activity
     */
    public static Intent newIntent(Context context,String json) {
        Intent intent = TitleBarFragment.newNormalIntent(context, SelectApprovalChooseFragment.class);
        ArgumentInjector.injectIntent(intent, SelectApprovalChooseFragment.class, json);
        return intent;
    }



    @Override
    public void convertItem(BaseRVHolderWrapper holder, CategoryResp.Category item) {
        super.convertItem(holder, item);

        // Arrow and value views are hidden, so each row shows only the option content, wrapped to
        // at most two lines.
        holder.setGone(R.id.arrow, false);
        holder.setGone(R.id.value, false);
        holder.setText(R.id.key, item.content);
        ((TextView) holder.getView(R.id.key)).setMaxLines(2);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CategoryResp.Category parent = CategoryResp.Category.fromJson(json);
        // JSON that is missing or cannot be parsed leaves the list empty and the title unchanged.
        if (parent == null) {
            return;
        }
        List<CategoryResp.Category> approveFroms = parent.options;

        adapter.setNewData(approveFroms);
        setTitleText(parent.getName());
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        CategoryResp.Category category = (CategoryResp.Category) adapter.getItem(position);
        // The option object itself is the result; how it reaches the caller is up to
        // setResultObject.
        setResultObject(category);
    }
}
