/*
 * Binds course entries to list rows, with three declared layouts: a section title, an icon row
 * with name and count, and a preference-style row with an arrow. getItemView asks getItemViewType
 * for the row kind and inflates that layout once per recycled view. It keeps the holder in the
 * view's tag, and on each call it rebinds name, count and, for icon rows, the logo. isEnabled uses
 * the same view type to decide which rows accept clicks.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CourseResp2;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;

public class CourseListAdapter extends BaseListAdapter2<CourseResp2.CourseItem> {
    /**
     * 构造函数
     *
     * @param context 上下文
     */
    public CourseListAdapter(Context context) {
        super(context);
    }

    class CourseListViewHolder {
        ImageView iconView;
        TextView keyView;
        TextView valueView;
    }

    @Override
    public int getViewTypeCount() {
        // ListView recycles views per type index, so types 0, 1 and 2 each get their own pool, and
        // a convertView always matches the layout of its type.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {

            CourseResp2.CourseItem item = getItem(position);
        // Every position is reported as type 2, the icon row, so isEnabled returns true for each
        // position.
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // 分组标题行不可点击
        return getItemViewType(position) != 0;
    }


    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        // The same value chooses both the layout to inflate and the holder class the recycled
        // view's tag is cast to.
        int viewType = getItemViewType(position);
        switch (viewType) {
            // 分组标题
            case 0: {
                GridItemViews.SectionViewHolder holder;
                View view = convertView;
                if (view == null) {
                    view = getInflater().inflate(R.layout.list_section_item, parent, false);
                    holder = new GridItemViews.SectionViewHolder();
                    holder.findViews(view);
                    view.setTag(holder);
                } else {
                    holder = (GridItemViews.SectionViewHolder) view.getTag();
                }

                CourseResp2.CourseItem item = getItem(position);
                holder.titleView.setText(StringUtil.emptyIfNull(item.getName()));

                return view;
            }
            // 图标、名称和数值
            case 2: {
                CourseListViewHolder holder;
                View view = convertView;
                if (view == null) {
                    view = getInflater().inflate(R.layout.course_list_item, parent, false);
                    holder = new CourseListViewHolder();
                    holder.iconView = (ImageView) view.findViewById(R.id.icon_wrapper);
                    holder.keyView = (TextView) view.findViewById(R.id.key);
                    holder.valueView = (TextView) view.findViewById(R.id.value);
                    ImageView arrowView = (ImageView) view.findViewById(R.id.arrow);

                    view.setTag(holder);
                } else {
                    holder = (CourseListViewHolder) view.getTag();
                }

                CourseResp2.CourseItem item = getItem(position);
                holder.keyView.setText(StringUtil.emptyIfNull(item.getName()));
                // A null count is shown as empty text so a reused row does not keep the previous
                // course's number; a count of 12 is shown as "12".
                if (item.getCount() != null) {
                    holder.valueView.setText(String.valueOf(item.getCount()));
                } else {
                    holder.valueView.setText("");
                }
                // The logo is requested on every bind, so a recycled row gets the new course's
                // image instead of the old one.
                ImageLoaderUtils.displayImage(holder.iconView, item.getLogo());
                return view;
            }
            // 带分隔线的设置项
            case 1: {
                GridItemViews.ItemViewHolder2 holder;
                View view = convertView;
                if (view == null) {
                    holder = new GridItemViews.ItemViewHolder2();
                    // 一条Item分隔线
                    view = getInflater().inflate(R.layout.pref_item_a, parent, false);
                    holder.findViews(view);
                    // The row height comes from a dimension resource and is applied only at
                    // inflation; recycled views keep these layout params, so later binds need not
                    // reset them.
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT,
                            context.getResources().getDimensionPixelOffset(R.dimen.bg_pref_item_min_height_divider)
                    );
                    holder.rootView.setLayoutParams(params);
                    // The background is swapped while keeping the padding the layout already set.
                    UIAction.setBackgroundKeepPadding(holder.rootView, R.drawable.bg_card_link_item);
                    view.setTag(holder);
                } else {
                    holder = (GridItemViews.ItemViewHolder2) view.getTag();
                }

                CourseResp2.CourseItem item = getItem(position);
                holder.keyView.setText(StringUtil.emptyIfNull(item.getName()));
                // The arrow is made visible on every bind, so a reused row always shows it
                // whatever state it had before.
                holder.arrowView.setVisibility(View.VISIBLE);

                if (item.getCount() != null) {
                    holder.valueView.setText(String.valueOf(item.getCount()));
                } else {
                    holder.valueView.setText("");
                }
                return view;
            }
            default:
                // Unknown types return convertView as is, which is null when no view was offered
                // for reuse.
                return convertView;
        }
    }
}
