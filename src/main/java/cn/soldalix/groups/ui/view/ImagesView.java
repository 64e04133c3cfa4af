/*
 * Shows a message's attachments either as one image or map, or as a grid, inside a LinearLayout
 * whose child views are found by id in onFinishInflate, so setImages and the spacing setters work
 * only after inflation. setImages picks the layout from the message type and the attachment count.
 * A single attachment goes through the static bindImage, and several go to the grid. Clicks on the
 * expand button toggle the current key in the shared expandKeys list. Clicks on the update view
 * open the image screen for the stored message, and other clicks and grid item clicks are passed
 * on to the ImageActionListener.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ContentQueries.Attachment;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.FileResp;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.JsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片查看
 */
public class ImagesView extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener {

    public interface OnImagesClickListener {
        void onImagesClick(ImagesView imagesView, View view);
        void onImageItemClick(ImagesView imagesView, AdapterView<?> parent, View view, int position);
    }

    /**
     * Its label switches between expand_more and collapse; setImages alone decides whether it is
     * visible.
     */
    private TextView expandButton;

    private ResizingImageView singleImageView;

    private ImagesGridView gridView;

    /**
     * Receives the clicks this view does not handle itself; while it is null those clicks are
     * dropped.
     */
    private ImageActionListener listener;

    private SingleImageView mapView;
    /**
     * Keys of grids the user has expanded. The caller can share this list through setExpandKeys,
     * and toggleExpand adds to and removes from it in place, so the caller sees each toggle.
     */
    private ArrayList<String> expandKeys;
    /**
     * Key of the grid now shown. setImages sets it only when the expand button is made visible,
     * and toggleExpand does nothing while it is null.
     */
    private String expandKey2;
    private View updateView;
    private TextView correctTipsTag;
    /**
     * Message from the last setImages call; onClick reads its id and images when the update view
     * is tapped.
     */
    private MessageDetail message;
    private Context context;

    public ImagesView(Context context) {
        super(context);
        this.context = context;
    }

    public ImagesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ImagesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public ImagesView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    /**
     * Removes the current key if it is listed, showing expand_more and turning grid checking off.
     * Otherwise it adds the key, creating the list on first use, shows collapse and turns checking
     * on. The button label and the list therefore stay in step.
     */
    private synchronized void toggleExpand() {
        if (expandKey2 == null) {
            return;
        }

        if (expandKeys != null && expandKeys.contains(expandKey2)) {
            expandKeys.remove(expandKey2);
            expandButton.setText(R.string.expand_more);
            gridView.setCheckable(false, true);
        } else {

            if (expandKeys == null) {
                expandKeys = new ArrayList<String>();
            }
            expandKeys.add(expandKey2);

            expandButton.setText(R.string.collapse);
            gridView.setCheckable(true, true);
        }
    }

