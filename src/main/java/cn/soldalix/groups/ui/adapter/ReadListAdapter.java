/*
 * Lists course categories as a sectioned read list on top of DividerListAdapter. An item with an
 * empty isCreateRead becomes a section header showing its name and extension; any other item
 * becomes a row showing its title and hasExtension. Rows set their own background from isLast.
 * Overriding isFirstRow to always return true makes the base getView skip its own background
 * handling for every row.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CoursePushInfo;
import cn.soldalix.groups.utils.StringUtils;

public class ReadListAdapter extends DividerListAdapter {

    public ReadListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent, int viewType) {
        View view = convertView;
        ItemViewHolder holder;
        SectionViewHolder sectionHolder;
        // Items must be non-null CourseCategory objects; the cast and later getters assume it.
        CoursePushInfo.CourseCategory item = (CoursePushInfo.CourseCategory) getItem(position);
        switch (viewType) {
            case 0:
                if (view == null) {
                    view = inflater.inflate(R.layout.list_read_section_item, parent, false);
                    sectionHolder = new SectionViewHolder();
                    sectionHolder.sectionTitleView = (TextView) view.findViewById(R.id.section_title);
                    sectionHolder.pushCountView = (TextView) view.findViewById(R.id.push_count);
                    view.setTag(sectionHolder);
                } else {
                    sectionHolder = (SectionViewHolder) view.getTag();
                }

                sectionHolder.sectionTitleView.setText(StringUtils.nullToEmpty(item.getName()));
                sectionHolder.pushCountView.setText(StringUtils.nullToEmpty(item.getExtension()));
                break;

            case 1:
                if (view == null) {
                    view = inflater.inflate(R.layout.pref_item_a, parent, false);
                    holder = new ItemViewHolder();
                    holder.keyView = (TextView) view.findViewById(R.id.key);
                    holder.valueView = (TextView) view.findViewById(R.id.value);
                    view.setTag(holder);
                } else {
                    holder = (ItemViewHolder) view.getTag();
                }


                // Set on every bind.
                holder.keyView.setSingleLine(true);
                holder.keyView.setText(StringUtils.nullToEmpty(item.getTitle()));
                holder.valueView.setText(StringUtils.nullToEmpty(item.getHasExtension()));
                // An item marked last gets the no-divider resource, and any other item gets the
                // divider; the background is set directly on each bind, without the base class's
                // tag cache.
                view.setBackgroundResource(item.isLast() ? getDividerRes(position, false) : getDividerRes(position, true));
                break;
        }
        return view;
    }

    @Override
    protected boolean isFirstRow(int position) {
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        CoursePushInfo.CourseCategory category = (CoursePushInfo.CourseCategory) getItem(position);
        if (StringUtils.isEmpty(category.getIsCreateRead())) {
            return 0;
        } else {
            return 1;
        }
    }

    private LayoutInflater inflater;

    class SectionViewHolder {
        TextView sectionTitleView;
        TextView pushCountView;
    }

    class ItemViewHolder {
        TextView keyView;
        TextView valueView;
    }
}
