/*
 * Binds the student-side list of participants who applied to speak. Each row shows only avatar and
 * name, with no action button as the anchor list has.
 */
package cn.soldalix.architecture.live.adapter;

import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.LiveRoomResp;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;

/**
 *  学生视频列表 申请上麦 adapter
 */
public class SpeakUserAdapter extends BaseQuickAdapter<LiveRoomResp.LiveParticipant,
        BaseRVHolderWrapper> {
    public SpeakUserAdapter() {
        super(R.layout.item_live_view_speak_user);
    }

    @Override
    protected void convert(BaseRVHolderWrapper helper,
                           LiveRoomResp.LiveParticipant item) {

        // A null item rebinds nothing, so the row keeps its previous avatar and name.
        if (item != null) {
            ImageLoader.displayAvatar(helper.itemView.getContext()
                    , item.avatar, (ImageView) helper.getView(R.id.user_avatar));
            helper.setText(R.id.user_name,  StringUtils.nonNull(item.userName));
        }
     }
}
