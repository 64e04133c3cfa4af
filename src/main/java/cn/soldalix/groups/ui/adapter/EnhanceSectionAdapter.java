/*
 * Extends the settings list so that rows of view type 0 use an enhance-section layout with a title
 * and a value. Every other view type falls back to the parent's rendering. isEnabled returns true
 * for every position, whatever its type.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.view.holder.EnhanceSectionViewHolder;


public class EnhanceSectionAdapter extends SettingsListAdapter {
    public EnhanceSectionAdapter(Context context) {
        super(context);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent, int viewType) {
        // The list recycles type-0 views only into type-0 rows, so the tag of a reused view is
        // taken to be an EnhanceSectionViewHolder.
        if (viewType == 0) {
            View view;

            EnhanceSectionViewHolder viewHolder;
            if (convertView == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_enhance_section_item, parent, false);
                viewHolder = new EnhanceSectionViewHolder();
                viewHolder.init(view);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (EnhanceSectionViewHolder) view.getTag();
            }
            // Title and value come from the inherited title and subtitle providers, keyed by row position.
            viewHolder.title.setText(titleProvider.getTitle(position));
            viewHolder.value.setText(subtitleProvider.getSubtitle(position));
            return view;
        }
        // Rows of any other type go to the parent unchanged, together with their recycled view.
        return super.getItemView(position, convertView, parent, viewType);
    }

    @Override
    public boolean isEnabled(int position) {
        // Replaces the parent's answer, so every position can be clicked whatever its view type.
        return true;
    }
}
