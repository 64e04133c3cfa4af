/*
 * Base fragment for a single-list screen that subclasses customise through the layout, title and
 * item-layout hooks. createView inflates the layout from getLayoutResId. onViewCreated then sets
 * the title when getTitleResId is non-zero, wires the back button, finds the list and makes this
 * fragment its item listener. onActivityCreated runs later and attaches the adapter from
 * getAdapter, but only if the list has none yet. In that default adapter, each row's label comes
 * from getItemText through the inner TitleTextProvider.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.adapter.KeyValueAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.UIAction;

/**
 * 公共列表页面的基类Fragment
 */
@Deprecated
public abstract class BaseListFragment<T> extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /** 用来展现数据的listView */
    protected ListView listView;
    /** 数据操作的Adapter */
    protected KeyValueAdapter<T> adapter;

    /**
     * Label of a row in the default adapter. Subclasses that bring their own adapter need not
     * override it; the default is the item's text form.
     */
    protected CharSequence getItemText(T object) {
        return String.valueOf(object);
    }

    /** 构造返回Fragment的View*/
    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onViewCreated has assigned listView. Subclasses that override
        // onViewCreated must still set it before this point; an adapter they set there stays.
        if (listView.getAdapter() == null) {
            listView.setAdapter(getAdapter());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the left title button is handled, and it acts as Back. Other ids are ignored, so
        // subclasses handle their own buttons and call super for the rest.
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Empty on purpose. The fragment is still registered as the list's item listener in
     * onViewCreated, so a subclass only has to override this method to react to taps.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int activityTitle=getTitleResId();
        // 0 means "no title". It is the default from getTitleResId, so subclasses that don't
        // override it keep whatever title is already shown.
        if (0 != (activityTitle)) {
            UIAction.setTitleRes(this,activityTitle);
        }
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        // The layout must contain a ListView with id list. onActivityCreated reads listView and
        // would fail with a null pointer without it.
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        UIAction.setEmptyViewDefault(listView, getActivity(), null);
    }

    public ListView getListView() {
        return listView;
    }

    protected int getLayoutResId() {
        return R.layout.pref_list_view;
    }

    protected int getTitleResId() {
        return 0;
    }

    protected int getItemLayoutResId() {
        return R.layout.pref_item;
    }

    /**
     * Built lazily and once. Later calls return the same instance, so a subclass that fills the
     * adapter early shares it with onActivityCreated.
     */
    protected KeyValueAdapter<T> getAdapter() {
        if (adapter == null) {
            adapter = new KeyValueAdapter<>(getActivity(), getItemLayoutResId(), false);
            adapter.setLabelProvider(new TitleTextProvider());
        }
        return adapter;
    }

    /**
     * Inner, not static, so getLabel can call the enclosing fragment's overridable getItemText.
     */
    private class TitleTextProvider implements KeyValueAdapter.LabelProvider<T> {
        @Override
        public CharSequence getLabel(T object) {
            return getItemText(object);
        }
    }
}
