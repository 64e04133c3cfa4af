/*
 * Binds a message or recording into a video card with cover image, state label, duration and play
 * icon, and opens a matching screen when the card is tapped. bindData, or one of the two setData
 * overloads, stores typeCode, path, itemId, sourceId, coverUrl and the message in fields. onClick
 * reads those same fields to choose a video player, live room, meeting screen, live anchor or
 * viewer screen, or web page, or to show a toast instead. Because onClick relies only on what the
 * last bind call left behind, a bind call must come before the first tap. Each branch of bindData
 * sets the visibility of the views it uses, so a card reused for another message is redrawn by the
 * new branch.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.architecture.streaming_console.EvroVexLiveActivity;
import cn.soldalix.architecture.video_meeting.BaseVideoMeetingFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.RecordingData;
import cn.soldalix.groups.ui.VideoPlayer;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.ClickThrottleUtil;
import cn.soldalix.groups.utils.DrawableBuilder;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.ToastUtil;

public class EvroVexCardVideoView extends FrameLayout implements View.OnClickListener {
    /**
     * Chooses both the layout branch in bindData and the target in onClick; the setData overloads
     * force it to "128002" or "1286".
     */
    protected String typeCode;
    protected View itemView;
    protected ScaleFixedImageView coverView;
    protected TextView durationView;

    /**
     * Read once during construction, so a user change after the view exists is not seen here; it
     * is compared with the sender id to choose host or guest screens.
     */
    public String currentUserId;
    public String hostId;
    private View stateItem;
    private TextView stateText;
    private View stateTag;
    private ImageView playIcon;
    /**
     * The playback or watch address that onClick hands to the player or live screen; when it is
     * empty, the player branches show a toast instead of opening.
     */
    private String path;
    private String itemId;
    private String coverUrl;
    private String sourceId;
    private MessageDetail data;

    public EvroVexCardVideoView(@NonNull Context context) {
        this(context, null);
    }

    public EvroVexCardVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EvroVexCardVideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // With a root and attachToRoot set to true, inflate returns the root, so itemView is this
        // view; lookups through itemView and through this find the same children.
        itemView = LayoutInflater.from(getContext()).inflate(R.layout.evrovex_video_item, this, true);
        coverView = itemView.findViewById(R.id.video_item);
        coverView.setMode(1);
        coverView.setWidthScale(16);
        coverView.setHeightScale(9);
        durationView = itemView.findViewById(R.id.watcher_time);
        stateItem = findViewById(R.id.state_item);
        stateTag = findViewById(R.id.state_tag);
        playIcon = findViewById(R.id.play);
        stateText = findViewById(R.id.state_text);
        // The whole card is the click target; onClick dispatches on typeCode.
        setOnClickListener(this);
        currentUserId = UserInfo.getInstance().getUserId();
    }

    public String toSecureUrl(String url) {

        if (StringUtils.isNotEmpty(url)) {
            if (!url.startsWith("http")) {
                url = "https://" + url;
            }
        }
        return url;
    }

    /**
     * Stores the ids and the message for onClick, parses the message JSON, then lays out the card
     * for the message type; sourceId is passed through to the screens that onClick opens.
     */
    public void bindData(MessageDetail view, String sourceId) {

        data = view;

        typeCode = view.getType();
        itemId = view.getMsgId();
        this.sourceId = sourceId;
        hostId = view.getFromUserId();
        String json = view.getMsgJson();
        // An empty JSON string skips parsing, and both that case and a failed parse give null.
        ActivityData message = StringUtils.isNotEmpty(json) ? ActivityData.parse(json) : null;
        playIcon.setVisibility(GONE);
        stateText.setVisibility(GONE);
        // Returning here leaves the cover, duration, state row and path from the previous binding;
        // only the play icon and state text were hidden above.
        if (message == null) {
            return;
        }
        switch (typeCode) {
            // Watch branch: the state row is shown, the duration is hidden, and the raw watch URL
            // becomes the path without toSecureUrl.
            case "128001": {
                int videoStateResId;
                int statusBackgroundColor;
                stateItem.setVisibility(VISIBLE);
                durationView.setVisibility(GONE);
                setPath(message.watchUrl);
                coverUrl = message.cover;
                ImageLoaderUtils.displayMp4Image(coverView, coverUrl);
                String state = view.getStatus();
                // Status "6" selects the ended label and "2" the paused label; any other value,
                // "1" included, selects the live label.
                switch (state) {
                    case "6":
                        videoStateResId = R.string.status_live_end;
                        break;
                    case "2":
                        videoStateResId = R.string.status_live_pause;
                        break;
                    default:
                        videoStateResId = R.string.status_liveing;
                }
                stateText.setVisibility(VISIBLE);
                stateText.setText(videoStateResId);
                DrawableBuilder.ShapeBuilder builder = DrawableBuilder.create();
                builder.createGradient();
                builder.setView(stateTag);
                // Only status "1" gets the living color, so a paused card (status "2") shows the
                // paused text with the ended color.
                statusBackgroundColor = "1".equals(state) ? R.color.evrovex_state_living : R.color.evrovex_state_end;
                builder.setColor2(statusBackgroundColor);
                builder.setCornerRadius2(R.dimen.shape_round);
                builder.apply();
                break;
            }
            case "128002":
                coverUrl = message.cover;
                ImageLoaderUtils.displayMp4Image(coverView, coverUrl);
                durationView.setVisibility(VISIBLE);
                stateItem.setVisibility(GONE);
                playIcon.setVisibility(VISIBLE);
                setPath(toSecureUrl(message.path));
                // A null or non-positive duration hides the label; the text is still set, with a
                // null duration formatted as 0, so a later branch that shows the view would find
                // it filled.
                durationView.setVisibility(message.duration != null && message.duration > 0 ? VISIBLE : GONE);
                durationView.setText(TimeFormatUtil.formatElapsedTime(message.duration == null ? 0 : message.duration));
                break;
            // No cover URL is passed here, and the state row stays hidden, but the state text and
            // tag color are still set exactly as in the watch branch; path is not touched because
            // onClick for this type does not read it.
            case "1293": {
                int videoStateResId;
                int statusBackgroundColor;
                stateItem.setVisibility(GONE);
                durationView.setVisibility(GONE);
                ImageLoaderUtils.displayMp4Image(coverView, null);
                String state = view.getStatus();
                switch (state) {
                    case "6":
                        videoStateResId = R.string.status_live_end;
                        break;
                    case "2":
                        videoStateResId = R.string.status_live_pause;
                        break;
                    default:
                        videoStateResId = R.string.status_liveing;
                }
                stateText.setVisibility(VISIBLE);
                stateText.setText(videoStateResId);
                DrawableBuilder.ShapeBuilder builder = DrawableBuilder.create();
                builder.createGradient();
                builder.setView(stateTag);
                statusBackgroundColor = "1".equals(state) ? R.color.evrovex_state_living : R.color.evrovex_state_end;
                builder.setColor2(statusBackgroundColor);
                builder.setCornerRadius2(R.dimen.shape_round);
                builder.apply();
                break;
            }
            // Shows a fixed entry label rather than a label chosen from the status.
            case "2500":
                stateItem.setVisibility(VISIBLE);
                durationView.setVisibility(GONE);
                coverUrl = message.cover;
                stateText.setVisibility(VISIBLE);
                playIcon.setVisibility(GONE);
                ImageLoaderUtils.displayMp4Image(coverView, coverUrl);
                stateText.setText(R.string.live_entry);
                break;
            // These three types share one layout, but onClick has branches only for "1341" and
            // "1304", so tapping a "1345" card reaches the default case and does nothing.
            case "1345":
            case "1341":
            case "1304":
                stateItem.setVisibility(View.VISIBLE);
                durationView.setVisibility(GONE);
                coverUrl = message.cover;
                stateText.setVisibility(View.VISIBLE);
                playIcon.setVisibility(View.GONE);
                ImageLoaderUtils.displayMp4Image(coverView, coverUrl);
                String state1 = view.getStatus();
                int videoStateResId1;

                switch (state1) {
                    case "3":
                        // For status "3", only the sender sees the start label and the play icon;
                        // every other user sees the not-started label.
                        if (view.getFromUserId().equals(currentUserId)) {
                            videoStateResId1 = R.string.start_live;
                            playIcon.setVisibility(View.VISIBLE);
                        } else {
                            videoStateResId1 = R.string.vr_class_not_start;
                        }
                        break;
                    case "2":
                        videoStateResId1 = R.string.status_live_pause;
                        break;
                    case "6":
                        videoStateResId1 = R.string.status_live_end;
                        break;
                    case "7":
                        videoStateResId1 = R.string.status_live_transcoding;
                        break;
                    case "8":
                        videoStateResId1 = R.string.status_live_playback;
                        break;
                    default:
                        videoStateResId1 = R.string.status_liveing;
                }

                stateText.setText(videoStateResId1);

                break;
            case "131201":
            case "131301":
                // Every branch of the inner switch assigns this, which the compiler needs before
                // stateText.setText.
                int stateTextId;
                stateItem.setVisibility(GONE);
                durationView.setVisibility(GONE);
                ImageLoaderUtils.displayMp4Image(coverView, message.cover);
                // Statuses "1" and "2" show the state row with no play icon. Any other status
                // shows the play icon and sets path only when message.path is non-empty, so an
                // empty path leaves the path cleared.
                setPath(null);
                switch (view.getStatus()) {
                    case "1": {
                        stateItem.setVisibility(View.VISIBLE);
                        playIcon.setVisibility(GONE);
                        stateTextId = R.string.status_recording_encod;
                    }
                    break;
                    case "2": {
                        playIcon.setVisibility(GONE);
                        stateItem.setVisibility(VISIBLE);
                        stateTextId = R.string.status_record_fail;
                    }
                    break;
                    default: {
                        stateItem.setVisibility(GONE);
                        playIcon.setVisibility(VISIBLE);
                        if (!StringUtils.isEmpty(message.path)) {
                            setPath(message.path);
                        }
                        stateTextId = R.string.status_liveing;
                    }
                    break;
                }
                stateText.setVisibility(VISIBLE);
                stateText.setText(stateTextId);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {

        // Taps that the throttle reports as rapid within a 1000 window are dropped before any
        // screen opens.
        if (ClickThrottleUtil.isRapidClick(v, 1000)) {
            return;
        }
        String eventId;
        Intent intent;
        switch (typeCode) {
            // Types with a playable file open the local video player; "1286" is set only by
            // setData(RecordingInfo), and an empty path shows the uploading toast instead.
            case "128002":
            case "1286":
            case "131201":
            case "131301": {
                if (StringUtils.isEmpty(path)) {
                    ToastUtil.show(getContext(), R.string.video_uploading);
                    return;
                }
                intent = VideoPlayer.newLocalIntent(getContext(), path, getContext().getString(R.string.v_record));
                break;
            }
            case "128001": {
                eventId = itemId;
                // The live screen receives the stored watch URL, source id, cover and message id.
                intent = EvroVexLiveActivity.newIntent(getContext(), path, sourceId, coverUrl, eventId);
                break;
            }
            case "1293": {
                Class<?> targetFragment;
                // The sender of the message gets the compere fragment and every other user the
                // attendant fragment.
                if (currentUserId.equals(hostId)) {
                    targetFragment = cn.soldalix.architecture.video_meeting.CompereVideoMeetingFragment.class;

                } else {
                    targetFragment = cn.soldalix.architecture.video_meeting.AttendantVideoMeetingFragment.class;
                }
                eventId = itemId;
                final MessageDetail msg = data;

                // A non-empty source message id replaces the item id as the event id passed on.
                if (StringUtils.isNotEmpty(msg.getSourceMsgId())) {
                    eventId = msg.getSourceMsgId();
                }
                intent = BaseVideoMeetingFragment.newIntent(getContext(), data.getTitle(), hostId, sourceId, eventId, targetFragment);
                break;
            }
            // The JSON is parsed again from the stored message; status "6" and "7" each show a
            // toast, "8" plays activityData.path or shows a toast when it is empty, and any other
            // status opens the anchor or viewer screen.
            case "1341":
            case "1304": {
                ActivityData activityData = ActivityData.parse(data.getMsgJson());

                if (activityData == null) {
                    return;
                }
                if ("6".equals(data.getStatus())) {
                    ToastUtil.show(getContext(), R.string.vr_class_already_stop);
                    return;
                }
                String status = data.getStatus();
                if ("7".equals(status)) {
                    ToastUtil.show(getContext(), R.string.status_live_transcoding);
                    return;
                }
                if ("8".equals(status)) {
                    if (StringUtils.isNotEmpty(activityData.path)) {
                        intent = VideoPlayer.newLocalIntent(getContext(), activityData.path, getContext().getString(R.string.v_record));
                        break;
                    }
                    ToastUtil.show(getContext(), R.string.status_live_transcoding);
                    return;
                }
                // The whole message is serialized and handed over; when serialization yields an
                // empty string, nothing opens.
                String main = data.toJsonString();
                if (StringUtils.isNotEmpty(main)) {
                    Context context = getContext();
                    if (currentUserId.equals(data.getFromUserId())) {
                        intent = cn.soldalix.architecture.live.LiveAnchorFragment.newIntent(getContext(), main, sourceId);
                        // These branches start their screen themselves and return, so the shared
                        // startActivity at the end is not reached.
                        context.startActivity(intent);
                    } else {
                        intent = cn.soldalix.architecture.live.LiveViewFragment.createIntent(getContext(), main, sourceId);
                        context.startActivity(intent);
                    }
                }
                return;
            }
            case "2500": {
                ActivityData activityData = ActivityData.parse(data.getMsgJson());
                // Joining needs the config block, and status "6" shows the already-stopped toast
                // instead.
                if (activityData == null || activityData.config == null) {
                    return;
                }
                if ("6".equals(data.getStatus())) {
                    ToastUtil.show(getContext(), R.string.vr_class_already_stop);
                    return;
                }
                ActivityData.JoinConfig config = activityData.config;

                if (StringUtils.allNotEmpty(new String[]{config.studentJoinUrl, config.studentClientToken})) {
                    String url = String.format("%s?nickname=%s&token=%s", activityData.config.studentJoinUrl, Uri.encode(UserInfo.getInstance().getUserName()),
                            activityData.config.studentClientToken);
                    Intent toWeb = ViewWebPage.newIntent(getContext(), AppResources.getString(R.string.live), url);
                    toWeb = ViewWebPage.putFromThirdApp(toWeb, false);
                    getContext().startActivity(toWeb);
                }
                return;
            }
            default: {
                return;
            }

        }
        // Reached only by the branches that break out of the switch with an intent assigned.
        getContext().startActivity(intent);
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Fills the card from a raw message and forces type "128002", so a tap opens the video player;
     * the path is stored as parsed, without toSecureUrl, and itemId is set even when the JSON is
     * empty or fails to parse.
     */
    public void setData(Message data) {
        this.itemId = String.valueOf(data.getId());
        String activity = data.getMsgJson();
        if (StringUtils.isNotEmpty(activity)) {
            ActivityData activityData = ActivityData.parse(activity);
            // A failed parse returns before anything else changes, leaving the previous cover,
            // path and typeCode in place.
            if (activityData == null) {
                return;
            }
            ImageLoaderUtils.displayMp4Image(coverView, activityData.cover);
            durationView.setVisibility(VISIBLE);
            playIcon.setVisibility(VISIBLE);
            durationView.setVisibility(activityData.duration != null && activityData.duration > 0 ? VISIBLE : GONE);
            durationView.setText(TimeFormatUtil.formatElapsedTime(activityData.duration != null ? activityData.duration : 0));
            typeCode = "128002";
            setPath(activityData.path);
            stateText.setVisibility(GONE);
        }
    }

    /**
     * Fills the card from a recording and sets type "1286", so a tap opens the video player with
     * the secured path; the play icon, state text and itemId keep their earlier values.
     */
    public void setData(RecordingData.RecordingInfo data) {
        ImageLoaderUtils.displayMp4Image(coverView, data.cover);
        durationView.setVisibility(View.GONE);
        typeCode = "1286";

        setPath(toSecureUrl(data.path));
    }
}
