/*
 * Abstract list screen that inflates a list layout, wires the back button and shows a title
 * supplied by subclasses. Items are shown through a CheckableListAdapter built from the subclass's
 * item binder. showItems is the entry point for data: it creates the adapter on the first call and
 * refreshes the same adapter afterwards.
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
import cn.soldalix.groups.ui.adapter.CheckableListAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.UIAction;

import java.util.List;

/**
 * 基础列表Fragment
 */
public abstract class BaseListFragment4<T> extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView listView;

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pref_list_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        listView = (ListView) view.findViewById(R.id.list);
        // Item clicks reach onItemClick, which does nothing unless a subclass overrides it.
        listView.setOnItemClickListener(this);
        // A null title leaves the screen's title as it was.
        CharSequence titleText = getTitleText();
        if (titleText != null) {
            UIAction.setTitleText(this, titleText);
        }
    }

    protected abstract CharSequence getTitleText();

    @Override
    public void onClick(View v) {
        //noinspection SwitchStatementWithTooFewBranches
        switch (v.getId()) {
            // The left image button is the only view handled; it forwards to the activity's back
            // handling.
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
        }
    }

    protected CheckableListAdapter<T> createListAdapter() {
        CheckableListAdapter<T> adapter = new CheckableListAdapter<>(getActivity(), R.layout.select_list_item, false);
        adapter.setItemProvider(createItemBinder());
        return adapter;
    }

    protected abstract CheckableListAdapter.ItemProvider<T> createItemBinder();

    protected void showItems(List<T> items, boolean error) {
        // On an error with no items, the empty view is attached once and the adapter is left as it
        // was, so earlier items stay visible. An error that comes with items, or an empty list
        // without an error, still replaces the data.
        if (error && (items == null || items.isEmpty())) {
            if (listView.getEmptyView() == null) {
                View v = getView();
                if (v == null) {
                    return;
                }
                View emptyView = v.findViewById(R.id.empty_view);
                listView.setEmptyView(emptyView);
            }
            return;
        }
        // The first call creates the adapter and sets its data before attaching it; later calls
        // reuse it and notify it of the change.
        CheckableListAdapter<T> adapter = (CheckableListAdapter<T>) listView.getAdapter();
        if (adapter == null) {
            adapter = createListAdapter();
            adapter.setData(items);
            listView.setAdapter(adapter);
        } else {
            adapter.setData(items);
            adapter.notifyDataSetChanged();
        }
    }

    protected ListView getListView() {
        return listView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
