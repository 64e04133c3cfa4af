/*
 * A compose toolbar whose buttons, found after inflation, forward clicks to an InputListener or
 * VideoListener together with request codes 202 to 206. The host starts the picker and must pass
 * its results back through onActivityResult, which routes each code to the matching listener
 * callback. For the visual-range code it also rewrites the range label and icon before handing the
 * chosen option on. The setters let the host show, hide or select single buttons; groupType
 * changes how a partial visual range is counted.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.ClickableOption;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupSelection;
import cn.soldalix.groups.utils.StringUtils;

import java.util.List;

public class VPublishMessageBarView extends LinearLayout implements View.OnClickListener {

    /**
     * Compared with "5" and "9" when counting a partial visual range; other values, including
     * null, take the relation-list path.
     */
    private String groupType;

    private InputListener inputListener;

    private VideoListener videoListener;

    private View pickImageBtn;
    protected View faceBtn;
    private View tagBtn;
    private View atBtn;
    private View recordBtn;
    private View visualRangeBtn;
    private ImageView visualRangeIcon;
    private TextView visualRangeDesc;
    private View fileBtn;
    private View appsBtn;
    private TextView appsDesc;
    protected ImageView voiceInputView;

    public VPublishMessageBarView(Context context) {
        super(context);
    }

    public VPublishMessageBarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VPublishMessageBarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VPublishMessageBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Goes through onClick, so it only reaches onRecordClick when an InputListener is set.
     */
    public void performRecordClick() {
        if (recordBtn != null) {
            recordBtn.performClick();
        }
    }

    /**
     * 调用该方法手动转发onActivityResult
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The codes match those passed to the listener's pick methods in onClick; cases 202 to 206
        // call inputListener without a null check, so setInputListener must have been called
        // first.
        switch (requestCode) {
            case 203:
                inputListener.onFileResult(data);
                break;
            case 204:
                inputListener.onAtUserResult(data);
                break;
            case 205:
                inputListener.onTagResult(data);
                break;
            case 206: {
                // A missing result or empty "text" extra leaves the label unchanged and the
                // listener is not told.
                if (data == null) {
                    return;
                }
                String text = data.getStringExtra("text");
                if (StringUtils.isEmpty(text)) {
                    return;
                }

                ClickableOption option = ClickableOption.fromString(text);
                // An unparsable option resets the label and icon to public and returns without
                // calling onVisualRangeResult.
                if (option == null) {
                    visualRangeDesc.setText(getContext().getString(R.string.message_visual_public));
                    visualRangeIcon.setImageResource(R.drawable.bg_message_open);
                    return;
                }

                String tag = option.getTag();
                if ("visual_public".equals(tag)) {
                    visualRangeDesc.setText(option.getName());
                    visualRangeIcon.setImageResource(R.drawable.bg_message_open);
                } else if ("visual_private".equals(tag)) {
                    visualRangeDesc.setText(getContext().getString(R.string.message_visual_private_tip));
                    visualRangeIcon.setImageResource(R.drawable.bg_message_private);
                } else {
                    GroupSelection selection = option.getInfo();
                    if (selection == null) {
                        return;
                    }

                    // For these group types each GroupInfo counts unless its type is "3" or "4".
                    // Example: types "1", "3", "2" give 2; a count of 0 clears the label.
                    if ("5".equals(groupType) || "9".equals(groupType)) {
                        List<GroupInfo> groupInfos = selection.getGroupInfos();
                        if (groupInfos == null || groupInfos.isEmpty()) {
                            return;
                        }
                        int groupCount = 0;
                        for (GroupInfo groupInfo : groupInfos) {
                            if (!"3".equals(groupInfo.getType()) && !"4".equals(groupInfo.getType())) {
                                groupCount++;
                            }
                        }

                        String desc = "";
                        if (groupCount > 0) {
                            desc = getContext().getString(R.string.group_count_fmt, groupCount);
                        }
                        visualRangeDesc.setText(desc);
                    } else {
                        List<GroupRelationInfo> infos = selection.getInfos();
                        if (infos == null || infos.isEmpty()) {
                            return;
                        }

                        // Entries with a non-empty isGroup count as groups and the rest as
                        // members, but members are only counted when at least one group exists.
                        int groupCount = 0;
                        for (GroupRelationInfo info : infos) {
                            if (StringUtils.isEmpty(info.getIsGroup())) {
                                continue;
                            }
                            groupCount++;
                        }

                        int memberCount = 0;
                        if (groupCount > 0) {
                            memberCount = infos.size() - groupCount;
                        }

                        // Example: 5 entries, 2 of them groups, give the groups-and-members text
                        // (2, 3); 5 groups give the groups-only text; no groups give the plain
                        // count text with 5.
                        if (memberCount > 0 && groupCount > 0) {
                            visualRangeDesc.setText(getContext().getString(R.string.group_and_mem_info_count_fmt, groupCount, memberCount));
                        } else if (memberCount == 0 && groupCount > 0) {
                            visualRangeDesc.setText(getContext().getString(R.string.group_oney_info_count_fmt, groupCount));
                        } else if (groupCount == 0) {
                            visualRangeDesc.setText(getContext().getString(R.string.group_info_count_fmt, infos.size()));
                        }
                    }

                    // This check runs after both counting paths; only this tag gets the see icon.
                    if ("private_part_publish".equals(option.getTag())) {
                        visualRangeIcon.setImageResource(R.drawable.bg_message_see);
                    } else {
                        visualRangeIcon.setImageResource(R.drawable.bg_message_see_no);
                    }
                }
                // Reached for public, private and partial ranges that passed the early returns.
                inputListener.onVisualRangeResult(option);

                break;
            }
            case 202:
                inputListener.onImageResult(data);
                break;

            case 207:
                // Unlike the other codes, the video result is dropped when no VideoListener is
                // set.
                if (videoListener != null) {
                    videoListener.onVideoResult(data);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 隐藏所有按钮
     */
    public void hideAllButtons() {
        // Hides every control except the pick-image and insert-video buttons.
        faceBtn.setVisibility(GONE);
        appsBtn.setVisibility(GONE);
        atBtn.setVisibility(GONE);
        recordBtn.setVisibility(GONE);
        fileBtn.setVisibility(GONE);
        tagBtn.setVisibility(GONE);
        visualRangeBtn.setVisibility(GONE);
        visualRangeIcon.setVisibility(GONE);
        visualRangeDesc.setVisibility(GONE);
        appsDesc.setVisibility(GONE);
        voiceInputView.setVisibility(GONE);
    }

    public View getVisualRangBtn() {
        return visualRangeBtn;
    }

    public ImageView getVoiceInputView() {
        return voiceInputView;
    }

    @Override
    public void onClick(View v) {
        // Without an InputListener every click is ignored, including the video button's.
        if (inputListener == null) {
            return;
        }

        final int id = v.getId();
        // Each request code passed here comes back through onActivityResult when the host forwards
        // the picker's result.
        if (id == R.id.pick_image) {
            inputListener.onPickImage(202);
        } else if (id == R.id.face) {
            inputListener.onFaceClick(v);
        } else if (id == R.id.at) {
            inputListener.onPickAtUser(204);
        } else if (id == R.id.tag) {
            inputListener.onPickTag(205);
        } else if (id == R.id.record) {
            inputListener.onRecordClick();
        } else if (id == R.id.file) {
            inputListener.onPickFile(203);
        } else if (id == R.id.voice_input) {
            inputListener.onVoiceInputClick();
        } else if (id == R.id.visual_range) {
            inputListener.onPickVisualRange(206);
        } else if (id == R.id.apps) {
            inputListener.onAppsClick();
        } else if (id == R.id.insert_video) {
            if (videoListener != null) {
                videoListener.onInsertVideoClick(v);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Each id must be present in the inflated layout, since its listener is set without a null
        // check.
        pickImageBtn = findViewById(R.id.pick_image);
        pickImageBtn.setOnClickListener(this);
        faceBtn = findViewById(R.id.face);
        faceBtn.setOnClickListener(this);
        atBtn = findViewById(R.id.at);
        atBtn.setOnClickListener(this);
        tagBtn = findViewById(R.id.tag);
        tagBtn.setOnClickListener(this);
        recordBtn = findViewById(R.id.record);
        recordBtn.setOnClickListener(this);
        fileBtn = findViewById(R.id.file);
        fileBtn.setOnClickListener(this);
        voiceInputView = (ImageView) findViewById(R.id.voice_input);
        voiceInputView.setOnClickListener(this);
        appsBtn = findViewById(R.id.apps);
        appsBtn.setOnClickListener(this);
        appsDesc = findViewById(R.id.apps_desc);
        visualRangeBtn = findViewById(R.id.visual_range);
        visualRangeBtn.setOnClickListener(this);
        visualRangeIcon = findViewById(R.id.visual_rang_ico);
        // The icon starts as the public one, matching the default that onActivityResult falls back
        // to.
        visualRangeIcon.setImageResource(R.drawable.bg_message_open);
        visualRangeDesc = findViewById(R.id.visual_range_desc);
        View insertVideoView = findViewById(R.id.insert_video);
        // The video button gets its click listener only when the chat feature is on, and is hidden
        // otherwise.
        if (CommCheck.isChatFeatureOn()) {
            insertVideoView.setOnClickListener(this);
        } else {
            insertVideoView.setVisibility(GONE);
        }
    }

    /**
     * 从string.xml中获取应用描述
     *
     * @param resId 描述的资源id
     */
    public void setAppDesc(int resId) {
        // The setters below check for null, so called before onFinishInflate they do nothing.
        if (appsDesc != null) {
            appsDesc.setText(resId);
        }
    }

    /**
     * 设置应用按钮状态
     *
     * @param select 是否选中
     */
    public void setAppSelect(boolean select) {
        if (appsBtn != null) {
            appsBtn.setSelected(select);
        }
    }

    /**
     * 设置@按钮的可见性
     *
     * @param visibility 可见
     */
    public void setAtVisibility(int visibility) {
        if (atBtn != null) {
            atBtn.setVisibility(visibility);
        }
    }

    /**
     * 设置表情按钮的可见性
     *
     * @param visibility 可见性
     */
    public void setFaceBtnVisibility(int visibility) {
        if (faceBtn != null) {
            faceBtn.setVisibility(visibility);
        }
    }

    /**
     * 设置表情按钮的选择
     *
     * @param select 是否选中
     */
    public void setFaceSelect(boolean select) {
        if (faceBtn != null) {
            faceBtn.setSelected(select);
        }
    }

    /**
     * 设置文件按钮的可见性
     *
     * @param visibility 可见性
     */
    public void setFileVisibility(int visibility) {
        if (fileBtn != null) {
            fileBtn.setVisibility(visibility);
        }
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    /**
     * 设置输入监听器
     *
     * @param inputListener 输入监听器
     */
    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    /**
     * 设置图片按钮的可见性
     *
     * @param visibility 可见性
     */
    public void setPickImageVisibility(int visibility) {
        if (pickImageBtn != null) {
            pickImageBtn.setVisibility(visibility);
        }
    }

    /**
     * 设置录音按钮的选择
     *
     * @param select 是否选中
     */
    public void setRecordSelect(boolean select) {
        if (recordBtn != null) {
            recordBtn.setSelected(select);
        }
    }

    /**
     * 设置语音按钮的可见性
     *
     * @param visibility 可见性
     */
    public void setRecordVisibility(int visibility) {
        if (recordBtn != null) {
            recordBtn.setVisibility(visibility);
        }
    }

    /**
     * 设置标签按钮的可见性
     *
     * @param visibility 可见性
     */
    public void setTagVisibility(int visibility) {
        if (tagBtn != null) {
            tagBtn.setVisibility(visibility);
        }
    }

    public void setVideoListener(VideoListener videoListener) {
        this.videoListener = videoListener;
    }

    /**
     * 设置可见范围按钮的可见性
     *
     * @param visibility 可见性
     */
    public void setVisualRangeVisibility(int visibility) {
        if (visualRangeBtn != null) {
            visualRangeBtn.setVisibility(visibility);
        }
    }

    /**
     * 设置语音输入
     *
     * @param select 是否选中
     */
    public void setVoiceInputSelect(boolean select) {
        if (voiceInputView != null) {
            voiceInputView.setSelected(select);
        }
    }

    /**
     * 设置语音输入按钮显示
     *
     * @param visibility 显示或者隐藏
     */
    public void setVoiceInputVisibility(int visibility) {
        if (voiceInputView != null) {
            voiceInputView.setVisibility(visibility);
        }
    }

    /**
     * 视频事件监听器
     */
    public interface VideoListener {

        void onInsertVideoClick(View view);

        void onVideoResult(Intent data);
    }

    /**
     * 输入事件监听器
     */
    public interface InputListener {

        /** 录制语音 */
        void onRecordClick();

        /** 开关语音输入 */
        void onVoiceInputClick();

        /** 表情选择 */
        void onFaceClick(View view);

        /** 图片的选择结果 */
        void onImageResult(Intent data);

        /** 文件的选择结果 */
        void onFileResult(Intent data);

        /** 提到的人的选择结果 */
        void onAtUserResult(Intent data);

        /** 标签的选择结果 */
        void onTagResult(Intent data);

        /** 选择可见范围 */
        void onPickVisualRange(int requestCode);

        /** 可见性的选择结果 */
        void onVisualRangeResult(ClickableOption option);

        /** 选择图片 */
        void onPickImage(int requestCode);

        /** 添加文件 */
        void onPickFile(int requestCode);

        /** 选择@人 */
        void onPickAtUser(int requestCode);

        /** 选择标签 */
        void onPickTag(int requestCode);

        /** 应用按钮点击 */
        void onAppsClick();
    }
}
