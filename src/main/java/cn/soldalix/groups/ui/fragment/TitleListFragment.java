package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.UIAction;

/**
 * A screen with a title, a back button and a list (id "list"); subclasses fill the list.
 */
public abstract class TitleListFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    protected ListView listView;

    /** The title; 0 for none. */
    protected int getTitleResId() {
        return 0;
    }

    /** The layout; it holds a list with id "list". */
    protected int finishActivity() {
        return R.layout.pref_list_view;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(finishActivity(), container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int title = getTitleResId();
        if (title != 0) {
            UIAction.setTitleRes(this, title);
        }
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
