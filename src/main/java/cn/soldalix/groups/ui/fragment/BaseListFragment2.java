/*
 * Base class for a settings-style list screen: a back button, an optional title, and a ListView
 * backed by PrefItemAdapter2. Subclasses supply each row's title, and optionally its value,
 * through ItemTextProvider, which forwards the adapter's requests to getItemTitle and
 * getItemValue. onViewCreated finds the list, and only then does onActivityCreated attach the
 * adapter, so the layout must contain R.id.list.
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
import cn.soldalix.groups.ui.adapter.PrefItemAdapter2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.UIAction;

@Deprecated
public abstract class BaseListFragment2<T> extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Null until onViewCreated finds it in the inflated layout.
     */
    protected ListView listView;

    /**
     * Created lazily in getAdapter and reused afterwards.
     */
    protected PrefItemAdapter2<T> adapter;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutRes(), container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Depends on onViewCreated having already assigned listView.
        listView.setAdapter(getAdapter());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // Only the back button is handled here; other clicks are ignored unless a subclass
            // overrides this method.
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        int titleResId = getTitleResId();
        // Zero means no title: the title bar keeps whatever text it already has.
        if (titleResId != 0) {
            UIAction.setTitleRes(this, titleResId);
        }

        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        // True by default, which gives the list the default empty view.
        if (shouldAddFooterSpace()) {
            UIAction.setEmptyViewDefault(listView, getActivity(), null);
        }
    }

    /**
     * No-op; subclasses override it to react to row taps.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    protected boolean isMultiChoice() {
        return false;
    }

    protected int getTitleResId() {
        return 0;
    }

    protected int getLayoutRes() {
        return R.layout.pref_list_view;
    }

    protected abstract String getItemTitle(T t);

    /**
     * Value text shown beside the title; none unless a subclass supplies one.
     */
    protected String getItemValue(T t) {
        return null;
    }

    protected int getItemLayoutRes() {
        return R.layout.pref_item_a;
    }

    protected boolean shouldAddFooterSpace() {
        return true;
    }

    /**
     * The multi-choice flag and item layout are read once, when the adapter is first built; later
     * changes to what those methods return do not reach the existing adapter.
     */
    protected PrefItemAdapter2<T> getAdapter() {
        if (adapter == null) {
            adapter = new PrefItemAdapter2<T>(getActivity(), getItemLayoutRes(), isMultiChoice());
            adapter.setSource(new ItemTextProvider());
        }
        return adapter;
    }

    /**
     * Inner, not static, so it can call the enclosing fragment's item-text methods.
     */
    public class ItemTextProvider implements PrefItemAdapter2.TextItemSource<T> {
        @Override
        public CharSequence getTitle(T item) {
            return getItemTitle(item);
        }

        @Override
        public CharSequence getValue(T item) {
            return getItemValue(item);
        }
    }
}
