/*
 * Composes a reply to a sport message, with text, mentions, photos and a title built from the
 * sport time, step and calorie values shown on screen. onCreate reads the launch extras,
 * onViewCreated wires the views and the photo grid, and onActivityCreated starts the grid empty.
 * Photos arrive from the image picker through onActivityResult and handlePickResult. The grid's
 * flag bits record whether it holds photos and whether it is in delete mode. The OK button runs
 * submitReply, which uploads photos first through MediaUploader2 and continues in onAllUploaded,
 * or goes straight to sendReply; handleResponse then returns the posted reply as JSON and
 * finishes.
 */
package app.syvilia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.architecture.reports.CommonReportsContainerFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.Image;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.logic.transport.data.ReplyListResp;
import cn.soldalix.groups.logic.transport.data.TableResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.ui.view.membergrid.MemberGridAdapter;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridItemViewFactory;
import cn.soldalix.groups.ui.view.membergrid.MemberGridView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.ImageUtils;
import cn.soldalix.groups.utils.MediaUploader2;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@FragmentName("CommitReplyFragment")
public class CommitReplyFragment extends TitleBarFragment implements MemberGridView.OnGridItemClickListener, MediaUploader2.UploadListener{

    public String msgId;
    public String groupNumber;

    /**
     * Raw sport values from the launch extras; they are shown in the three text views below, and
     * only those views' displayed text is used at submit.
     */
    private String sportTime;
    private String sportCalorie;
    private String sportStep;

    private String groupName;
    private String groupId;
    private String groupType;

    private EditText contentEdit;

    /**
     * Created lazily by the first updateImages call, so code that reads it checks for null first.
     */
    private ImageGridAdapter imageAdapter;
    private MemberGridExtGridView imageGrid;
    /**
     * Rebuilt on every submit from the compressed photo files; it stays null when no photos are
     * attached.
     */
    private ArrayList<Media> mediaList;
    /**
     * Built by submitReply and replaced by the uploader's callbacks, so sendReply always sends the
     * latest version.
     */
    private Reply reply;
    /**
     * Passed to the uploader and updated only from its callbacks; it starts at 0.
     */
    private int position;

    private TextView sportTimeText;
    private TextView sportStepText;
    private TextView sportCalorieText;

    /**
     * Empty unless the arguments carry the messaeg_from_user_id key, in which case getReplyUserId
     * falls back to the current user.
     */
    private String fromUserId;

    /**
     * Opens the picker preloaded with the local paths of the photos already in the grid.
     */
    private void pickImages(){
        ArrayList<String> imageList = null;
        String[] paths = null;
        if(imageAdapter != null) {
            ArrayList<Image> image = imageAdapter.getImages();
            if (image != null && !image.isEmpty()) {
                imageList = new ArrayList<>();
                for (Image i : image) {
                    imageList.add(i.getLocalUri());
                }
            }
        }
        // With no current photos, paths stays null and the picker opens with nothing preselected.
        if(imageList != null && !imageList.isEmpty()){
            paths = imageList.toArray(new String[imageList.size()]);
        }
        Intent intent = cn.soldalix.groups.ui.SelectImages.createIntentWithPaths(getActivity(), paths);
        cn.soldalix.groups.ui.SelectImages.setCaptureEnabled(intent, true);
        cn.soldalix.groups.ui.SelectImages.setMaxCount(intent, 9);
        // Request code 1 is the only one onActivityResult handles.
        startActivityForResult(intent, 1);
    }

