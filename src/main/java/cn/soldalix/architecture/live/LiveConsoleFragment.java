/*
 * Console-side live fragment whose two nested adapters draw the reply list and the row of video
 * thumbnails. Replies appear as a tag-colored "name：" prefix followed by plain content. Thumbnails
 * resolve each user id to a display name and avatar through the fragment's TrtcLiveRoom lookup.
 * Both adapters reach the fragment through their own fragment field, so that field must be set
 * before any item is bound.
 */
package cn.soldalix.architecture.live;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.CompoundButton;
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

@FragmentName("LiveConsoleFragment")
public class LiveConsoleFragment extends TitleBarFragment implements LiveRoomContract.ConnectionConfig<LiveRoomResp.LiveRoomInfo>, CompoundButton.OnCheckedChangeListener, BaseQuickAdapter.RequestLoadMoreListener {



    /**
     * Resolves user ids to online participants for VideoThumbAdapter, so it must be non-null
     * before any thumbnail binds.
     */
    private TrtcLiveRoom memberLookup;
    /**
     * Compared with each thumbnail's user id to choose the playing_status visibility for the
     * matching row.
     */
    private String currentUserName;

    public String getCurrentUserName() {
        throw null;
    }

    protected int popFragment() {
        throw new AbstractMethodError();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        throw new AbstractMethodError();
    }

    @Override
    public void onLoadMoreRequested() {
        throw new AbstractMethodError();
    }


    public class ReplyListAdapter extends BaseQuickAdapter<Reply, BaseRVHolderWrapper> {

        /**
         * Owning fragment; convert reads resources through it, so it must be assigned before
         * binding.
         */
        LiveConsoleFragment fragment;

        protected ReplyListAdapter() {
            super(0);
        }

        @Override
        protected void convert(BaseRVHolderWrapper holder, Reply reply) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            // The full-width colon is appended before the span is set, so the color covers the
            // name and separator only. Content appended afterwards stays uncolored because the
            // span is exclusive at both ends.
            builder.append(reply.getUserName() + "：");
            ForegroundColorSpan span = new ForegroundColorSpan(fragment.getActivity().getResources().getColor(R.color.model_essay_tag_select_color));
            builder.setSpan(span, 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(reply.getContent());
            holder.setText(R.id.reply_content, builder);
            // Sets the base text color to white; the span still keeps the name prefix in the tag
            // color.
            holder.setTextColor(R.id.reply_content, fragment.getResources().getColor(R.color.white));
        }
    }

    public class VideoThumbAdapter extends BaseQuickAdapter<String, BaseRVHolderWrapper> {


        LiveConsoleFragment fragment;

        protected VideoThumbAdapter() {
            super(0);
        }

        @Override
        protected void convert(BaseRVHolderWrapper holder, String userId) {
            // Falls back to the raw user id as the label when the lookup finds no online
            // participant.
            String userName = userId;
            LiveRoomResp.LiveParticipant participant = fragment.memberLookup.getOnlineMember(userId);
            if (participant != null) {
                userName = participant.userName;
                ImageLoader.loadImage(fragment.getActivity(), participant.avatar, (ImageView)holder.getView(R.id.avatar));
            }
            holder.setText(R.id.user_name, StringUtils.orEmpty(userName));
            // orEmpty keeps a null user id from throwing in equals; a null id is compared as an
            // empty string.
            holder.setGone(R.id.playing_status, StringUtils.orEmpty(userId).equals(fragment.currentUserName));
            fragment.getCurrentUserName();
        }
    }
}
