/*
 * Lists categories passed in as a JSON array and returns the tapped one as JSON. createIntent
 * hands the JSON to ArgumentInjector, and the "text" key on mJson binds it to that field.
 * onActivityCreated parses it into the adapter, and each row shows the category name. A tap sends
 * that category back under the same "text" key and closes the screen.
 */
package cn.soldalix.architecture.practise_calligraphy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.List;

/**
 * 通过json作为数据
 */
@FragmentName("SelectGradeWithJsonFragment")
public class SelectGradeWithJsonFragment extends KvRecycleViewFragment<CategoryResp.Category> {

    /**
     * Filled from the launch arguments under "text"; the practise-calligraphy screen sends its
     * category list here.
     */
    @SimpleAutowire("text")
    private String mJson;

    public static Intent createIntent(Context context, String text) {
        Intent intent = TitleBarFragment.newNormalIntent(context, SelectGradeWithJsonFragment.class);
        ArgumentInjector.injectIntent(intent, SelectGradeWithJsonFragment.class, text);
        return intent;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper wrapper, CategoryResp.Category category) {
        super.convertItem(wrapper, category);
        wrapper.setText(R.id.key, category.getName());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UIAction.setTitleText(this, getString(R.string.swith_version));
        // When parsing yields null the adapter keeps whatever data it already had.
        List<CategoryResp.Category> list = Utility.parseArrayList(mJson,CategoryResp.Category.class);
        if (list != null) {
            adapter.setNewData(list);
        }
    }


    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        // The null check makes a tap on a position with no item do nothing.
        CategoryResp.Category category = (CategoryResp.Category) adapter.getItem(position);
        if (category == null) {
            return;
        }
        Intent intent = new Intent();
        // Same "text" key the caller reads in its onActivityResult; setResultAndFinish returns the
        // intent and closes the screen.
        intent.putExtra("text", category.toJson());
        setResultAndFinish(intent);
    }
}
