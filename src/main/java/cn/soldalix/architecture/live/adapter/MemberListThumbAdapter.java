/*
 * Renders live room members as thumbnails with avatar, name, online state and a teacher badge. The
 * online flag sets both the name colour and the visibility of the shape overlay, and lightTheme
 * chooses between two colour sets. setLightTheme only stores the flag, so rows already on screen
 * keep their old colours until they are bound again.
 */
package cn.soldalix.architecture.live.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.LiveRoomResp;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.DrawableBuilder;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

/**
 * 课程视频直播
 * 成员列表 adapter
 */
public class MemberListThumbAdapter extends BaseQuickAdapter<LiveRoomResp.LiveParticipant, BaseRVHolderWrapper> {

    /**
     * Defaults to false, which selects the first_text_color and offline_live_txt_color name
     * colours.
     */
    private boolean lightTheme;

    public MemberListThumbAdapter() {
        super(R.layout.item_live_view_user);
    }

    @Override
    protected void convert(BaseRVHolderWrapper helper, LiveRoomResp.LiveParticipant participant) {
        ImageView imageView = (ImageView) helper.getView(R.id.user_avatar);
        helper.setText(R.id.user_name,  StringUtils.nonNull(participant.userName));
        // false is the fallback passed for isOnline, so a member without that value is drawn as
        // offline: dimmed name and visible shape.
        if (Utility.getBooleanOrDefault(participant.isOnline, false)) {
            helper.setTextColor(R.id.user_name, AppResources.getColor(lightTheme ? R.color.white : R.color.first_text_color));
            helper.setVisible(R.id.shape, false);
        }else {
            helper.setTextColor(R.id.user_name, AppResources.getColor(lightTheme ? R.color.write_30: R.color.offline_live_txt_color));
            helper.setVisible(R.id.shape, true);
        }
        ImageLoader.displayAvatar(helper.itemView.getContext(), participant.avatar, imageView);
        // 上老师标志  课程视频
        TextView  tv = (TextView) helper.getView(R.id.user_type_tv);
        // userType "2" shows the teacher badge. Calling equals on the literal sends a null
        // userType to the else branch instead of throwing.
        if ("2".equals(participant.userType)) {
            tv.setVisibility(View.VISIBLE);
            DrawableBuilder.ShapeBuilder builder = DrawableBuilder.create();
            builder.createGradient();
            builder.setView(tv);
            builder.setColor2(R.color.bg_new_normal);
            builder.setCornerRadius2(R.dimen.dp_7);
            builder.apply();
            tv.setTextColor(AppResources.getColor(R.color.white));
            tv.setText(R.string.live_tea_user);
        } else {
            // Hiding the badge on every non-teacher bind clears a badge that a previous item left
            // on a recycled row. GONE also frees its space.
            tv.setVisibility(View.GONE);
        }

     }

    public void setLightTheme(boolean lightTheme) {
        this.lightTheme = lightTheme;
    }
}
