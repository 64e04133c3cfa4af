/*
 * Shows one question's heading, its attached media and an optional check box, and opens a viewer
 * when the user taps a piece of media. onFinishInflate looks up the child views and makes this
 * view the click listener of the image grid and the file list, so it has to run before any bind or
 * set method. bindQuestion and setMedias split Media entries into photos and video/file items.
 * Photos go to setImages, which uses a single scaled image for one photo and a grid adapter for
 * more; video and file items go to setDataList. Tap handlers turn stored paths into local or full
 * remote URIs and start ViewImages, VideoPlayer, ViewWebPage or FileViewLauncher. The fields
 * typeFourResId, supervisorMode and maxScore are set by callers ahead of bindQuestion and only
 * change the type label it builds.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.loader.FileData;
import cn.soldalix.groups.logic.model.Image;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.ui.VideoPlayer;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.view.membergrid.MemberGridAdapter;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridView;
import cn.soldalix.groups.utils.FileViewLauncher;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class QuestionnaireMediaView extends LinearLayout implements MemberGridView.OnGridItemClickListener,
        AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Row that holds the title; both branches of bindQuestion show it, while setMedias and
     * setOptionImages hide it.
     */
    private View titleItemView;
    private TextView titleView;
    private View mediasView;

    private MemberGridExtGridView imageGrid;
    private ImageGridAdapter imageAdapter;

    private MessageFileListView fileListView;

    /**
     * Used in place of the grid when there is exactly one photo; its tag carries the Image that
     * onClick reads back.
     */
    private ScaleFixedImageView singleImageView;

    private CheckBox checkBox;

    /**
     * Label resource for question type "4", read through getTypeFourStrResId and replaced by
     * setTypeFourStrResId.
     */
    private int typeFourResId = R.string.questionnaire_statics;
    /**
     * Read only by bindQuestion for type "5"; supervisorMode and maxScore are filled in together
     * by setSupervisorEvaluation.
     */
    private boolean supervisorMode;
    private int maxScore;

    public QuestionnaireMediaView(Context context) {
        super(context);
    }

    public QuestionnaireMediaView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public QuestionnaireMediaView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public QuestionnaireMediaView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Hides the file list on null or empty input, so a list shown by an earlier binding of this
     * view does not stay visible.
     */
    private void setDataList(ArrayList<FileData.FileItem> list) {
        if (list != null && !list.isEmpty()) {
            fileListView.setVisibility(VISIBLE);
            fileListView.setDataList(list);
        } else {
            fileListView.setVisibility(GONE);
        }
    }

    public void bindQuestion(QuestionInfo.QuestionItem info, int index) {
        bindQuestion(info, index, false);
    }

    /**
     * Builds the title from index and a type label, splits the medias, then sets the check box. A
     * type outside the handled codes leaves questionTypeStr null, and that null is passed into the
     * format string. Example: type "5" with supervisorMode true and maxScore 10 formats
     * supervisor_evaluation_title_max_value with 10 in place of the questionnaire_score label.
     */
    public void bindQuestion(QuestionInfo.QuestionItem info, int index, boolean showCheckBox) {
        String type = info.getType();
        String title = info.getTitle();

        Resources resources = getResources();
        String questionTypeStr = null;
        if ("1".equals(type)) {
            questionTypeStr = resources.getString(R.string.questionnaire_single);
        } else if ("2".equals(type)) {
            questionTypeStr = resources.getString(R.string.questionnaire_multi);
        } else if ("3".equals(type)) {
            questionTypeStr = resources.getString(R.string.questionnaire_essay);
        } else if ("4".equals(type)) {
            questionTypeStr = resources.getString(getTypeFourStrResId());
        } else if ("5".equals(type)) {
            questionTypeStr = resources.getString(R.string.questionnaire_score);
            if (supervisorMode) {
                questionTypeStr = resources.getString(R.string.supervisor_evaluation_title_max_value, maxScore);
            }
        } else if("19".equals(type)){
            questionTypeStr = resources.getString(R.string.questionnaire_map);
        }

        List<Media> medias = info.getMedias();
        // An empty title uses the number-only format (index, label); otherwise the title goes
        // through StringUtil.toDisplay. Both branches make titleItemView visible, which matters
        // when setMedias or setOptionImages hid it earlier on this same view.
        if (StringUtil.isEmpty(title)) {
            titleItemView.setVisibility(View.VISIBLE);
            titleView.setText(resources.getString(R.string.questionnaire_title_number_fmt,
                    index, questionTypeStr));
        } else {
            titleItemView.setVisibility(View.VISIBLE);
            titleView.setText(resources.getString(R.string.questionnaire_title_fmt,
                    index, StringUtil.toDisplay(title),
                    questionTypeStr));
        }

        if (medias != null && !medias.isEmpty()) {
            mediasView.setVisibility(View.VISIBLE);
            ArrayList<Image> images = new ArrayList<Image>();
            ArrayList<FileData.FileItem> files = new ArrayList<FileData.FileItem>();
            // Entries whose type is not "photo", "video" or "file" are dropped; a photo keeps its
            // path as the Image local URI.
            for (Media m : medias) {
                String mt = m.getType();
                if ("photo".equals(mt)) {
                    Image image = new Image();
                    image.setLocalUri(m.getPath());
                    images.add(image);
                } else if ("video".equals(mt) || "file".equals(mt)) {
                    FileData.FileItem item = new FileData.FileItem();
                    item.setPath(m.getPath());
                    item.setName(m.getFileName());
                    item.setSize(m.getSize());

                    // file item types: 1 video, 0 image, 2 other file
                    if ("video".equals(mt)) {
                        item.setType(1);
                    } else if (Utility.isImageFile(m.getFileName())) {
                        item.setType(0);
                    } else {
                        item.setType(2);
                    }
                    files.add(item);
                }
            }

            // Both setters run even when one list is empty, so media made only of videos still
            // hides the grid and the single image.
            setImages(images);
            setDataList(files);
        } else {
            mediasView.setVisibility(View.GONE);
        }

        // The box is shown only when showCheckBox is true and isDefault equals 1; its checked
        // state follows info.select, with null meaning unchecked, whether or not it is visible.
        boolean checkBoxVisible = false;
        if (showCheckBox) {
            if (info.isDefault != null && info.isDefault == 1) {
                checkBoxVisible = true;
            }
        }
        checkBox.setVisibility(checkBoxVisible ? VISIBLE : GONE);
        checkBox.setChecked(info.select == null ? false : info.select);
    }

    /**
     * Only stores the values; the current title is not redrawn until bindQuestion runs again.
     */
    public void setSupervisorEvaluation(boolean has, int maxScore) {
        this.supervisorMode = has;
        this.maxScore = maxScore;
    }

    @Override
    public boolean onGridItemClick(MemberGridView gridView, int position, int column, View view, Object t) {
        List<Image> images = imageAdapter != null ? imageAdapter.getImages() : null;
        if (images != null && !images.isEmpty()) {
            ArrayList<ViewImage> clientImages = new ArrayList<ViewImage>();
            for (Image iu : images) {
                ViewImage ci = new ViewImage();
                String localUri = iu.getLocalUri();
                if (!StringUtil.isEmpty(localUri)) {
                    if (localUri.startsWith("file://") || localUri.startsWith("/")) {
                        ci.setLocalUri(iu.getLocalUri());
                    } else {
                        ci.setRemoteUri(UrlHelper.getFullUrl(iu.getLocalUri()));
                    }
                } else {
                    ci.setRemoteUri(UrlHelper.getFullUrl(iu.getLocalUri()));
                }
                clientImages.add(ci);
            }
            Intent intent = ViewImages.newIntentForImages(getContext(), clientImages, position);
            getContext().startActivity(intent);
            return true;
        }
        return false;
    }

    public int getTypeFourStrResId() {
        return typeFourResId;
    }

    /**
     * Backs the grid when there are two or more photos; it keeps the list it is handed in
     * setImages4, and getItem needs that list to be set.
     */
    private class ImageGridAdapter extends MemberGridAdapter {

        private LayoutInflater mInflater;
        private List<Image> images;

        public ImageGridAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Reuses a row through the ImageViewHolder stored as its tag; new rows are inflated with
         * the inflater made in the constructor rather than the one passed in.
         */
        @Override
        public View getView(View view, LayoutInflater inflater, ViewGroup parent, int position) {
            ImageViewHolder holder;
            if (view == null) {
                view = mInflater.inflate(R.layout.publish_message_images_grid_image_item, parent, false);
                holder = new ImageViewHolder();
                view.setTag(holder);
                holder.imageView = (ImageView) view.findViewById(R.id.image);
                holder.deleteView = (ImageView) view.findViewById(R.id.del);
            } else {
                holder = (ImageViewHolder) view.getTag();
            }
            Image image = (Image) getItem(position);
            if (image != null) {
                String localUri = image.getLocalUri();
                // Grid cells load local paths directly and remote paths as thumbnails via
                // UrlHelper.getThumbUrl, while the single image and the viewer use getFullUrl;
                // localUri must not be null here.
                if (localUri.startsWith("file://") || localUri.startsWith("/")) {
                    ImageLoaderUtils.displayImageWithoutOptions(holder.imageView, localUri);
                } else {
                    ImageLoaderUtils.displayImageWithoutOptions(holder.imageView,
                            UrlHelper.getThumbUrl(image.getLocalUri()));
                }
                // The delete icon in the shared item layout is always hidden here; its tag still
                // receives the image path.
                holder.deleteView.setVisibility(View.GONE);
                holder.deleteView.setTag(image.getLocalUri());
            }
            return view;
        }

        class ImageViewHolder {
            public ImageView imageView;
            public ImageView deleteView;
        }

        public void setImages4(List<Image> images) {
            this.images = images;
        }

        public List<Image> getImages() {
            return images;
        }

        @Override
        public int getCount() {
            // Reports zero until setImages4 has been called with a non-null list.
            return images != null ? images.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }
    }

    /**
     * Reacts only to the single image: reads the Image that setImages tagged on it and opens
     * ViewImages with that one image at index 0.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.single_image) {
            Image image = (Image) view.getTag();
            ArrayList<ViewImage> clientImages = new ArrayList<ViewImage>();
            ViewImage ci = new ViewImage();

            String localUri = image.getLocalUri();
            if (!StringUtil.isEmpty(localUri) && localUri.startsWith("file://") || localUri.startsWith("/")) {
                ci.setLocalUri(image.getLocalUri());
            } else {
                ci.setRemoteUri(UrlHelper.getFullUrl(image.getLocalUri()));
            }

            clientImages.add(ci);
            Intent intent = ViewImages.newIntentForImages(getContext(), clientImages, 0);
            getContext().startActivity(intent);
        }
    }

    /**
     * The bind and set methods use these fields without null checks. The file list has deletion
     * turned off, and both the grid and the list are marked as sitting inside a scroll container.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) findViewById(R.id.title);
        titleItemView = findViewById(R.id.title_item);

        mediasView = findViewById(R.id.medias_view);
        imageGrid = (MemberGridExtGridView) findViewById(R.id.image_grid);
        imageGrid.setOnGridItemClickListener(this);
        imageGrid.setInScrollContainer(true);
        fileListView = (MessageFileListView) findViewById(R.id.file_list);
        fileListView.setDeletedEnable(false);
        fileListView.setInScrollContainer(true);
        fileListView.setOnItemClickListener(this);
        singleImageView = (ScaleFixedImageView) findViewById(R.id.single_image);
        checkBox = (CheckBox) findViewById(R.id.checkbox);
    }

    /**
     * Taps on ListView header rows are ignored by subtracting the header count, and so are items
     * with an empty path.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            int headers = ((ListView) parent).getHeaderViewsCount();
            if (position - headers < 0) {
                return;
            }
        }
        FileData.FileItem item = (FileData.FileItem) parent.getItemAtPosition(position);
        if (item == null || StringUtil.isEmpty(item.getPath())) {
            return;
        }

        int type = item.getType();
        String id2 = item.getPath();
        // A video plays from its path when that names an existing local file, otherwise from the
        // full URL built from the path.
        if (1 == type) {
            String path = !StringUtil.isEmpty(id2) && new File(id2).exists() ? id2
                    : UrlHelper.getFullUrl(item.getPath());
            Intent intent = VideoPlayer.newIntent(getContext(), ClassTreeContract.AttaUris.attaUri, null, path,
                    item.getName(), "", true);
            getContext().startActivity(intent);
        } else {
            if (!(!StringUtil.isEmpty(id2) && (id2.startsWith("file://") || id2.startsWith("/")))) {
                id2 = UrlHelper.getFullUrl(id2);
            }
            String title = item.getName();

            if (Utility.isOfficeOrTextFile(title)) {
                String url = UrlHelper.formatUrl("/commons/file/view/%1$s", new Object[]{item.getPath()});
                Intent intent = ViewWebPage.newIntent(getContext(), title, url);
                ViewWebPage.putAttachmentId(intent, item.getPath());
                ViewWebPage.putAttachmentUri(intent, ClassTreeContract.AttaUris.attaUri);
                getContext().startActivity(intent);
                return;
            }

            String cdn = !StringUtil.isEmpty(id2) ?
                    UrlHelper.getFullUrl(id2) : null;
            // The size string is parsed as a long; a missing or unparseable value leaves 0, the
            // parse error only printing a stack trace. FileViewLauncher then gets the raw path
            // twice, the name and that size.
            long size = 0;
            String sizeStr = item.getSize();
            if (!StringUtil.isEmpty(sizeStr)) {
                try {
                    size = Long.parseLong(sizeStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            FileViewLauncher.openFile(getContext(), ClassTreeContract.AttaUris.attaUri,
                    null,
                    item.getPath(), item.getPath(), item.getName(), size, true);
        }
    }

    /**
     * 设置图片
     */
    public synchronized void setImages(List<Image> images) {
        // Exactly one photo goes to singleImageView; two or more fill the grid; null or empty
        // hides both. Example: three photos make the grid visible and hide the single image.
        if (images != null && !images.isEmpty()) {
            if (images.size() == 1) {
                imageGrid.setVisibility(View.GONE);
                singleImageView.setVisibility(View.VISIBLE);

                Image image = images.get(0);
                singleImageView.setTag(image);
                singleImageView.setOnClickListener(this);
                // A null Image gives "", which is not a local path, so it is passed through
                // getFullUrl.
                String localUri = image == null ? "" : image.getLocalUri();
                if (localUri.startsWith("file://") || localUri.startsWith("/")) {
                    ImageLoaderUtils.displayImageWithoutOptions(singleImageView, localUri);
                } else {
                    ImageLoaderUtils.displayImageWithoutOptions(singleImageView,
                            UrlHelper.getFullUrl(localUri));
                }
            } else {
                imageGrid.setVisibility(View.VISIBLE);
                singleImageView.setVisibility(View.GONE);

                // The adapter is built once per view; later calls only swap its list and call
                // notifyMembersChanged so the grid redraws.
                if (imageAdapter == null) {
                    imageAdapter = new ImageGridAdapter(getContext());
                    imageAdapter.setImages4(images);
                    imageGrid.setMembers(imageAdapter);
                } else {
                    imageAdapter.setImages4(images);
                    imageGrid.notifyMembersChanged();
                }
            }
        } else {
            imageGrid.setVisibility(View.GONE);
            singleImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Same photo/file split as bindQuestion, used for option media; it hides the title row first
     * and leaves the check box alone.
     */
    public void  setMedias(List<Media> images) {
        titleItemView.setVisibility(View.GONE);
        if (images != null && !images.isEmpty()) {
            mediasView.setVisibility(View.VISIBLE);
            ArrayList<Image> medias = new ArrayList<Image>();
            ArrayList<FileData.FileItem> files = new ArrayList<FileData.FileItem>();
            for (Media m : images) {
                String mt = m.getType();
                if ("photo".equals(mt)) {
                    Image image = new Image();
                    image.setLocalUri(m.getPath());
                    medias.add(image);
                } else if ("video".equals(mt) || "file".equals(mt)) {
                    FileData.FileItem item = new FileData.FileItem();
                    item.setPath(m.getPath());
                    item.setName(m.getFileName());
                    item.setSize(m.getSize());

                    if ("video".equals(mt)) {
                        item.setType(1);
                    } else if (Utility.isImageFile(m.getFileName())) {
                        item.setType(0);
                    } else {
                        item.setType(2);
                    }
                    files.add(item);
                }
            }

            setImages(medias);
            setDataList(files);
        } else {
            mediasView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads answerMedias and keeps only "file" entries, all as type 2; photos and videos are
     * skipped, and images and title are left as they were.
     */
    public void setOptionFiles(QuestionInfo.QuestionItem info) {
        List<Media> medias = info.answerMedias;
        if (Utility.isEmpty((Collection) medias)) {
            mediasView.setVisibility(View.GONE);
        } else {
            mediasView.setVisibility(View.VISIBLE);
            ArrayList<FileData.FileItem> files = new ArrayList<FileData.FileItem>();
            FileData.FileItem item = null;
            for (Media m : medias) {
                String mt = m.getType();
                if ("file".equals(mt)) {
                    item = new FileData.FileItem();
                    item.setPath(m.getPath());
                    item.setName(m.getFileName());
                    item.setSize(m.getSize());
                    item.setType(2);
                    files.add(item);
                }
            }
            setDataList(files);
        }
    }

    /**
     * Passes selectImages straight to setImages and hides the title row; null or empty hides the
     * whole media area.
     */
    public void setOptionImages(QuestionInfo.QuestionItem info) {
        List<Image> medias = info.selectImages;
        titleItemView.setVisibility(View.GONE);
        if (Utility.isEmpty((Collection) medias)) {
            mediasView.setVisibility(View.GONE);
        } else {
            mediasView.setVisibility(View.VISIBLE);
            setImages(medias);
        }
    }
    /**
     * Takes effect on the next bindQuestion call, not on text already shown.
     */
    public void setTypeFourStrResId(int resId) {
        typeFourResId = resId;
    }
}
