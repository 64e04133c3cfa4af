/*
 * Viewer-side live fragment, registered under the name LiveViewFragment, whose nested adapters
 * draw the reply list and the video thumbnail row. Replies show a tag-colored "name：" prefix
 * before plain content in first_text_color. Thumbnails map each user id to a name and avatar
 * through the fragment's TrtcLiveRoom lookup. Both adapters read the owning fragment from their
 * own fragment field, which must be set before items bind.
 */
package cn.soldalix.architecture.live;

import android.support.design.widget.TabLayout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.LiveRoomResp;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.trtc.LiveRoomContract;
import cn.soldalix.groups.trtc.TrtcLiveRoom;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;

/**
 * 直播观看界面
 */
@FragmentName("LiveViewFragment")
public class OldLiveViewFragment extends TitleBarFragment implements TabLayout.OnTabSelectedListener,
        LiveRoomContract.ConnectionConfig<LiveRoomResp.LiveRoomInfo>, BaseQuickAdapter.RequestLoadMoreListener {

    /**
     * Queried once per thumbnail bind for the online participant with the given user id.
     */
    private TrtcLiveRoom memberLookup;

    protected int popFragment() {
        throw new AbstractMethodError();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        throw new AbstractMethodError();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        throw new AbstractMethodError();
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        throw new AbstractMethodError();
    }

    @Override
    public void onLoadMoreRequested() {
        throw new AbstractMethodError();
    }

    public class ReplyListAdapter extends BaseQuickAdapter<Reply, BaseRVHolderWrapper> {

        /**
         * Owning fragment; convert uses it for resources, so it must be assigned before binding.
         */
        OldLiveViewFragment fragment;

        protected ReplyListAdapter() {
            super(0);
        }

        @Override
        protected void convert(BaseRVHolderWrapper holder, Reply reply) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            // The span is set before the content is appended, so only the name and colon take the
            // tag color.
            builder.append(reply.getUserName() + "：");
            ForegroundColorSpan span = new ForegroundColorSpan(fragment.getActivity().getResources().getColor(R.color.model_essay_tag_select_color));
            builder.setSpan(span, 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(reply.getContent());
            holder.setText(R.id.reply_content, builder);
            // Base text is first_text_color; only the exclusive span over the prefix keeps the tag
            // color.
            holder.setTextColor(R.id.reply_content, fragment.getResources().getColor(R.color.first_text_color));
        }
    }

    public class VideoThumbAdapter extends BaseQuickAdapter<String, BaseRVHolderWrapper> {


        OldLiveViewFragment fragment;

        protected VideoThumbAdapter() {
            super(0);
        }

        @Override
        protected void convert(BaseRVHolderWrapper holder, String userId) {
            // The raw user id is the label unless an online participant is found.
            String userName = userId;
            LiveRoomResp.LiveParticipant participant = fragment.memberLookup.getOnlineMember(userId);
            if (participant != null) {
                userName = participant.userName;
                ImageLoader.loadImage(fragment.getActivity(), participant.avatar, (ImageView)holder.getView(R.id.user_avatar));
            } else {
                ((ImageView)holder.getView(R.id.user_avatar)).setImageDrawable(null);
            }
            holder.setText(R.id.user_name, StringUtils.orEmpty(userName));
        }
    }
}