    public static Intent createIntent(Context context, String msgId, String groupNumber, String sportTime, String sportCalorie,
                                      String sportStep, String groupType, String groupId, String groupName) {
        // The keys written here are the ones onCreate reads back.
        Intent intent = TitleBarFragment.newNormalIntent(context, CommitReplyFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("sport_time", sportTime);
        intent.putExtra("sport_calorie", sportCalorie);
        intent.putExtra("sport_step", sportStep);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /**
     * Installs the list in the grid adapter and keeps the grid flags in step with it. The adapter
     * holds this list itself, so later edits to it appear after a refresh.
     */
    private synchronized void updateImages(ArrayList<Image> images) {
        if (imageGrid == null) {
            return;
        }
        if (imageAdapter == null) {
            imageAdapter = new ImageGridAdapter(getActivity());
            imageAdapter.setImages(images);
            imageGrid.setMembers(imageAdapter);
        } else {
            imageAdapter.setImages(images);
            imageGrid.refresh();
        }

        // 4: 删除状态, 2: 有图片
        int flags;
        flags = imageGrid.getFlags();
        // Example: flags 0 with three photos become 2; flags 6, delete mode with photos, given an
        // empty list become 0. Bit 2 is only added when neither bit is set, so a grid already in
        // delete mode keeps its flags.
        if (images != null && !images.isEmpty()) {
            if ((flags & 4) == 0
                    && (flags & 2) == 0) {
                flags |= 2;
                imageGrid.setFlags(flags);
            }
        } else {
            if ((flags & 4) != 0
                    || (flags & 2) != 0) {
                flags &= ~4;
                flags &= ~2;
                imageGrid.setFlags(flags);
            }
        }

        if (contentEdit != null) {
            // Focus returns to the text box 50 ms later through a posted task rather than at once.
            contentEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    contentEdit.requestFocus();
                }
            }, 50L);
        }

    }

    /**
     * Builds a Reply from the text box, the mentions, the sport values shown and the attached
     * photos, then uploads or sends it.
     */
    protected void submitReply() {
        Editable text = contentEdit.getText();
        String contString = text.toString().trim();
        // The local copy shadows the field for the rest of the method.
        String msgId = this.msgId;
        String replyUserId = getReplyUserId();

        reply = new Reply();

        ArrayList<String> notifies = new ArrayList<String>();

        // Mentions are collected into notifies only when there is text; plain text from the span
        // conversion replaces the trimmed raw text when it is not null.
        if (StringUtils.isNotEmpty(contString)) {
            String plainText = MentionUtils.spannableToPlainText(text, notifies);
            if(plainText!=null) {
                contString = plainText.trim();
            }

            reply.setContent(contString);
        }

        // 添加@人信息.
        if (!notifies.isEmpty()) {
            reply.setNotify(notifies);
        }

        // A msgId that is null or not a number throws NumberFormatException, and the submit ends
        // with no message to the user.
        try {
            reply.setParentId(Long.parseLong(msgId));
        } catch (NumberFormatException e) {
            return;
        }

        // The title uses the text views' formatted strings, not the raw extras.
        String title = getString(R.string.sport_reply_title_result_fmt,
                sportTimeText.getText().toString(),
                sportStepText.getText().toString(),
                sportCalorieText.getText().toString());

        reply.setTitle(title);

        reply.setGroupId(groupNumber);
        Utility.fillReplySender(reply);
        // The sender's name and avatar come from the latest local group member record when one is
        // found.
        ContentQueries.GroupMember member = ContentQueries.GroupMember.findLatestMember(getActivity(), groupNumber, replyUserId, replyUserId);
        if (member != null) {
            reply.setFromUserName(member.getName());
            reply.setFromUserAvatar(member.getAvatar());
        }
        ArrayList<Image> images = null;
        if (imageAdapter != null) {
            images = imageAdapter.getImages();
        }

        // Reset so that media from an earlier submit cannot carry over.
        mediaList = null;
        if(images != null && !images.isEmpty()){
            mediaList = new ArrayList<>(images.size());
            ArrayList<Image> temp = images;
            String imageUri;
            for(Image i:temp){
                imageUri = i.getLocalUri();
                // A photo whose compression yields an empty path, or whose file is missing, is
                // skipped. If every photo is skipped, the list is empty and the reply goes out as
                // text only.
                imageUri = ImageUtils.compressImageFile(getActivity(), imageUri);
                if(StringUtils.isEmpty(imageUri)){
                    continue;
                }
                File file = new File(imageUri);
                if(!file.exists()){
                    continue;
                }
                Media media = new Media();
                media.setType("photo");
                media.setFileId(file.getPath());
                media.setFileName(file.getName());
                media.setSize(String.valueOf(file.length()));
                media.setDuration("1");
                mediaList.add(media);
            }
        }
        reply.setMedias(mediaList);

        if(Utility.isNotEmpty(mediaList)){
            submitToServer();
        }else{
            sendReply();
        }
    }

    /**
     * No reference to the uploader is kept; the outcome arrives only through onAllUploaded or
     * onUploadFailed.
     */
    protected void submitToServer() {
        showLoadingWithId(R.string.submitting_data, true);
        new MediaUploader2(getActivity(), reply, position, this);
    }

    /**
     * Sends only when saving the local copy returns a result; otherwise nothing is sent and no
     * progress is shown.
     */
    public void sendReply() {
        String replyUserId = getReplyUserId();

        if (MessageManager.saveLocalReply(getActivity(), reply, replyUserId, null) != null) {
            showLoadingWithId(R.string.submitting_data, true);
            MessageManager.getInstance(getActivity()).replyMessage(reply, replyUserId, new WeakRefResponseListener(this));
        }

    }

    // 新建查看多张图片的Intent
    public Intent createViewImagesIntent(ArrayList<ViewImage> viewImages,int currentPosition) {
        return ViewImages.newIntentForImages(getActivity(), viewImages, currentPosition);
    }

    /**
     * An http-style uri is shown as a remote image and any other value as a local file.
     */
    protected void fillViewImage(ViewImage viewImage, Image i) {
        final String uri = i.getLocalUri();
        if (StringUtils.isUrl(uri)) {
            viewImage.setRemoteUri(i.getLocalUri());
        } else {
            viewImage.setLocalUri(i.getLocalUri());
        }
    }

    /**
     * Uses fromUserId when it is set and the current user otherwise.
     */
    public String getReplyUserId() {
        return StringUtils.isEmpty(fromUserId) ? getCurrentUserId() : fromUserId;
    }

    /**
     * 图片列表适配器
     */
    private class ImageGridAdapter extends MemberGridAdapter {

        private LayoutInflater inflater;

        /**
         * This is the caller's list, not a copy; handlePickResult and onGridItemClick change it
         * through getImages.
         */
        private ArrayList<Image> images;

        public ImageGridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(View convertView, LayoutInflater inflater, ViewGroup parent, int position) {
            View view;
            ViewHolder viewHolder;
            if (convertView == null) {
                view = this.inflater.inflate(R.layout.publish_message_images_grid_image_item,
                        parent, false);
                viewHolder = new ViewHolder();
                view.setTag(viewHolder);
                viewHolder.imageView = (ImageView) view.findViewById(R.id.image);
                viewHolder.deleteView = (ImageView) view.findViewById(R.id.del);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }
            Image image = (Image) getItem(position);
            ImageLoaderUtils.displayImageWithoutOptions(viewHolder.imageView, image.getLocalUri());

            // 删除状态下显示删除按钮
            if ((getFlags() & 4) != 0) {
                viewHolder.deleteView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.deleteView.setVisibility(View.GONE);
            }
            return view;
        }

        class ViewHolder {
            public ImageView imageView;

            public ImageView deleteView;

        }

        public void setImages(ArrayList<Image> images) {
            this.images = images;
        }

        public ArrayList<Image> getImages() {
            return images;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so getItem is never reached for it.
            return images == null ? 0 : images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

    }


    /**
     * 处理来自cn.soldalix.groups.ui.SelectImages的结果
     */
    protected void handlePickResult(Intent data) {
        // A captured photo is appended to the current list, while a picker selection replaces the
        // list's contents in place.
        if (data == null) {
            return;
        }

        ArrayList<Image> selectedList;
        if (data.hasExtra("capture_path")) {
            String path = data.getStringExtra("capture_path");
            // A missing or empty capture path shows a failure toast and leaves the grid unchanged.
            if (StringUtils.isEmpty(path) || !new File(path).exists()) {
                showShortToast(R.string.action_failed);
                return;
            }

            if (imageAdapter == null) {
                selectedList = null;
            } else {
                selectedList = imageAdapter.getImages();
            }

            if (selectedList == null) {
                selectedList = new ArrayList<>();
            }

            Image image = new Image();
            image.setLocalUri(path);
            selectedList.add(image);

        } else {
            String[] paths = data.getStringArrayExtra("selected_paths");
            if(imageAdapter == null){
                selectedList = null;
            }else {
                selectedList = imageAdapter.getImages();
            }
            // Clearing the adapter's own list keeps one list instance for both the adapter and
            // later edits.
            if (selectedList != null) {
                selectedList.clear();
            }

            if (paths != null && paths.length > 0) {
                for (String p : paths) {
                    if (!isValidImagePath(p)) {
                        continue;
                    }
                    Image image = new Image();
                    image.setLocalUri(p);

                    if (selectedList == null) {
                        selectedList = new ArrayList<Image>();
                    }
                    selectedList.add(image);
                }
            }

            // With no adapter yet and no valid paths, there is nothing to show, so the grid is
            // left untouched.
            if (imageAdapter == null && (selectedList == null || selectedList.isEmpty())) {
                return;
            }
            
        }

        // 更新
        updateImages(selectedList);
    }

    /**
     * 检查路径是否有效
     */
    protected boolean isValidImagePath(String path) {
        // A path is accepted when the file exists.
        File file = new File(path);
        return file.exists() || file.isFile();
    }

    @Override
    protected int popFragment() {
        // Returns the layout resource for this screen.
        return R.layout.commit_reply_fragment;
    }

    /**
     * Sets up the image grid empty, so it shows only the add item.
     */
    private void loadData() {
        updateImages(new ArrayList<Image>());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadData();
        showShortToast2(R.string.sport_result);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not OK go to the superclass; OK results with any code other than 1 are
        // ignored.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 1:// 选择图片
                handlePickResult(data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pick_image:
                pickImages();
                break;
            case R.id.check_summary:
                // 运动总结
                String start = TimeFormatUtil.formatCompactDayString(getActivity(), new Date());
                // Start and end are both today, so the report covers a single day.
                TableResp.TableData.TableItem.TableItemParams params =
                        new TableResp.TableData.TableItem.TableItemParams();
                params.setStartDate(start);
                params.setEndDate(start);
                params.timeType = "1";

                String title = TimeFormatUtil.formatChineseDate(new Date());
                // A fixed report message type passed along with the group details, the day's
                // parameters as JSON and a date title.
                String msgType = "1244";
                startActivity(CommonReportsContainerFragment.newIntent(getActivity(),
                        msgType,
                        groupNumber,
                        GsonUtil.getGson().toJson(params),
                        getString(R.string.everyday_sport),
                        groupType,
                        groupName,
                        groupId,
                        title));

                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Every key matches createIntent except messaeg_from_user_id, which createIntent never
        // writes.
        msgId = args.getString("msg_id");
        groupNumber = args.getString("group_number");
        sportTime = args.getString("sport_time");
        sportCalorie = args.getString("sport_calorie");
        sportStep = args.getString("sport_step");
        groupName = args.getString("group_name");
        groupId = args.getString("group_id");
        groupType = args.getString("group_type");
        fromUserId = args.getString("messaeg_from_user_id");
    }

    @Override
    public void onViewCreated(View v,@Nullable Bundle savedInstanceState) {
        super.onViewCreated(v,savedInstanceState);
        // The OK button leads to onRightImageClicked and so to submitReply.
        UIAction.setRightImageButton(v,R.drawable.ic_ok,this);

        contentEdit = (EditText) findViewInRoot(R.id.content);

        imageGrid = (MemberGridExtGridView) findViewInRoot(R.id.image_grid);
        // Extra grid item types: 1 shows the delete icon and 0 the add icon. onGridItemClick maps
        // them to delete mode and picking.
        imageGrid.setOtherItemViewFactory(new MemberGridItemViewFactory() {
            @Override
            protected int getIconRes(int type) {
                if (type == 1) {
                    return R.drawable.ic_images_edit_grid_delete;
                } else if (type == 0) {
                    return R.drawable.ic_images_edit_grid_add;
                }
                // Any other type gets 0, meaning no icon resource.
                return 0;
            }

            @Override
            protected ImageView getImageView(View convertView) {
                return (ImageView) convertView.findViewById(R.id.image);
            }

            @Override
            protected int getLayoutRes(int type) {
                return R.layout.publish_message_images_grid_image_item;
            }
        });
        imageGrid.setOnGridItemClickListener(this);
        imageGrid.setInScrollContainer(true);
        imageGrid.setClickable(true);

        View pickView = findViewInRoot(R.id.pick_image);
        pickView.setOnClickListener(this);

        sportTimeText = (TextView)findViewInRoot(R.id.sport_time_value);
        // These texts are read back by submitReply to build the reply title.
        sportTimeText.setText(sportTime);

        sportStepText = (TextView)findViewInRoot(R.id.sport_step_value);
        sportStepText.setText(getString(R.string.step_count_fmd,sportStep));

        sportCalorieText = (TextView)findViewInRoot(R.id.sport_calorie_value);
        sportCalorieText.setText(getString(R.string.calorie_count_fmd,sportCalorie));

        View checkView = findViewInRoot(R.id.check_summary);
        checkView.setOnClickListener(this);

    }

    @Override
    public boolean onGridItemClick(MemberGridView gridView, int position, int type, View convertView, Object item) {
        // Type 1 turns on delete mode, type 0 opens the picker and type 2 is a photo; any other
        // type is ignored.
        if (type == 1) {
            // 让grid进入可删除状态
            int flags = gridView.getFlags();
            flags = flags | 4;
            gridView.setFlags(flags);
            return false;
        }

        if (type == 0) {
            // 选择图片
            pickImages();
            return false;
        }
        // 点击图片
        if(type != 2){
            return false;
        }

        int flags = gridView.getFlags();
        // Outside delete mode a tap opens the viewer at the tapped position; in delete mode it
        // removes the photo.
        if ((flags & 4) == 0) {
            // 查看图片
            ArrayList<Image> image = null;
            if (imageAdapter != null) {
                image = imageAdapter.getImages();
            }
            if (image == null || image.isEmpty()) {
                return false;
            }
            ArrayList<ViewImage> list = new ArrayList<ViewImage>();
            for (Image i : image) {
                ViewImage viewImage = new ViewImage();
                fillViewImage(viewImage, i);
                list.add(viewImage);
            }

            Intent intent = createViewImagesIntent(list, position);
            startActivity(intent);
            return true;
        }

        if (imageAdapter == null) {
            return false;
        }
        ArrayList<Image> image = imageAdapter.getImages();
        if (image == null) {
            return false;
        }
        // The photo is removed from the adapter's own list, so only a refresh is needed while
        // photos remain.
        image.remove(item);
        if (image.size() >= 1) {
            gridView.refresh();
            return false;
        }

        // After the last photo is removed both bits are cleared; for example, flags 6 become 0,
        // leaving the grid with no photos and out of delete mode.
        flags = flags & ~2;

        flags = flags & ~4;

        gridView.setFlags(flags);
        return false;
    }

    @Override
    public void onAllUploaded(Reply reply, int position) {
        // Keeps the reply and position the uploader returns, so sendReply sends the uploaded
        // version.
        this.reply = reply;
        this.position = position;
        sendReply();
    }

    @Override
    public void onUploadFailed(Reply reply, int position) {
        // The failed reply is stored, the user sees a failure toast and the progress dialog
        // closes.
        this.reply = reply;
        this.position = position;
        showShortToast(R.string.action_failed);
        dismissProgress();
    }

    @Override
    protected void handleResponse(Response response) {
        // Responses can arrive after the fragment is detached; they are dropped then, since the
        // activity may be gone.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId == 1029) {
            dismissProgress();
            ReplyListResp replyResp = (ReplyListResp) response.getData();
            // Code 1 with an empty reply list only closes the progress and leaves the screen open;
            // any other code shows the response message.
            if (replyResp != null && replyResp.getCode() == 1) {
                List<Reply> replyList = replyResp.getReplys();
                if(replyList != null && !replyList.isEmpty()){
                    // The first returned reply goes back to the caller as JSON under "json" before
                    // the screen finishes.
                    Reply mReply = replyList.get(0);
                    String jsonStr = mReply.toJson();
                    Intent result = new Intent();
                    result.putExtra("json", jsonStr);
                    setResultAndFinish(result);
                }
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        }
    }

    @Override
    protected void onRightImageClicked(View view, int button) {
        submitReply();
    }

}
