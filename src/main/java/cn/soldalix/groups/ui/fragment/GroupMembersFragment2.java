/*
 * Shows a grid of group members in a fragment whose layout has a back button, a title and a view
 * stub that becomes the member grid. Subclasses call bindMembers with a raw member list and a
 * MemberLabelProvider. The fragment creates one adapter lazily through finishActivity(), gives it
 * both, and sets it on the grid. The adapter asks the provider for each item's label and avatar
 * URL. After setEditable(true), it also tags each avatar with its item and sends avatar clicks to
 * this fragment. bindMembers needs onViewCreated to have run first, because the grid field is only
 * assigned there.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.ui.view.membergrid.MemberGridView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridView;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.List;

/**
 * 显示成员列表
 */
public class GroupMembersFragment2 extends BaseFragment implements View.OnClickListener {

    /**
     * Read by the adapter in getView, so changing it only affects cells bound after the change,
     * such as after the next bindMembers call.
     */
    private boolean editable = false;
    private String title;
    private MemberGridExtGridView membersGrid;
    private MemberGridAdapter adapter;

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.group_members_no_sub_title, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            title = bundle.getString("title");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        // A non-null "title" argument read in onCreate takes precedence over the popFragment()
        // value; if both are null the title text is left as the layout set it.
        String title = popFragment();
        if (this.title != null) {
            title = this.title;
        }
        if (title != null) {
            UIAction.setTitleText(this, title);
        }
        ViewStub vs = (ViewStub) view.findViewById(R.id.grid_view_stub);
        // The stub's layout must inflate to a MemberGridExtGridView, or this cast throws
        // ClassCastException.
        membersGrid = (MemberGridExtGridView) vs.inflate();
    }

    /** Title text; supplied by subclasses. */
    protected String popFragment() {
        throw null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * One adapter is reused across calls: later calls only replace its items and provider and set
     * it on the grid again. A null list shows zero cells because getCount treats it as empty.
     */
    protected void bindMembers(List members, MemberLabelProvider provider) {
        if (adapter == null) {
            adapter = finishActivity();
        }
        adapter.setItems(members);
        adapter.setProvider(provider);
        membersGrid.setMembers(adapter);
    }

    /**
     * Factory for the adapter used by bindMembers; a subclass can override it to return its own
     * MemberGridAdapter subclass.
     */
    protected MemberGridAdapter finishActivity() {
        return new MemberGridAdapter(getActivity());
    }

    protected class MemberGridAdapter extends cn.soldalix.groups.ui.view.membergrid.MemberGridAdapter {

        private MemberLabelProvider provider;
        private LayoutInflater inflater;
        private List items;

        public MemberGridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(View convertView, LayoutInflater inflater, ViewGroup parent, int position) {
            GridItemViews.GridItemHolder gridItemViews;
            // Holder pattern: a new cell caches its icon and name views in its tag, and a recycled
            // cell reads them back instead of searching again.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.grid_item, parent, false);
                gridItemViews = new GridItemViews.GridItemHolder();
                convertView.setTag(gridItemViews);

                gridItemViews.icon = (ImageView) convertView.findViewById(R.id.icon);
                gridItemViews.name = (TextView) convertView.findViewById(R.id.name);
            } else {
                gridItemViews = (GridItemViews.GridItemHolder) convertView.getTag();
            }

            Object item = getItem(position);
            // The provider must be set before the grid asks for views; a null label is shown as an
            // empty string.
            gridItemViews.name.setText(StringUtils.emptyIfNull(provider.getLabel(item)));
            ImageLoaderUtils.displayAvatar(gridItemViews.icon, provider.getIconUrl(item));
            // The item is stored on the icon so a click handler can tell which member was tapped;
            // onClick here only reacts to the back button id.
            if (editable) {
                gridItemViews.icon.setTag(item);
                gridItemViews.icon.setOnClickListener(GroupMembersFragment2.this);
            }
            return convertView;
        }

        public void setProvider(MemberLabelProvider provider) {
            this.provider = provider;
        }

        public void setItems(List items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }
    }

    /**
     * Maps a member object to its display label and avatar URL; the adapter uses it raw, so T is
     * not checked.
     */
    public interface MemberLabelProvider<T> {
        /**
         * 返回成员的显示名称
         * @return 显示的名称
         */
        String getLabel(T object);

        /**
         * 返回成员的显示头像
         * @return 显示的头像URL
         */
        String getIconUrl(T object);
    }
}
