/*
 * Lists FileMsgInfo items by file name and highlights the row at selectedPosition with its own
 * background and link text color.
 */
package cn.soldalix.groups.ui.adapter;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.FileMsgInfo;
import cn.soldalix.groups.utils.AppResources;

public class DiscoverDetailAdapter extends SimpleAdapter<FileMsgInfo> {

    /**
     * -1 matches no adapter position, so no row is highlighted until setSelectedPosition is
     * called.
     */
    private int   selectedPosition = -1;

    public DiscoverDetailAdapter() {
        super(R.layout.item_discover_detail);
    }

    /**
     * Only stores the index. Rows already on screen keep their look until they are rebound.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    protected void convert(BaseRVHolderWrapper helper, FileMsgInfo item) {
        super.convert(helper, item);
        int selectTextColor = R.color.text_333333_color;
        // Compares against the holder's adapter position, so the highlight belongs to a position
        // rather than to an item.
        if (selectedPosition == helper.getAdapterPosition()) {
            helper.setBackgroundRes(R.id.ctl_root, R.drawable.bg_video_play_shape);
            selectTextColor = R.color.link_text;
        } else {
            helper.setBackgroundRes(R.id.ctl_root, R.drawable.bg_video_unplay_shape);
        }
        helper.setTextColor(R.id.tv_name, AppResources.getColor(selectTextColor));
        helper.setText(R.id.tv_name, item.getFileName());
    }
}
