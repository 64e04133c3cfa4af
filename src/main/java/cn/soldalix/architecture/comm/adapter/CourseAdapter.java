/*
 * Binds category rows into a list: each row shows the category name under R.id.key and, unless the
 * adapter-wide arrowHidden flag is set, its count under R.id.value, with a null count shown as 0.
 */
package cn.soldalix.architecture.comm.adapter;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.adapter.SimpleAdapter;
import cn.soldalix.groups.utils.StringUtils;

public class CourseAdapter extends SimpleAdapter<CategoryResp.Category> {

    private boolean arrowHidden;

    public CourseAdapter(int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected void convert(BaseRVHolderWrapper wrapper, CategoryResp.Category item) {
        super.convert(wrapper, item);
        // When arrow hiding is on, the value text is left untouched and only the arrow view gets
        // the flag. The flag covers every row, so rows already bound keep their old state until
        // they are rebound.
        if(arrowHidden){
            wrapper.setGone(R.id.arrow,arrowHidden);
        }else {
            Integer count = item.getCount();
            wrapper.setText(R.id.value, StringUtils.emptyIfNull(String.valueOf(count == null ? 0 : count)));
        }
        wrapper.setText(R.id.key, StringUtils.emptyIfNull(item.getName()));
    }

    public void setArrowHidden(boolean arrowHide) {
        this.arrowHidden = arrowHide;
    }
}
