/*
 * Binds Category items into a caller-chosen layout: the name and the extension text go to
 * course_name and course_manager, both shown as empty when null, and the logo is loaded into
 * icon_wrapper.
 */
package cn.soldalix.architecture.comm.adapter;

import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.adapter.SimpleAdapter;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtil;

public class ColumnAdapter extends SimpleAdapter<CategoryResp.Category> {

    public ColumnAdapter(int layoutResId) {
        super(layoutResId);
    }


    @Override
    protected void convert(BaseRVHolderWrapper holder, CategoryResp.Category item) {
        super.convert(holder, item);
        holder.setText(R.id.course_name, StringUtil.nullToEmpty(item.getName()));
        holder.setText(R.id.course_manager, StringUtil.nullToEmpty(item.getExtension()));
        String logo = item.getLogo();
        // The logo is loaded with the row view's context, so the adapter holds no Context of its
        // own.
        ImageLoader.displayLogo(holder.itemView.getContext(),logo, (ImageView) holder.getView(R.id.icon_wrapper));

    }
}