    /**
     * Static so it can bind any image and map pair. The attachment type decides what the payload
     * holds: a double[][] of markers for "position", an Integer drawable id for "qrCode", and file
     * thumbnails otherwise.
     */
    public static void bindImage(ResizingImageView imageView,
                                 SingleImageView mapView,
                                 Attachment item,
                                 ArrayList<String> expandKeys,
                                 com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener,
                                 MessageDetail message,
                                 View updateView,
                                 TextView tipsView,
                                 String currentUserId,
                                 View.OnClickListener clickListener, String fromUserId) {
        // Position attachments show only the map, with the update view, its click listener and the
        // tips hidden; the payload cast fails if it is not a double[][].
        if ("position".equals(item.getType())) {
            imageView.setVisibility(GONE);
            mapView.setVisibility(VISIBLE);
            updateView.setVisibility(GONE);
            updateView.setOnClickListener(null);
            ViewUtil.setGone(tipsView);
            ImageLoaderUtils.displayMapMarkers(mapView, (double[][]) item.getPayload(), null);
            return;
        }

        imageView.setVisibility(VISIBLE);
        mapView.setVisibility(GONE);

        String displayPath = null;
        final String localUri = item.getLocalUri();
        final String remoteUri = item.getRemoteUri();

        // Clears any size left by a previously bound image, so a payload without sizes does not
        // reuse old dimensions.
        imageView.setImageSize(0, 0);
        if ("qrCode".equals(item.getType()) && item.getPayload() != null) {
            imageView.setImageResource((Integer) item.getPayload());
            updateView.setVisibility(GONE);
            updateView.setOnClickListener(null);
            ViewUtil.setGone(tipsView);
            return;
        }

        // A local file is used only if it exists on disk, and it takes the original size because
        // the full file is displayed.
        if (!StringUtils.isEmpty(localUri) && new File(localUri).exists()) {
            displayPath = localUri;
            FileResp.FileInfo.FileThumbnails thumbnails = (FileResp.FileInfo.FileThumbnails) item.getPayload();
            if (thumbnails != null) {
                FileResp.FileInfo.FileThumbnails.ImageSize size = thumbnails.getOriginal();
                if (size != null) {
                    imageView.setImageSize(size.getWidth(), size.getHeight());
                }
            }
        } else if (!StringUtils.isEmpty(remoteUri)) {
            // For a remote image the thumbnail URL is loaded, so the thumbnail size is applied
            // instead of the original.
            displayPath = UrlHelper.getThumbUrl(remoteUri);
            FileResp.FileInfo.FileThumbnails thumbnails = (FileResp.FileInfo.FileThumbnails) item.getPayload();
            if (thumbnails != null) {
                FileResp.FileInfo.FileThumbnails.ImageSize size = thumbnails.getThumb();
                if (size != null) {
                    imageView.setImageSize(size.getWidth(), size.getHeight());
                }
            }

            // If the thumbnail URL is listed in expandKeys, any pending load is cancelled and the
            // failure drawable is shown. This returns before the update view and tips are touched.
            if (expandKeys != null && expandKeys.contains(displayPath)) {
                ImageLoaderUtils.cancelDisplayTask(imageView);
                imageView.setImageResource(R.drawable.ic_image_down_fail);
                return;
            }
        } else {
            // With no local file and no remote URI the image is hidden, but control still reaches
            // the message-type check below, which can show the update view again.
            imageView.setVisibility(GONE);
            updateView.setVisibility(GONE);
            updateView.setOnClickListener(null);
            ViewUtil.setGone(tipsView);
            displayPath = "";
        }

        // On a type 1067 message sent by the current user, the update view becomes clickable with
        // tag 0; onClick reads that tag as the index into message.getImages().
        if (message != null && "1067".equals(message.getType())
                && StringUtils.equals(fromUserId, currentUserId)) {
            updateView.setVisibility(VISIBLE);
            updateView.setOnClickListener(clickListener);
            updateView.setTag(0);

            String extraType = item.getExtraType();
            if (StringUtils.isNotEmpty(extraType)) {
                Media media = Media.fromJson(extraType);
                // The tips view is shown when the extra type parses to media whose file id differs
                // from the attachment's remote URI.
                if (media != null && StringUtils.isNotEmpty(media.getFileId())
                        && !StringUtils.isSame(media.getFileId(), item.getRemoteUri())) {
                    ViewUtil.setVisible(tipsView);
                }
            }

        } else {
            updateView.setVisibility(GONE);
            updateView.setOnClickListener(null);
            ViewUtil.setGone(tipsView);
        }
        // Every path that did not return above ends here, including the one that hid the image.
        ImageLoaderUtils.displayImageWithListener(imageView, displayPath, listener);
    }

