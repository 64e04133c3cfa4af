/*
 * Shows a list of option strings for editing and returns the edited list to its caller. The right
 * button and row clicks both open EnterOptionEditFragment with request code 200, either for a new
 * option or for the tapped one. editIndex records which of the two it is, with -1 meaning add. The
 * result adds, deletes or replaces an adapter entry, and the back button returns the adapter's
 * data under "datas".
 */
package cn.soldalix.architecture.publishentry;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;

/**
 * 编辑选择类型的选项列表
 */
@FragmentName("SeletTypeEditOptionsFragment")
public class SelectTypeEditOptionsFragment extends BaseListFragment<String> {

    private ArrayList<String> options;
    private String title;
    /**
     * Row being edited, or -1 for a new option; it is saved in the instance state so a result that
     * arrives after the fragment is recreated still reaches the right row.
     */
    private int editIndex;

    /**
     * 构建意图
     *
     * @param context 上下文
     * @param options 选项
     * @param title   标题
     * @return 意图
     */
    public static final Intent newIntent(Context context, ArrayList<String> options, String title) {
        Intent intent = TitleBarFragment.newNormalIntent(context, SelectTypeEditOptionsFragment.class);
        intent.putExtra("datas", options);
        intent.putExtra("title", title);
        return intent;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        options = arguments.getStringArrayList("datas");
        title = arguments.getString("title");
        if (savedInstanceState != null) {
            editIndex = savedInstanceState.getInt("editIndex", editIndex);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("editIndex", editIndex);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setRightImageButton(view, R.drawable.ic_add, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Rows come straight from the list in the arguments.
        adapter.setNewData(options);

        setTitleText(title);
    }


    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_a;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, String item) {
        super.convertItem(holder, item);
        holder.setText(R.id.key, item);
    }

    @Override
    protected void onLeftButtonClicked(View v, int type) {
        // The back button returns the current rows, with all edits, instead of just closing.
        options = (ArrayList<String>) adapter.getData();
        Intent data = new Intent();
        data.putExtra("datas", options);
        setResultAndFinish(data);
    }

    @Override
    protected void onRightImageClicked(View v, int type) {
        // -1 makes the coming result an addition.
        editIndex = -1;
        startActivityForResult(EnterOptionEditFragment.createIntent(getActivity(), title,null), 200);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 200:
                if (data == null) {
                    return;
                }

                String text = data.getStringExtra("text");
                // -1 means add; otherwise IS_DELETED removes the edited row, and any other result
                // replaces its text.
                if (editIndex == -1) {
                    adapter.addData(text);
                } else {
                    if (data.getBooleanExtra("IS_DELETED", false)) {
                        adapter.remove(editIndex);
                    } else {
                        adapter.setData(editIndex, text);
                    }
                }
                break;
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        // Stored before launching so onActivityResult knows which row the result belongs to.
        editIndex = position;
        startActivityForResult(EnterOptionEditFragment.createIntent(getActivity(), title, this.adapter.getItem(editIndex)), 200);
    }

}
