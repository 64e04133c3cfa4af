/*
 * Edits a question's text, photos and file attachments, and turns them into a
 * QuestionInfo.QuestionItem holding a Media list. The imagePaths and files fields hold the current
 * attachments. The two bind methods load them, onActivityResult replaces or extends them with
 * picker results, and delete taps trim them. Pickers start through the host fragment set by either
 * bind method, so a bind call has to come before any button is tapped, and the host must forward
 * its results to onActivityResult. getQuestion reads the same fields back and skips paths whose
 * files no longer exist.
 */
package cn.soldalix.groups.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.InputFilter;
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
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class QuestionMediaView extends RelativeLayout implements View.OnClickListener, MemberGridView.OnGridItemClickListener {

    private EditText answerText;
    private MemberGridExtGridView imageGrid;
    private MessageFileListView fileListView;

    /**
     * Local paths of the chosen photos, in order; refreshImages rebuilds the grid from this list.
     */
    private List<String> imagePaths;

    private QuestionImageAdapter imageAdapter;
    private ImageView takeImageView;

    /**
     * Chosen attachments. They are sent to the file chooser as serialized text and read back by
     * getQuestion.
     */
    private List<FileData.FileItem> files;
    private OnMediaViewClickListener mediaListener;
    /**
     * When non-empty, the pickers are started with request codes 262 and 261 instead of 257 and
     * 258.
     */
    private String messageType;
    private BaseFragment host;
    private View fileButton;

    public QuestionMediaView(Context context) {
        super(context);
    }

    public QuestionMediaView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public QuestionMediaView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public QuestionMediaView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Handles the results of the image and file pickers started from this view.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 258 and 261 come back from the file chooser, and 257 and 262 from the image
        // selector, as started in onClick; other codes are ignored.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 258:
            case 261:
                if (data == null) {
                    return;
                }
                String text = data.getStringExtra("text");
                if (StringUtils.isEmpty(text)) {
                    return;
                }

                // The chooser returns the whole selection as serialized text, so the parsed list
                // replaces files rather than adding to it; a parse that gives null empties it.
                FileData.FileItemList files = FileData.FileItemList.parse(text);
                this.files = files == null ? null : files.getItems();

                if (fileListView != null) {
                    if (this.files != null && !this.files.isEmpty()) {
                        fileListView.setVisibility(View.VISIBLE);
                        fileListView.setDataList(this.files);
                    } else {
                        fileListView.setVisibility(View.GONE);
                    }
                }
                return;
            case 257:
            case 262: {
                if (data == null) {
                    return;
                }
                if (imagePaths == null) {
                    imagePaths = new ArrayList<>();
                }
                // A camera capture arrives as one capture_path and is appended. A missing or
                // vanished file shows a failure toast through host and adds nothing.
                if (data.hasExtra("capture_path")) {
                    String path = data.getStringExtra("capture_path");
                    if (StringUtils.isEmpty(path) || !new File(path).exists()) {
                        host.showShortToast(R.string.action_failed);
                        return;
                    }
                    imagePaths.add(path);
                    refreshImages();
                } else {
                    // A gallery pick returns the whole selection, so the list is rebuilt and paths
                    // whose file is gone or that repeat are dropped. For example, [/a, /b, /a]
                    // with /b missing gives [/a].
                    imagePaths.clear();
                    String[] paths = data.getStringArrayExtra("selected_paths");
                    if (paths != null && paths.length > 0) {
                        for (String path : paths) {
                            if (new File(path).exists()) {
                                if (!imagePaths.contains(path)) {
                                    imagePaths.add(path);
                                }
                            }
                        }
                    }
                    refreshImages();
                }
                return;
            }
        }
    }

    public void bindQuestion(BaseFragment fragment, QuestionInfo.QuestionItem question) {
        // host is stored before the null check, so pickers can still start when no question is
        // given.
        this.host = fragment;
        if (question == null) {
            return;
        }
        answerText.setText(StringUtils.emptyIfNull(question.getContent()));
        List<Media> list = question.getMedias();
        // With no medias, the existing photos and files are kept as they are; otherwise both are
        // cleared and rebuilt from the medias.
        if (list != null && !list.isEmpty()) {
            if (imagePaths == null) {
                imagePaths = new ArrayList<>();
            }
            imagePaths.clear();
            if (files == null) {
                files = new ArrayList<>();
            }
            files.clear();
            for (Media media : list) {
                String type = media.getType();
                if ("photo".equals(type)) {
                    imagePaths.add(media.getLocalPath());
                } else if ("video".equals(type) || "file".equals(type)) {
                    FileData.FileItem item = new FileData.FileItem();
                    item.setUrl(media.getLocalPath());
                    item.setPath(media.getLocalPath());
                    // FileItem type is 1 for a video, 0 for a file whose name Utility.isAudioFile
                    // accepts, and 2 for any other file; photos and other media types never become
                    // FileItems.
                    int t = 0;
                    if ("video".equals(type)) {
                        t = 1;
                    } else if (!Utility.isAudioFile(media.getFileName())) {
                        t = 2;
                    }
                    item.setType(t);
                    item.setName(media.getFileName());
                    item.setSize(media.getSize());
                    files.add(item);
                }
            }

            refreshImages();

            // The list view gets the rebuilt files and is shown only when at least one exists.
            fileListView.setDataList(files);
            if (files != null && !files.isEmpty()) {
                fileListView.setVisibility(View.VISIBLE);
            } else {
                fileListView.setVisibility(View.GONE);
            }
        }
    }

    public void setAttachmentsVisible(boolean visible) {
        // Applies the same visibility to the image button and the file button; items already
        // chosen stay as they are.
        ViewUtil.updateVisibility(takeImageView, visible);
        ViewUtil.updateVisibility(fileButton, visible);
    }

    /**
     * Returns false only when trimmed text, photo paths and files are all empty; text made only of
     * whitespace counts as empty.
     */
    public boolean hasContent() {
        String text = answerText.getText().toString().trim();
        if (StringUtils.isEmpty(text)) {
            if (imagePaths == null || imagePaths.isEmpty()) {
                if (files == null || files.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean onGridItemClick(MemberGridView parent, int id, int position, View view, Object data) {
        List<Image> images = imageAdapter != null ? imageAdapter.getImages2() : null;
        if (images != null && !images.isEmpty()) {
            ArrayList<ViewImage> viewImages = new ArrayList<>();
            for (Image image : images) {
                ViewImage viewImage = new ViewImage();
                viewImage.setLocalUri(image.getLocalUri());
                viewImages.add(viewImage);
            }
            Intent intent = ViewImages.newIntentForImages(getContext(), viewImages, id);
            host.startActivity(intent);
            return true;
        }
        return false;
    }

    public void refreshImages() {
        // Builds fresh Image objects from imagePaths on each call. An empty or null list leaves
        // resultImages null, which the adapter shows as zero items, and the grid is made visible
        // in both cases.
        ArrayList<Image> resultImages = null;
        if (imagePaths != null && !imagePaths.isEmpty()) {
            resultImages = new ArrayList<>();
            for (String path : imagePaths) {
                Image image = new Image();
                image.setLocalUri(path);
                resultImages.add(image);
            }
        }

        if (imageAdapter == null) {
            imageAdapter = new QuestionImageAdapter(getContext(), this);
            imageAdapter.setImages(resultImages);
            imageGrid.setMembers(imageAdapter);
        } else {
            imageAdapter.setImages(resultImages);
            imageGrid.refresh();
        }
        imageGrid.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike bindQuestion, photos come from question.selectImages and files from
     * question.selectFiles. The adapter and the files field hold those same lists, so deletes
     * change the question's photo list until refreshImages swaps in new Image objects.
     */
    public void bindEditableQuestion(BaseFragment fragment, QuestionInfo.QuestionItem question) {
        this.host = fragment;

        if (question == null) {
            return;
        }
        if (imagePaths == null) {
            imagePaths = new ArrayList<>();
        }
        imagePaths.clear();

        if (Utility.isNotEmpty(question.selectImages)) {
            if (imageAdapter == null) {
                imageAdapter = new QuestionImageAdapter(getContext(), this);
                imageAdapter.setImages(question.selectImages);
                imageGrid.setMembers(imageAdapter);
            } else {
                imageAdapter.setImages(question.selectImages);
                imageGrid.refresh();
            }
            imageGrid.setVisibility(View.VISIBLE);

            for (Image image : question.selectImages) {
                imagePaths.add(image.getLocalUri());
            }

        } else {
            // Without photos the grid is hidden; refreshImages shows it again once photos are
            // added.
            imageGrid.setVisibility(View.GONE);
        }

        files = question.selectFiles;

        if (Utility.isNotEmpty(files)) {
            fileListView.setVisibility(View.VISIBLE);
            fileListView.setDataList(files);
        } else {
            fileListView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {

        // Every click, delete taps included, is first reported to mediaListener, with 257 for the
        // image button and 258 for any other id.
        int id = v.getId();
        if (mediaListener != null) {
            mediaListener.onMediaTypeSelected(id == R.id.take_image ? 257 : 258, v, this);
        }

        if (id == R.id.take_image) {

            // Already chosen paths go to the selector, capture is enabled, and at most nine images
            // can be picked.
            String[] excludes = null;
            if (imagePaths != null && !imagePaths.isEmpty()) {
                excludes = new String[imagePaths.size()];
                excludes = imagePaths.toArray(excludes);
            }

            Intent intent = SelectImages.createIntentWithPaths(getContext(), excludes);
            SelectImages.setCaptureEnabled(intent, true);
            SelectImages.setMaxCount(intent, 9);
            host.startActivityForResult(intent, StringUtils.isEmpty(messageType) ? 257 : 262);

        } else if (id == R.id.file) {

            // The current files are serialized so the chooser opens with them; with none, fileText
            // stays null.
            String fileText = null;
            if (this.files != null && !this.files.isEmpty()) {
                FileData.FileItemList list = new FileData.FileItemList();
                list.setItems(files);
                fileText = list.serialize();
            }
            Intent intent = FileChooseMainTab.newIntent(getContext(), getContext().getString(R.string.select_file_title), fileText);
            host.startActivityForResult(intent, StringUtils.isEmpty(messageType) ? 258 : 261);

        } else if (id == R.id.del) {
            // Delete buttons are tagged with their photo's path in getView. The match is removed
            // from both the adapter list and imagePaths, and the loop breaks at once so the list
            // is not iterated after being changed.
            String tag = (String) v.getTag();
            List<Image> images = imageAdapter.getImages2();
            for (Image image : images) {
                if (StringUtils.isSame(image.getLocalUri(), tag)) {
                    images.remove(image);
                    imagePaths.remove(image.getLocalUri());
                    break;
                }
            }
            refreshImages();
            return;
        } else {
            return;
        }

        // Reached only after a picker has been started; performClick then runs this view's own
        // click listener. Delete taps and other ids return before this point.
        performClick();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        answerText = (EditText) findViewById(R.id.answer_text);

        imageGrid = (MemberGridExtGridView) findViewById(R.id.image_grid);
        imageGrid.setInScrollContainer(true);
        imageGrid.setOnGridItemClickListener(this);

        takeImageView = (ImageView) findViewById(R.id.take_image);
        takeImageView.setOnClickListener(this);

        fileListView = (MessageFileListView) findViewById(R.id.file_list);
        fileListView.setInScrollContainer(true);
        // The file list starts hidden and is shown once files exist.
        fileListView.setVisibility(View.GONE);

        fileButton = findViewById(R.id.file);
        fileButton.setOnClickListener(this);
    }

    /**
     * Shows each photo with a visible delete button whose tag is the photo's local path and whose
     * click goes to the outer onClick. It keeps the list it is given rather than a copy.
     */
    private class QuestionImageAdapter extends MemberGridAdapter {

        private LayoutInflater inflater;
        private List<Image> images;
        private OnClickListener clickListener;

        public QuestionImageAdapter(Context ctx, OnClickListener listener) {
            inflater = LayoutInflater.from(ctx);
            clickListener = listener;
        }

        @Override
        public View getView(View convertView, LayoutInflater inflater, ViewGroup parent, int position) {

            final QuestionImageHolder holder;
            // Views are reused through the holder kept as their tag; the delete tag and listener
            // are set again on each call, because a reused view may show another photo.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.publish_message_images_grid_image_item, parent, false);
                holder = new QuestionImageHolder();
                convertView.setTag(holder);

                holder.imageView = (ImageView) convertView.findViewById(R.id.image);
                holder.deleteView = (ImageView) convertView.findViewById(R.id.del);
            } else {
                holder = (QuestionImageHolder) convertView.getTag();
            }

            Image image = (Image) getItem(position);

            ImageLoaderUtils.displayImageWithoutOptions(holder.imageView, image.getLocalUri());

            holder.deleteView.setVisibility(View.VISIBLE);
            holder.deleteView.setTag(image.getLocalUri());
            holder.deleteView.setOnClickListener(clickListener);

            return convertView;
        }

        public void setImages(List<Image> images) {
            this.images = images;
        }

        public List<Image> getImages2() {
            return images;
        }

        @Override
        public int getCount() {
            return images != null ? images.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Expects a non-null list, which holds whenever getCount returned more than zero.
            return images.get(position);
        }

        class QuestionImageHolder {
            ImageView imageView;
            ImageView deleteView;
        }
    }

    public List<Image> getImages() {
        // Returns the adapter's own list, or null before any images were set.
        return imageAdapter != null ? imageAdapter.getImages2() : null;
    }

    public List<FileData.FileItem> getFiles() {
        // Reads the file list view's current data rather than the files field.
        return fileListView != null ? fileListView.getFileInfos() : null;
    }

    public EditText getEditView() {
        return answerText;
    }

    public QuestionInfo.QuestionItem getQuestion() {
        // While the text field exists, empty trimmed text alone shows a hint toast and returns
        // null, whatever attachments are chosen.
        String text = null;
        if (answerText != null) {
            text = answerText.getText().toString().trim();
            if (StringUtils.isEmpty(text)) {
                host.showShortToast(R.string.reply_footer_panel_hint_text);
                return null;
            }
        }
        // Without text, photos or files, the same hint is shown and null is returned.
        if (StringUtils.isEmpty(text)) {
            if (imagePaths == null || imagePaths.isEmpty()) {
                if (files == null || files.isEmpty()) {
                    host.showShortToast(R.string.reply_footer_panel_hint_text);
                    return null;
                }
            }
        }

        QuestionInfo.QuestionItem item = new QuestionInfo.QuestionItem();
        if (!StringUtils.isEmpty(text)) {
            item.setContent(text);
        }
        List<Media> mediaList = new ArrayList<>();
        // Photos whose file is gone are skipped. Size is the byte length as a decimal string, so a
        // 2048-byte photo gives "2048".
        if (imagePaths != null && !imagePaths.isEmpty()) {
            for (String path : imagePaths) {
                File file = new File(path);
                if (!file.exists()) {
                    continue;
                }
                Media media = new Media();
                media.setType("photo");
                media.setFileName(file.getName());
                media.setSize(String.valueOf(file.length()));
                media.setLocalPath(path);
                mediaList.add(media);
            }
        }

        // Files with an empty path or a missing file are skipped. Type 1 maps to video and any
        // other type to file, and each one is flagged as an attachment with "1".
        if (files != null && !files.isEmpty()) {
            for (FileData.FileItem file : files) {
                String path = file.getPath();
                if (StringUtils.isEmpty(path)) {
                    continue;
                }
                File f = new File(path);
                if (!f.exists()) {
                    continue;
                }
                Media media = new Media();
                media.setType(file.getType() == 1 ? "video" : "file");
                media.setLocalPath(f.getPath());
                media.setFileName(f.getName());
                media.setSize(String.valueOf(f.length()));
                media.setAttachmentFlag("1");
                mediaList.add(media);
            }
        }

        item.setMedias(mediaList);
        return item;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setOnMediaViewClikcListener(OnMediaViewClickListener listener) {
        // The listener receives the media code from onClick before any picker starts.
        mediaListener = listener;
    }

    public interface OnMediaViewClickListener {
        void onMediaTypeSelected(int id, View v, QuestionMediaView view);
    }

    /**
     * Replaces every input filter on the text with a single length limit; while answerText is
     * still null, nothing happens.
     */
    public void setTitleMaxLength(int maxLength) {
        if (answerText != null) {
            answerText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
    }
}
