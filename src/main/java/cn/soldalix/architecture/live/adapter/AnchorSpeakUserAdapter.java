/*
 * Binds each participant who has applied to speak into a row that shows their avatar, their name
 * and an action button. The button's colour and text follow speakBtnStatus. The button carries the
 * participant as its view tag and is registered as a child click target, so the host's item-child
 * click handler can read which participant was tapped.
 */
package cn.soldalix.architecture.live.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.LiveRoomResp;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.utils.DrawableBuilder;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ViewUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;

/**
 *  课程视频直播列表 申请上麦 列表adapter
 */
public class AnchorSpeakUserAdapter extends BaseQuickAdapter<LiveRoomResp.LiveParticipant
        , BaseRVHolderWrapper> {
    /**
     * Every item uses the same row layout, item_main_live_view_speak_user.
     */
    public AnchorSpeakUserAdapter() {
        super(R.layout.item_main_live_view_speak_user);
    }

    @Override
    protected void convert(BaseRVHolderWrapper helper,
                           LiveRoomResp.LiveParticipant item) {

        // A null item rebinds nothing, so the row keeps whatever it showed before.
        if (item != null) {
            TextView textView = (TextView) helper.getView(R.id.action_tv);
            // Only status 0 hides the button. Statuses 1 and 2 restyle it below, while any other
            // non-zero value leaves it visible with its background and text unchanged.
            ViewUtil.updateVisibility(textView, item.speakBtnStatus != 0);
            // 1-同意上麦 2-取消上麦 0-隐藏操作按钮
            if (item.speakBtnStatus == 1) {
                DrawableBuilder.ShapeBuilder builder = DrawableBuilder.create();
                builder.createGradient();
                builder.setView(textView);
                builder.setColor2(R.color.Green);
                builder.setCornerRadius2(R.dimen.dp_2);
                builder.apply();
                textView.setText(R.string.agree);
            } else if (item.speakBtnStatus == 2) {
                DrawableBuilder.ShapeBuilder builder = DrawableBuilder.create();
                builder.createGradient();
                builder.setView(textView);
                builder.setColor2(R.color.live_cancel_speak);
                builder.setCornerRadius2(R.dimen.dp_2);
                builder.apply();
                textView.setText(R.string.live_speak_close);
            }
            // The tag ties the button to this participant, and addOnClickListener routes its taps
            // to the adapter's child click listener.
            textView.setTag(item);
            helper.addOnClickListener(R.id.action_tv);

            ImageLoader.displayAvatar(helper.itemView.getContext()
                    , item.avatar, (ImageView) helper.getView(R.id.user_avatar));
            helper.setText(R.id.user_name,  StringUtils.nonNull(item.userName));
        }
     }
}