    /**
     * Hides the update view and tips first, so a reused view does not keep them from an earlier
     * message; only bindImage can show them again.
     */
    public void setImages(ArrayList<Attachment> data, com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener,
                          ArrayList<String> expandKeys, String expandKey,
                          MessageDetail message, String currentUserId, String fromUserId) {
        this.message = message;
        updateView.setVisibility(GONE);
        updateView.setOnClickListener(null);
        ViewUtil.setGone(correctTipsTag);

        if (data != null && !data.isEmpty()) {
            // Type 120901 shows only the first attachment's remote image, with a transparent
            // background, and no grid or expand button.
            if (message != null && "120901"
                    .equals(message.getType())) {
                gridView.setVisibility(GONE);
                expandButton.setVisibility(GONE);
                singleImageView.setVisibility(VISIBLE);
                mapView.setVisibility(GONE);
                Attachment each = data.get(0);
                ImageLoaderUtils.displayTransparentImage(singleImageView, each.getRemoteUri(), null);
            } else {
                if (data.size() == 1) {
                    gridView.setVisibility(GONE);
                    expandButton.setVisibility(GONE);
                    Attachment each = data.get(0);
                    // Passes this as the click listener, so a tap on the update view reaches
                    // onClick.
                    bindImage(singleImageView, mapView, each, expandKeys, listener, message, updateView, correctTipsTag, currentUserId, this, fromUserId);
                } else {
                    singleImageView.setVisibility(GONE);
                    mapView.setVisibility(GONE);

                    // With a message there is never an expand button; the grid becomes selectable
                    // once there are more than nine attachments.
                    if (message != null) {
                        expandButton.setVisibility(View.GONE);
                        gridView.setCheckable(false, false);
                        gridView.setSelectable(data.size() > 9, false);

                        // For type 1071 each description that is a JSON object is replaced in the
                        // shared attachment by its "name" member, e.g. {"name":"a.pdf","size":3}
                        // becomes a.pdf. A second pass sees plain text and leaves it as it is.
                        if ("1071".equals(message.getType())) {
                            gridView.setType(message.getType());
                            if (Utility.isNotEmpty(data)) {
                                // 描述为JSON时只显示其中的name
                                for (Attachment a : data) {
                                    String description = a.getDescription();
                                    if (JsonUtil.isJsonObjectText(description)) {
                                        a.setDescription(JsonUtil.getElement(JsonUtil.parseJson(description).getAsJsonObject(), "name").getAsString());
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a message the button label comes from this.expandKeys, not the
                        // parameter. For example, with 12 attachments and key "k" already in that
                        // list, the label is collapse and the grid is checkable.
                        gridView.setSelectable(false, false);
                        if (data.size() > 9 && expandKey != null) {
                            expandButton.setVisibility(View.VISIBLE);
                            if (this.expandKeys != null && this.expandKeys.contains(expandKey)) {
                                expandButton.setText(R.string.collapse);
                                gridView.setCheckable(true, false);
                            } else {
                                expandButton.setText(R.string.expand_more);
                                gridView.setCheckable(false, false);
                            }

                            this.expandKey2 = expandKey;
                        } else {
                            expandButton.setVisibility(View.GONE);
                        }
                    }

                    // The grid gets sender, type, user and this as its listener only when there is
                    // a message.
                    if (message != null) {
                        gridView.setFromUserId(fromUserId);
                        gridView.setMessageType(message.getType());
                        gridView.setUserId(currentUserId);

                        gridView.setListener(this);
                    }
                    gridView.setImages(data);
                    gridView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // A null or empty list hides every image view; the update view was already hidden
            // above.
            singleImageView.setVisibility(GONE);
            mapView.setVisibility(GONE);
            gridView.setVisibility(View.GONE);
            expandButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.expand) {
            toggleExpand();
        } else if (id == R.id.image_update_view) {
            // Opening the image screen stops silently if there is no message id, no images, an
            // out-of-range tag, a null attachment or an empty serialized message.
            if (message == null || StringUtils.isEmpty(message.getMsgId())) {
                return;
            }
            List<Attachment> images = message.getImages();
            if (images == null || images.isEmpty()) {
                return;
            }
            // The tag is unboxed from the Integer set by bindImage, so the view must carry an
            // Integer tag.
            int position = (int) v.getTag();
            if (position >= images.size()) {
                return;
            }
            Attachment attachment = images.get(position);
            if (attachment == null) {
                return;
            }
            String extraType = this.message.toJsonString();
            if (StringUtils.isEmpty(extraType)) {
                return;
            }
            context.startActivity(NormalActivity
                    .newMessageImagesIntent(context, extraType, true, position));
        } else {
            if (listener != null) {
                listener.onImageClick(this, v);
            }
        }
    }

    /**
     * The map, single image and grid are null-checked, but the expand button is not, so the layout
     * must contain R.id.expand. The update view gets its click listener per bind, not here.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mapView = (SingleImageView) findViewById(R.id.map_view);
        if (mapView != null) {
            mapView.setOnClickListener(this);
        }

        singleImageView = (ResizingImageView) findViewById(R.id.single);
        if (singleImageView != null) {
            singleImageView.setOnClickListener(this);
        }

        gridView = (ImagesGridView) findViewById(R.id.grid);
        if (gridView != null) {
            gridView.setInScrollContainer(true);
            gridView.setOnItemClickListener(this);
        }
        expandButton = (TextView) findViewById(R.id.expand);
        expandButton.setOnClickListener(this);

        updateView = findViewById(R.id.image_update_view);
        correctTipsTag = (TextView) findViewById(R.id.correct_tips_tag);
    }

    /**
     * Grid positions are passed through unchanged to the listener.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            listener.onImageItemClick(this, parent, view, position);
        }
    }

    /**
     * Stores the reference itself, so later toggles change the caller's list.
     */
    public void setExpandKeys(ArrayList<String> expandKeys) {
        this.expandKeys = expandKeys;
    }

    /**
     * Uses the grid found at inflation, so it works only after onFinishInflate.
     */
    public void setGridHorizontalSpacing(int spacing) {
        gridView.setHorizontalSpacing(spacing);
    }

    public void setGridVerticalSpacing(int spacing) {
        gridView.setVerticalSpacing(spacing);
    }

    /**
     * Takes an ImageActionListener, so it does not replace View.setOnClickListener; it only stores
     * the target that onClick and onItemClick call.
     */
    public void setOnClickListener(ImageActionListener listener) {
        this.listener = listener;
    }

    /**
     * 图片列表监听器
     */
    public interface ImageActionListener {
        /**
         * Position is the grid adapter position of the tapped item.
         */
        void onImageItemClick(ImagesView imagesView, AdapterView<?> parent, View view, int position);

        void onImageClick(ImagesView imagesView, View view);
    }

    /**
     * The same listener under the names the screens use.
     */
    public interface ImageClickListener extends ImageActionListener {
    }

    public interface OnImageClickListener extends ImageActionListener {
    }
}
