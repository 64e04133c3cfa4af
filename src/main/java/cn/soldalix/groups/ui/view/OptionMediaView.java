/*
 * Edits one answer option of a question: text of at most 50 characters plus attached photos and
 * files. bindOption fills the text, selectedPaths and fileItems from an existing option. The
 * take-image and file buttons launch picker activities through the fragment, and onActivityResult
 * replaces the selection with what the intent returns. refreshImageGrid rebuilds the grid's Image
 * list from selectedPaths, and getOption turns the current state back into a QuestionOption with
 * Media entries. The fragment must be set through bindOption or setFragment before clicks, results
 * or getOption, and onFinishInflate must already have looked up the child views.
 */
package cn.soldalix.groups.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.loader.FileData;
import cn.soldalix.groups.logic.model.Image;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.ui.FileChooseMainTab;
import cn.soldalix.groups.ui.SelectImages;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.membergrid.MemberGridAdapter;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridView;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OptionMediaView extends RelativeLayout implements View.OnClickListener, MemberGridView.OnGridItemClickListener {


    /**
     * Returns a new array one longer than filters, with the old filters first and filter last. For
     * example, two XML filters give three; null input gives a one-element array.
     */
    private static InputFilter[] appendFilter(InputFilter[] filters, InputFilter filter) {
        InputFilter[] outFilters = new InputFilter[filters != null ? filters.length + 1 : 1];
        if (filters != null && filters.length > 0) {
            System.arraycopy(filters, 0, outFilters, 0, filters.length);
        }
        outFilters[outFilters.length - 1] = filter;
        return outFilters;
    }

    private EditText answerText;
    private MessageDialog imageTipDialog;
    private MessageDialog mediaTipDialog;

    /**
     * 选择图片
     */
    private void openImageChooser() {
        // Stays null when nothing is selected, so the picker opens without a preselection;
        // otherwise the current paths are passed in.
        String[] selectedPathsArray = null;
        if (selectedPaths != null && !selectedPaths.isEmpty()) {
            selectedPathsArray = new String[selectedPaths.size()];
            selectedPaths.toArray(selectedPathsArray);
        }

        Intent intent = SelectImages.createIntentWithPaths(getContext(), selectedPathsArray);
        SelectImages.setCaptureEnabled(intent, true);
        // 消息类型 1007 可多选图片
        SelectImages.setMaxCount(intent, "1007".equals(messageType) ? 9 : 1);
        // The request code depends only on whether messageType is empty (257 if empty, 262
        // otherwise); onActivityResult handles both codes in the same branch.
        fragment.startActivityForResult(intent, (StringUtils.isEmpty(messageType) ? 257 : 262));
    }

    /**
     * 选择本地文件
     */
    private void openFileChooser() {
        // The current files are serialized to JSON as the picker's preselection; this stays null
        // when there are none.
        String selectedMediaJson = null;
        if (fileItems != null && !fileItems.isEmpty()) {
            FileData.FileItemList fileItemList = new FileData.FileItemList();
            fileItemList.setItems(fileItems);
            selectedMediaJson = fileItemList.toJson();
        }
        Intent intent = FileChooseMainTab.newIntent(getContext(), getContext().getString(R.string.select_file_title), selectedMediaJson);
        FileChooseMainTab.putSingle(intent, true);
        // 258 when messageType is empty, 261 otherwise; both codes reach the file branch of
        // onActivityResult.
        fragment.startActivityForResult(intent, (StringUtils.isEmpty(messageType) ? 258 : 261));
    }

    /**
     * Built once and cached until dismissDialogs; OK opens the file chooser and Cancel only
     * closes. It is shown when files are already chosen, because a new pick replaces them.
     */
    private void showMediaFileTip() {
        if (mediaTipDialog == null) {
            mediaTipDialog = UIAction.createCommonDialog(getContext());
            mediaTipDialog.setMaxProgress(R.string.question_media_file_tip);
            mediaTipDialog.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openFileChooser();
                }
            });
            mediaTipDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.cancel), null);
        }
        mediaTipDialog.show();
    }

    /**
     * Same pattern as the media tip: OK opens the image chooser, whose result replaces the current
     * images.
     */
    private void showImageFileTip() {
        if (imageTipDialog == null) {
            imageTipDialog = UIAction.createCommonDialog(getContext());
            imageTipDialog.setMaxProgress(R.string.question_image_file_tip);
            imageTipDialog.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openImageChooser();
                }
            });
            imageTipDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.cancel), null);
        }
        imageTipDialog.show();
    }

    /**
     * Clears both fields after dismissing, so the next tip builds a new dialog from the current
     * context.
     */
    public void dismissDialogs() {
        if (imageTipDialog != null) {
            if (imageTipDialog.isShowing()) {
                imageTipDialog.dismiss();
            }
            imageTipDialog = null;
        }

        if (mediaTipDialog != null) {
            if (mediaTipDialog.isShowing()) {
                mediaTipDialog.dismiss();
            }
            mediaTipDialog = null;
        }
    }

    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // Any result but RESULT_OK is ignored, so cancelling a picker leaves the selection
        // unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // 图片的回调
            case 257:
            case 262:
                if (data == null) {
                    return;
                }

                if (selectedPaths == null) {
                    selectedPaths = new ArrayList<String>();
                }

                // The list is cleared before the checks below, so a failed capture or an empty
                // selected_paths array returns with selectedPaths empty and without refreshing the
                // grid.
                selectedPaths.clear();
                // A captured photo takes precedence over selected_paths and becomes the only
                // image.
                if (data.hasExtra("capture_path")) {
                    String capturePath = data.getStringExtra("capture_path");
                    if (StringUtils.isEmpty(capturePath) || !new File(capturePath).exists()) {
                        fragment.showShortToast(R.string.action_failed);
                        return;
                    }
                    selectedPaths.add(capturePath);
                } else {
                    String[] selectedPathsArray = data.getStringArrayExtra("selected_paths");
                    if (null == selectedPathsArray || selectedPathsArray.length <= 0) {
                        return;
                    }
                    // Missing files are dropped and duplicates are skipped; for example, [a, a,
                    // gone] leaves [a].
                    for (String path : selectedPathsArray) {
                        if (!new File(path).exists()) {
                            continue;
                        }
                        if (!selectedPaths.contains(path)) {
                            selectedPaths.add(path);
                        }
                    }
                }
                refreshImageGrid();
                break;

            // 文件的回调
            case 258:
            case 261:
                if (data == null) {
                    return;
                }
                // The file picker returns its selection as JSON under "text"; an empty value keeps
                // the current files.
                String selected = data.getStringExtra("text");
                if (StringUtils.isEmpty(selected)) {
                    return;
                }

                FileData.FileItemList fileItemList = FileData.FileItemList.fromJson(selected);
                // JSON that does not parse gives null fileItems, which hides the file list below.
                fileItems = fileItemList == null ? null : fileItemList.getItems();
                if (fileList != null) {
                    if (fileItems == null || fileItems.isEmpty()) {
                        fileList.setVisibility(GONE);
                    } else {
                        fileList.setVisibility(VISIBLE);
                        fileList.setDataList(fileItems);
                    }
                }
                break;
            default:
        }
    }

    /**
     * The fragment is stored even when option is null. When the option has no media, the method
     * returns before clearing, so selectedPaths, fileItems and the grid keep whatever earlier
     * binds or picks left in them.
     */
    public void bindOption(BaseFragment fragment,QuestionInfo.QuestionOption option) {
        this.fragment = fragment;
        if (option == null) {
            return;
        }

        answerText.setText(StringUtils.nullToEmpty(option.getContent()));

        List<Media> mediaList = option.getMedias();
        if (mediaList == null || mediaList.isEmpty()) {
            return;
        }

        if (selectedPaths == null) {
            selectedPaths = new ArrayList<String>();
        }
        selectedPaths.clear();

        if (fileItems == null) {
            fileItems = new ArrayList<FileData.FileItem>();
        }
        fileItems.clear();

        for (Media media : mediaList) {
            String type = media.getType();
            if ("photo".equals(type)) {
                selectedPaths.add(media.getUri());
            } else if ("video".equals(type) || "file".equals(type)) {
                FileData.FileItem fileItem = new FileData.FileItem();
                fileItem.setPath(media.getUri());
                fileItem.setUrl(media.getUri());
                // 1 marks a video, 0 a file that Utility.isAudioFile accepts by name, and 2 any
                // other file; getOption maps only 1 back to "video".
                fileItem.setType("video".equals(type) ? 1 : (Utility.isAudioFile(media.getFileName()) ? 0 : 2));
                fileItem.setName(media.getFileName());
                // This replaces the url set from the uri above: the remote URL is used when it is
                // non-empty, otherwise media.getUrl().
                fileItem.setUrl(StringUtils.isNotEmpty(media.getRemoteUrl()) ? media.getRemoteUrl() : media.getUrl());
                fileItems.add(fileItem);
            }
        }

        refreshImageGrid();

        if (fileItems != null && !fileItems.isEmpty()) {
            // Unlike onActivityResult, this assumes fileList is not null, which holds once
            // onFinishInflate has run.
            fileList.setVisibility(VISIBLE);
            fileList.setDataList(fileItems);
        } else {
            fileList.setVisibility(GONE);
        }
    }

    public void setButtonsVisible(boolean isVisible) {
        ViewUtil.setVisibilityIfNotNull(takeImageView, isVisible);
        ViewUtil.setVisibilityIfNotNull(fileView, isVisible);
    }


    /**
     * 图片的gridview
     */
    private class ImageGridAdapter extends MemberGridAdapter {

        /**
         * getView uses this field rather than its own inflater parameter.
         */
        private LayoutInflater inflater;
        private View.OnClickListener clickListener;
        private ArrayList<Image> images;

        public ImageGridAdapter(Context context, View.OnClickListener clickListener) {
            inflater = LayoutInflater.from(context);
            this.clickListener = clickListener;
        }

        @Override
        public View getView(View convertView, LayoutInflater inflater,
                            ViewGroup parent, int position) {

            ViewHolder holder;
            if (convertView == null) {
                // A new row gets a ViewHolder stored as its tag, and recycled rows read it back to
                // skip findViewById.
                convertView = this.inflater.inflate(R.layout.publish_message_images_grid_image_item, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);

                holder.imageView = (ImageView) convertView.findViewById(R.id.image);
                holder.delView = (ImageView) convertView.findViewById(R.id.del);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Image image = (Image) getItem(position);
            ImageLoaderUtils.displayImageWithoutOptions(holder.imageView, image.getLocalUri());
            holder.delView.setVisibility(View.VISIBLE);
            // The delete button carries the image's local uri, which onClick uses to find the
            // image; clickListener is the OptionMediaView, so R.id.del lands in its delete branch.
            holder.delView.setTag(image.getLocalUri());
            holder.delView.setOnClickListener(clickListener);
            return convertView;
        }

        public void setImages(ArrayList<Image> images) {
            this.images = images;
        }

        public ArrayList<Image> getImages() {
            return images;
        }

        @Override
        public int getCount() {
            // Zero when no images are set; getItem assumes a non-null list, which holds for any
            // position below this count.
            return images != null ? images.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        class ViewHolder {
            public ImageView imageView;
            public ImageView delView;
        }
    }

    @Override
    public boolean onGridItemClick(MemberGridView gridView, int position, int id, View v, Object data) {
        // Opens the viewer with every grid image, starting at the tapped position; with no images
        // it returns false and opens nothing.
        ImageGridAdapter imageGridAdapter = imageAdapter;
        ArrayList<Image> images = imageGridAdapter != null ? imageGridAdapter.getImages() : null;
        if (images == null || images.isEmpty()) {
            return false;
        }

        ArrayList<ViewImage> viewImages = new ArrayList<ViewImage>();
        for (Image image : images) {
            ViewImage viewImage = new ViewImage();
            viewImage.setLocalUri(image.getLocalUri());
            viewImages.add(viewImage);
        }

        Intent intent = ViewImages.newIntentForImages(getContext(), viewImages, position);
        fragment.startActivity(intent);
        return true;
    }

    private List<String> selectedPaths;
    private List<FileData.FileItem> fileItems;
    private ImageView takeImageView;
    private String messageType;
    private MemberGridExtGridView imageGrid;
    private ImageGridAdapter imageAdapter;
    private View fileView;
    private MessageFileListView fileList;
    private OnOptionClickListener optionClickListener;

    public OptionMediaView(Context context) {
        super(context);
    }

    public OptionMediaView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public OptionMediaView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OptionMediaView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private OnDelViewClickListener delViewClickListener;
    private OnContentChangeListener contentChangeListener;

    public void setOnOptionClickCallBack(OnOptionClickListener listener) {
        this.optionClickListener = listener;
    }

    public void setOnDelViewClickCallBack(OnDelViewClickListener listener) {
        this.delViewClickListener = listener;
    }

    public void setOnContentChangeCallBack(OnContentChangeListener listener) {
        this.contentChangeListener = listener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.take_image) {
            // 选择图片
            if (selectedPaths != null && !selectedPaths.isEmpty() && !"1007".equals(messageType)) {
                showImageFileTip();
                return;
            } else {
                openImageChooser();
            }
        } else if (id == R.id.del) {
            // The string tag comes from ImageGridAdapter.getView and is the image's local uri.
            String imageUri = (String) v.getTag();
            ArrayList<Image> images = imageAdapter.getImages();
            for (Image image : images) {
                if (StringUtils.isEqual(image.getLocalUri(), imageUri)) {
                    // The break right after removal ends the loop before the iterator moves on,
                    // and only the first matching image is removed.
                    images.remove(image);
                    if (selectedPaths != null) {
                        selectedPaths.remove(image.getLocalUri());
                    }
                    break;
                }
            }
            // The grid is rebuilt from selectedPaths, so the removal from selectedPaths above is
            // what changes the grid.
            refreshImageGrid();

            if (delViewClickListener != null) {
                delViewClickListener.onDelView(this, imageUri);
            }
        } else if (id == R.id.file) {
            if (fileItems != null && !fileItems.isEmpty()) {
                showMediaFileTip();
                return;
            } else {
                openFileChooser();
            }
        }
        // Reached after every branch that does not return early, and only for a clicked view whose
        // plain tag is an Integer; the second value is the keyed tag stored under the view's own
        // id.
        if (optionClickListener != null) {
            if (v.getTag() instanceof Integer) {
                optionClickListener.onOptionClick(this, (Integer) v.getTag(), v.getTag(id));
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        answerText = (EditText) findViewById(R.id.answer_text);
        // The 50-character limit is added to the filters from the layout instead of replacing
        // them.
        answerText.setFilters(appendFilter(answerText.getFilters(), new InputFilter.LengthFilter(50)));
        answerText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text is never reported, so clearing the field does not notify the
                // listener.
                if (TextUtils.isEmpty(s)) {
                    return;
                }
                if (contentChangeListener != null) {
                    contentChangeListener.onContentChanged(OptionMediaView.this, s.toString());
                }
            }
        });
        imageGrid = (MemberGridExtGridView) findViewById(R.id.image_grid);
        imageGrid.setInScrollContainer(true);
        imageGrid.setOnGridItemClickListener(this);
        takeImageView = (ImageView) findViewById(R.id.take_image);
        takeImageView.setOnClickListener(this);

        fileList = (MessageFileListView) findViewById(R.id.file_list);
        fileList.setInScrollContainer(true);
        // Stays hidden until files are bound, chosen or set through setFileData.
        fileList.setVisibility(GONE);
        fileView = findViewById(R.id.file);
        fileView.setOnClickListener(this);
    }

    private BaseFragment fragment;

    /**
     * True when the trimmed text is non-empty, any image path is selected or any file item exists;
     * text made only of spaces counts as empty.
     */
    public boolean hasAnswer() {
        if (StringUtils.isEmpty(answerText.getText().toString().trim())) {
            if (selectedPaths == null || selectedPaths.isEmpty()) {
                if (fileItems == null || fileItems.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    public synchronized void refreshImageGrid() {
        // Stays null when no paths are selected, which gives the adapter a count of 0.
        ArrayList<Image> images = null;
        if (selectedPaths != null && !selectedPaths.isEmpty()) {
            images = new ArrayList<Image>();
            for (String path : selectedPaths) {
                Image image = new Image();
                image.setLocalUri(path);
                images.add(image);
            }

        }
        // The first call creates the adapter and attaches it with setMembers; later calls swap in
        // the new list and notify the grid.
        if (imageAdapter == null) {
            imageAdapter = new ImageGridAdapter(getContext(), this);
            imageAdapter.setImages(images);
            imageGrid.setMembers(imageAdapter);
        } else {
            imageAdapter.setImages(images);
            imageGrid.notifyMembersChanged();
        }
    }

    /**
     * Creates the adapter with no images when none exists yet, without attaching it to the grid.
     */
    public ImageGridAdapter getImageGridMembers() {
        if (imageAdapter == null) {
            imageAdapter = new ImageGridAdapter(getContext(), this);
        }
        return imageAdapter;
    }

    public QuestionInfo.QuestionOption getOption() {
        String answer = answerText.getText().toString().trim();
        // Uses the same test as hasAnswer; when all three are empty it shows a hint toast and
        // returns null, so callers must handle null.
        if (StringUtils.isEmpty(answer)) {
            if (selectedPaths == null || selectedPaths.isEmpty()) {
                if (fileItems == null || fileItems.isEmpty()) {
                    fragment.showShortToast(R.string.reply_footer_panel_hint_text);
                    return null;
                }
            }
        }

        QuestionInfo.QuestionOption option = new QuestionInfo.QuestionOption();

        // Content is set only for non-empty trimmed text, so a media-only option has no content
        // set.
        if (!StringUtils.isEmpty(answer)) {
            option.setContent(answer);
        }

        List<Media> mediaList = new ArrayList<Media>();
        // 添加图片
        if (selectedPaths != null && !selectedPaths.isEmpty()) {
            for (String path : selectedPaths) {
                File file = new File(path);
                // A path is skipped only when its file is missing and the path string is empty.
                // File.length() is 0 for a missing file, so a missing remote path is sent with
                // size "0".
                if (!file.exists() && !StringUtils.isNotEmpty(path)) {
                    continue;
                }
                Media media = new Media();
                media.setType("photo");
                media.setFileName(file.getName());
                media.setSize(String.valueOf(file.length()));
                media.setUri(path);
                mediaList.add(media);
            }
        }

        // 添加文件
        if (fileItems != null && !fileItems.isEmpty()) {
            for (FileData.FileItem fileItem : fileItems) {
                String fileUri = fileItem.getPath();
                // Items without a path are skipped; the rest are kept when the file exists or the
                // item has a URL.
                if (StringUtils.isEmpty(fileUri)) {
                    continue;
                }
                File file = new File(fileUri);
                if (!file.exists() && !StringUtils.isNotEmpty(fileItem.getUrl())) {
                    continue;
                }
                Media media = new Media();
                // Only type 1 becomes "video"; types 0 and 2 are both sent as "file".
                media.setType(fileItem.getType() == 1 ? "video" : "file");
                media.setUri(fileUri);
                media.setFileName(StringUtils.isNotEmpty(fileItem.getName()) ? fileItem.getName() : file.getName());
                // The stored name and size win over the File values, so entries from bindOption
                // keep their metadata even though their path is not a local file.
                media.setSize(StringUtils.isNotEmpty(fileItem.getSize()) ? fileItem.getSize() : String.valueOf(file.length()));
                media.setFileFlag("1");
                mediaList.add(media);
            }
        }

        option.setMedias(mediaList);
        return option;
    }

    /**
     * Shows data in the file list, then empties fileItems without storing data there, so getOption
     * and hasAnswer count none of these entries.
     */
    public void setFileData(List<FileData.FileItem> data) {
        if (fileList != null) {
            fileList.setVisibility(VISIBLE);
            fileList.setDataList(data);
        }
        if (fileItems != null) {
            fileItems.clear();
        }
    }

    public void setFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Sets the adapter's images directly and leaves selectedPaths unchanged, so the next
     * refreshImageGrid replaces them with the paths in selectedPaths.
     */
    public void setImageData(ArrayList<Image> data) {
        getImageGridMembers().setImages(data);
        imageGrid.setMembers(getImageGridMembers());
    }

    /**
     * messageType selects the request codes, the picker's maximum count of 9 or 1, and whether a
     * second pick asks first.
     */
    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public interface OnOptionClickListener {
        void onOptionClick(OptionMediaView view, int index, Object object);
    }

    public interface OnDelViewClickListener {
        void onDelView(OptionMediaView view, String uri);
    }

    public interface OnContentChangeListener {
        void onContentChanged(OptionMediaView view, String content);
    }
}
