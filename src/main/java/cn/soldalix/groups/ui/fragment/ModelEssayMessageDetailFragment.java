/*
 * Shows one model essay with a header, the replies to it, and, for users allowed to answer, an
 * input header where they write a reply and attach images. onViewCreated finds the current user's
 * role in the group to decide whether that input header and the right submit button are added,
 * while initHeaderView and onActivityCreated build and bind the essay header and request a count
 * for its section text. Submitting builds a Message and either saves it at once or first uploads
 * its images through MediaUploader, saving it in onUploadComplete. A successful save finishes this
 * screen and opens a fresh detail screen for the same record, and onLoadFinished keeps only
 * replies to this essay with recommended ones first.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.MessageQueries;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.MessageListLoader2;
import cn.soldalix.groups.logic.model.Image;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.SearchResultResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SelectImages;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.ModelEssayMessageHeaderView;
import cn.soldalix.groups.ui.view.membergrid.ImageGridAdapter;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageUtils;
import cn.soldalix.groups.utils.MediaUploader;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.io.File;
import java.util.ArrayList;

@FragmentName("ModelEssayMessageDetialFragment")
public class ModelEssayMessageDetailFragment extends SearchMessageFragment implements MediaUploader.UploadCallback {
    /**
     * Created only in initHeaderView when options and groupNumber are set, so it stays null
     * otherwise; getFromUserId and onDestroyView check for that.
     */
    private ModelEssayMessageHeaderView headerView;
    /**
     * Id of the essay, taken from options; it becomes the parent id of a submitted reply and is
     * the filter for loaded replies.
     */
    private String recordId;
    private EditText answerEdit;
    /**
     * Cancel-edit confirmation shown on back when input is unsaved; dismissed and cleared in
     * onDestroyView.
     */
    private MessageDialog actionDialog;

    /**
     * Created on the first updateImages call; its images' local paths drive duplicate checks, the
     * picker's preselection, deletion and the media of a submitted reply.
     */
    private ImageGridAdapter imageGridAdapter;

    private MemberGridExtGridView imageGrid;

    /**
     * Copied from options in initHeaderView; passed to the header and, when non-empty, changes the
     * submitted message type and is forwarded to the next screen.
     */
    private String messageType;

    /**
     * Role of the current user taken from the first matching member record; stays null when none
     * matches.
     */
    private String roleType;

    /**
     * Keeps getMessageLogic from adding the empty header more than once, since it can run after
     * every load.
     */
    private boolean emptyViewShown;

    /**
     * Uploader for the current submission; the old one is released before a new one is made, and
     * it is released in onDestroyView.
     */
    private MediaUploader messageSender;

    /**
     * Message being submitted; replaced by the uploader's result on completion or failure, so the
     * save sends the uploaded version.
     */
    private Message sendMessage;

    /**
     * Value handed back by the uploader callbacks and passed to the next MediaUploader.
     */
    private int index;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument key is spelled as in the code and must match the extra put in
        // handleResponse; the value is compared with the user id to hide the answer input.
        vcGroupId = getArguments().getString("messaeg_from_user_id");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final SearchMessageFragment.SearchOptions o = options;
        // Returning here also skips the input header, so without options or a group number no
        // answer can be written.
        if (o == null || StringUtils.isEmpty(groupNumber)) {
            return;
        }

        final ArrayList<ContentQueries.GroupMember> list = ContentQueries.GroupMember.listByGroupUser(getActivity(), groupNumber, getUserId());
        if (list == null || list.isEmpty()) {
            return;
        }
        // Only the first member record whose user id equals the current user is used.
        for (ContentQueries.GroupMember member : list) {
            if (member != null && StringUtils.equals(getUserId(), member.getUserId())) {
                roleType = member.getRoleType();
                break;
            }
        }

        // When roleType is "2" or the current user id equals vcGroupId, the input header and
        // the right title button are never added. answerEdit and imageGrid then stay null, and
        // registerReceivers2 can only be reached through that button. getMessageLogic repeats this
        // same test to decide whether to show the empty view.
        if ("2".equals(roleType) || StringUtils.equals(vcGroupId, getUserId())) {
            return;
        }

        // The right title button is the submit button; onClick routes it to registerReceivers2.
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        // Inflated with the list view for layout parameters but not attached, then added as a
        // non-selectable header below.
        View child = LayoutInflater.from(getActivity()).inflate(R.layout.model_essay_readed_input_view, getListView(), false);
        answerEdit = (EditText) child.findViewById(R.id.answer_text);
        answerEdit.setHint(R.string.write_after_read_model_essay_limit);
        imageGrid = (MemberGridExtGridView) child.findViewById(R.id.image_grid);
        imageGrid.setInScrollContainer(true);
        // The shared input layout is stripped down to just the text field and image picking.
        child.findViewById(R.id.face).setVisibility(View.GONE);
        child.findViewById(R.id.at).setVisibility(View.GONE);
        child.findViewById(R.id.tag).setVisibility(View.GONE);
        child.findViewById(R.id.apps).setVisibility(View.GONE);
        child.findViewById(R.id.visual_range).setVisibility(View.GONE);
        child.findViewById(R.id.visual_rang_ico).setVisibility(View.GONE);
        child.findViewById(R.id.file).setVisibility(View.GONE);
        child.findViewById(R.id.record).setVisibility(View.GONE);
        // Handled in onClick, which opens the multi-image picker with request code 1.
        child.findViewById(R.id.pick_image).setOnClickListener(this);
        getListView().addHeaderView(child, getListView(), false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (options == null || StringUtils.isEmpty(groupNumber)) {
            return;
        }

        recordId = options.getRecordId();
        // headerView and messageType are assigned only in assemblyData, under the same
        // options/groupNumber condition as the guard above.
        headerView.setMessageType(messageType);
        headerView.setShowSection(true);
        headerView.bind(this, getUserId(), recordId, groupId, groupNumber, groupName, groupType);
        ensureHandler();
        // ensureHandler comes before the request; the answer arrives in handleResponse with
        // request id 1069.
        MessageManager.getInstance(getActivity().getApplicationContext()).getModelEssayReadedCounts2( getUserId(), groupNumber, recordId, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are left to the superclass unchanged.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            // Request code 1 is the image picker started from the pick_image click.
            case 1: {
                handleImageResult(data);
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Merges picker paths into the current image list, skipping paths already in it and files that
     * no longer exist. Example: grid holds a.jpg, the picker returns a.jpg and b.jpg with b.jpg on
     * disk, so a.jpg is skipped and the list becomes a.jpg, b.jpg.
     */
    protected void handleImageResult(Intent data) {
        if (data == null) {
            return;
        }


        String[] array = data.getStringArrayExtra("selected_paths");
        ArrayList<Image> images = null;

        if (imageGridAdapter != null) {
            images = imageGridAdapter.getImages();
        }

        if (array != null && array.length > 0) {
            boolean exist = images != null && !images.isEmpty();
            for (String path : array) {
                if (exist) {
                    boolean pathExist = false;
                    for (Image image : images) {
                        if (image.getLocalUri().equals(path)) {
                            pathExist = true;
                            break;
                        }
                    }
                    if (pathExist) {
                        continue;
                    }
                }

                File f = new File(path);
                if (!f.exists()) {
                    continue;
                }
                Image image = new Image();
                image.setLocalUri(path);
                if (images == null) {
                    images = new ArrayList<>();
                }
                images.add(image);
            }
        }
        // The adapter is created only on the first selection that yields at least one image; once
        // it exists, updateImages always runs.
        if (imageGridAdapter == null && (images == null || images.isEmpty())) {
            return;
        }
        updateImages(images);

    }

    @Override
    public void onClick(final View v) {
        int id = v.getId();
        // Going back asks for confirmation only when unregisterReceivers reports unsaved text or
        // images.
        if (id == R.id.title_left_img_btn) {//标题栏左边的返回按钮
            if (unregisterReceivers()) {
                actionDialog = UIAction.createCancelEditDialogFor((Context) getActivity(), (BaseFragment) this);
                actionDialog.show();
            } else {
                getActivity().onBackPressed();
            }
        } else if (id == R.id.title_right_img_btn) {//标题栏右边的发布按钮
            registerReceivers2();
        } else if (id == R.id.pick_image) {
            // Current image paths are passed as the picker's preselection, or null when there are
            // none.
            String[] selected = null;
            if (imageGridAdapter != null) {
                ArrayList<Image> images = imageGridAdapter.getImages();
                if (images != null && !images.isEmpty()) {
                    ArrayList<String> list = new ArrayList<>();
                    for (Image image : images) {
                        list.add(image.getLocalUri());
                    }
                    selected = list.isEmpty() ? null : list.toArray(new String[list.size()]);

                }
            }
            Intent intent = SelectImages.createIntentWithPaths(getActivity(), selected);
            SelectImages.setMultiSelect(intent, true);
            SelectImages.setMaxCount(intent, 9);
            startActivityForResult(intent, 1);
        } else if (id == R.id.del) { //删除图片
            // The delete button carries the image's local path as its tag; the first image with an
            // equal path is removed and the grid is refreshed.
            String tag = (String) v.getTag();
            ArrayList<Image> pathList = imageGridAdapter.getImages();
            for (Image image : pathList) {
                if (StringUtils.areEqual(image.getLocalUri(), tag)) {
                    pathList.remove(image);
                    break;
                }
            }
            updateImages(pathList);
        } else {
            // Any other click goes to the superclass.
            super.onClick(v);
        }
    }

    @Override
    protected void initHeaderView() {
        // Same condition as the guard in onActivityCreated, so headerView and messageType are set
        // exactly when that method binds the header.
        if (options != null && !StringUtils.isEmpty(groupNumber)) {
            messageType = options.getMessageType();
            View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.model_essay_detial_message_header_view, getListView(), false);
            headerView = (ModelEssayMessageHeaderView) convertView.findViewById(R.id.model_essay_message_header_view);
            getListView().addHeaderView(convertView, getListView(), false);
        }
    }

    /**
     * Left empty, so this screen does nothing at this step.
     */
    @Override
    protected void getCourseInfoStore() {

    }

    @Override
    protected String getFromUserId() {
        // Null until the header exists.
        return headerView != null ? headerView.getFromUserId() : null;
    }

    /**
     * Releases the header, dismisses an open dialog so it does not outlive the view, and releases
     * any uploader.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (headerView != null) {
            headerView.release();
        }

        if (actionDialog != null) {
            if (actionDialog.isShowing()) {
                actionDialog.dismiss();
            }
            actionDialog = null;
        }

        if (messageSender != null) {
            messageSender.release();
        }
    }

    @Override
    public boolean onBackPressed() {
        if (unregisterReceivers()) {
            actionDialog = UIAction.createCancelEditDialogFor((Context) getActivity(), (BaseFragment) this);
            actionDialog.show();
            return true;
        }
        return false;
    }

    /**
     * No further call is made on the uploader here; it reports through this fragment's onProgress,
     * onUploadComplete and onUploadFailed.
     */
    private void mapSearchType() {
        if (messageSender != null) {
            messageSender.release();
        }
        messageSender = new MediaUploader(getActivity(), sendMessage, index, this);
    }

    /**
     * 是否有未提交的文字或图片
     */
    protected boolean unregisterReceivers() {

        // Any character counts, even whitespace that registerReceivers2 would trim away.
        if (answerEdit != null && answerEdit.length() > 0) {
            return true;
        }

        if (imageGridAdapter != null) {
            ArrayList<Image> images = imageGridAdapter.getImages();
            if (images != null && !images.isEmpty()) {
                return true;
            }
        }

        return false;
    }

    private void registerReceivers2() {
        // The trimmed text must be at least ten characters; "  hello  " trims to five, so only the
        // toast is shown and nothing is sent. Images alone cannot make a reply.
        String content = answerEdit.getText().toString().trim();

        if (StringUtils.isEmpty(content) || content.length() < 10) {
            showShortToast(R.string.write_after_read_model_essay_limit_toast);
            return;
        }

        ArrayList<Image> images = null;
        if (imageGridAdapter != null) {
            images = imageGridAdapter.getImages();
        }

        if (!StringUtils.isEmpty(content) || (images != null && !images.isEmpty())) {

            Message msg = new Message();

            if (!StringUtils.isEmpty(content)) {
                msg.setContent(content);
            }

            // Each image is compressed first; entries whose compressed path is empty or missing
            // are skipped, and if none remain the message carries no media and is saved directly.
            if(images != null && !images.isEmpty()){
                ArrayList<Media> imgs = new ArrayList<Media>();
                for (Image image : images) {
                    String imgPath = image.getLocalUri();
                    String path = ImageUtils.compressImage(getActivity(), imgPath);
                    if (StringUtils.isEmpty(path)) {
                        continue;
                    }
                    File f = new File(path);
                    if (!f.exists()) {
                        continue;
                    }

                    Media media = new Media();
                    media.setType("photo");
                    media.setLocalPath(f.getPath());
                    // Before upload the file id is the local path.
                    media.setFileId(f.getPath());
                    media.setFileName(f.getName());
                    // Size is the file length in bytes as a decimal string.
                    media.setSize(String.valueOf(f.length()));
                    imgs.add(media);
                }

                if (!imgs.isEmpty()) {
                    msg.setMedias(imgs);
                }
            }

            if (!StringUtils.isEmpty(messageType)) {
                // The type is set to "1182" only when messageType is non-empty; otherwise the
                // message keeps its default type.
                msg.setType("1182");
            }
            // recordId must be a decimal number; Long.parseLong throws NumberFormatException
            // otherwise.
            msg.setParentId(Long.parseLong(recordId));
            msg.setLocalId(MessageManager.randomId());
            Utility.fillSenderInfo(msg);
            msg.setGroupNumber(groupNumber);
            Utility.fillSenderInfo(msg);
            Utility.fillUserInfo(getActivity(), msg, groupNumber, getUserId());
            sendMessage = msg;
            // The non-cancellable dialog is hidden in handleResponse on the save result or in
            // onUploadFailed.
            showProgressDialog(R.string.submitting_data, false);

            // 有图片时先上传，完成后再保存
            if(msg.getMedias() != null && !msg.getMedias().isEmpty()){
                mapSearchType();
            }else{
                ensureHandler();
                MessageManager.getInstance(getActivity().getApplicationContext())
                        .saveMessage(sendMessage, getUserId(), new WeakRefResponseListener(this));
            }

        } else {
            showShortToast(R.string.img_text_homework_empty_toast);
        }
    }

    @Override
    protected void handleResponse(Response response) {
        // Responses arriving after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // Only ids 1026 and 1069 are handled here; the save result comes back as 1026.
        if (requestId != 1026 && requestId != 1069) {
            super.handleResponse(response);
            return;
        }

        if (requestId == 1069) {
            SearchResultResp result = (SearchResultResp) response.getData();
            if (result != null) {
                if (result.getCode() == 1) {
                    if (headerView != null && headerView.getSectionText() != null) {
                        // A count of "0" leaves the section text as it was; any other count is
                        // formatted into it.
                        if (!StringUtils.isEqual(result.getCount(), "0")) {
                            String num = getString(R.string.read_model_essay_count, result.getCount());
                            headerView.getSectionText().setText(num);
                        }
                    }

                }
            }
        } else {
            // The dialog is hidden whatever the outcome; only code 1 proceeds.
            hideProgressDialog();
            BaseResp result = (MessageResp) response.getData();
            if (result != null && result.getCode() == 1) {
                Intent reIntent = new Intent();
                // The current screen is finished with a result, then a new detail screen of type 7
                // opens for the same record, message type and user-id argument, so it applies the
                // same input rules.
                setResultAndFinish(reIntent);
                SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
                options.setType(7);
                options.setRecordId(recordId);
                if (!StringUtils.isEmpty(messageType)) {
                    options.setMessageType(messageType);
                }
                options.setTitle(getString(R.string.default_model_essay_detial_tittle));
                Intent intent1 = NormalActivity.createIntent(getActivity(), options);
                intent1.putExtra("messaeg_from_user_id", vcGroupId);
                startActivity(intent1);
            }
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Loads replies for this group; loading everything follows canLoadLocal unless the options
        // type is 17, or type 2 with message type "1057".
        final MessageListLoader2.ReplyMessageListLoader loader = new MessageListLoader2.ReplyMessageListLoader(getActivity(), groupId, groupNumber, getUserId(),
                false, true, false, false, getContentUri());
        loader.setLoadAll(canLoadLocal());
        loader.setResultCallback(this);
        loader.setProgressCallback(this);
        loader.setErrorCallback(this);
        loader.setTypes(getFilterTypes());
        loader.setExcludedTypes(getExcludedTypes());
        loader.setGroupMode(groupMode);
        final SearchMessageFragment.SearchOptions options = this.options;
        if (options != null) {
            final int type = options.getType();
            if (type == 2) {
                if ("1057".equals(options.getMessageType())) {
                    loader.setLoadAll(true);
                }
            } else if (type == 17) {
                loader.setLoadAll(true);
            }
        }
        return loader;
    }

    @Override
    public void onLoadFinished(final Loader loader, Object data) {

        // Only loader id 1 is filtered; other loaders' data pass through unchanged.
        if (loader.getId() == 1) {
            ArrayList<MessageDetail> dataList = (ArrayList<MessageDetail>) data;

            if (dataList == null || dataList.isEmpty()) {
                // No data at all: getMessageLogic shows the empty header only for role "2" or the
                // user matching vcGroupId.
                getMessageLogic();

            } else {
                // data is replaced so the superclass receives the rebuilt list. Example: A (this
                // record, recommended), B (this record), C (other record) become section title, A,
                // B.
                ArrayList<MessageDetail> newData = new ArrayList<MessageDetail>();
                data = newData;
                ArrayList<MessageDetail> excellentList = new ArrayList<MessageDetail>();
                ArrayList<MessageDetail> normalList = new ArrayList<MessageDetail>();
                String enabled = String.valueOf(Constants.ToggleFlag.ENABLED);
                // 只保留本范文的回复，推荐的排在前面
                for (MessageDetail messageDetail : dataList) {
                    if (StringUtils.isEqual(recordId, messageDetail.getParentId())) {
                        if (enabled.equals(messageDetail.getRecommendFlag())) {
                            excellentList.add(messageDetail);
                        } else {
                            normalList.add(messageDetail);
                        }
                    }
                }

                if (!excellentList.isEmpty()) {
                    // The section entry is a MessageDetail with only its section title set.
                    MessageDetail excellentHead = new MessageDetail();
                    excellentHead.setSectionTitle(getString(R.string.home_work_recommend));
                    newData.add(excellentHead);
                    newData.addAll(excellentList);
                }
                if (!normalList.isEmpty()) {
                    newData.addAll(normalList);
                }
                // Reached when every loaded reply belonged to another record.
                if (newData != null && newData.isEmpty()) {
                    getMessageLogic();
                }
            }
        }

        super.onLoadFinished(loader, data);
    }

    @Override
    protected boolean isRefreshable() {
        return false;
    }

    /**
     * Uses the same role test as onViewCreated, so the empty header appears only for users without
     * the input header.
     */
    private void getMessageLogic() {
        if (("2".equals(roleType) || StringUtils.equals(vcGroupId, getUserId())) && !emptyViewShown) {
            View emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.list_empty_view, getListView(), false);
            ImageView emptyIcon = (ImageView) emptyView.findViewById(R.id.empty_icon);
            TextView emptyText = (TextView) emptyView.findViewById(R.id.empty_text);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // The icon is pushed 100 pixels down, since LayoutParams margins are in pixels.
            params.setMargins(0, 100, 0, 0);
            emptyIcon.setLayoutParams(params);
            emptyText.setText(R.string.empty_list);
            emptyView.setBackgroundColor(getResources().getColor(R.color.bg_item_normal));
            emptyView.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            getListView().addHeaderView(emptyView, getListView(), false);
            // Load-more is turned off once the list is known to be empty.
            refreshListView.setCanLoadMore(false);
            emptyViewShown = true;// 只显示一次
        }
    }

    @Override
    protected void updateEmptyView(ArrayList<MessageDetail> data, View emptyView) {
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }
 
    @Override
    public void onProgress(int progress) {
        // The uploader's progress value is formatted into the submitting text.
        showProgress(getString(R.string.submitting_data_fmt,progress), false);
    }

    @Override
    public void onUploadComplete(Message result,int index) {
        this.sendMessage = result;
        this.index = index;
        ensureHandler();
        MessageManager.getInstance(getActivity().getApplicationContext())
                .saveMessage(sendMessage, getUserId(), new WeakRefResponseListener(this));
    }

    @Override
    public void onUploadFailed(Message result,int index) {
        this.index = index;
        this.sendMessage = result;
        showShortToast(R.string.action_failed);
        hideProgressDialog();
    }

    /**
     * The first call creates the adapter and attaches it to the grid, later calls swap the list
     * and refresh. imageGrid exists only when the input header was added in onViewCreated.
     */
    public synchronized void updateImages(ArrayList<Image> paths) {
        if (imageGridAdapter == null) {
            imageGridAdapter = new ImageGridAdapter(getActivity(), this);
            imageGridAdapter.setImages(paths);
            imageGrid.setMembers(imageGridAdapter);
        } else {
            imageGridAdapter.setImages(paths);
            imageGrid.refresh();
        }
    }
}
