/*
 * Shows a full-screen, swipeable viewer for a list of images, with optional save, delete label,
 * index bar and long-press menu. In onActivityCreated the list comes from one of three sources
 * picked by the "type" argument: attachments of one message, photos of one chat conversation, or a
 * parcelable list passed in. ImagePagerAdapter then shows them through a small pool of reused
 * pinch-zoom views. onViewCreated must run first, because it finds the views that
 * onActivityCreated and the click, page and loading callbacks later use. Saving finds a readable
 * file, either the local copy or the image loader's disk-cache entry, and copies it to a new
 * timestamped path with FileCopyTask.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.PinchImageView;
import cn.soldalix.groups.utils.FileCopyTask;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.ImageUtils;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.PinchImageLoader;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.nostra13.universalimageloader.core.assist.FailReason;

import java.io.File;
import java.util.ArrayList;

@FragmentName("ViewImagesFragment")
public class ViewImagesFragment extends BaseFragment implements
        View.OnClickListener, ViewPager.OnPageChangeListener, com.nostra13.universalimageloader.core.listener.ImageLoadingListener, View.OnLongClickListener, OptionPicker.OnOptionSelectedListener {
    /**
     * Carries what parseCursor reads: the image list, plus the position of the row whose message
     * id matched, or -1 when none matched or no id was given.
     */
    private class QueryResult {
        private ArrayList<ViewImage> images;
        private int selectedIndex = -1;

        public ArrayList<ViewImage> getImages() {
            return images;
        }

        public void setSelectedIndex(int index) {
            this.selectedIndex = index;
        }

        public void setImages(ArrayList<ViewImage> images) {
            this.images = images;
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }
    }

    /**
     * Columns are read by position in parseCursor (0 remote uri through 6 message id), so
     * reordering or inserting entries here shifts every field parseCursor fills.
     */
    protected static final String[] IMAGE_PROJECTION = new String[] {
            "Attachment.rUri", // 0 远程uri
            "Attachment.lUri", // 1 本地uri
            "Attachment._id", // 2 附件id
            "Attachment.name", // 3 附件名称
            "Attachment.size", // 4 附件大小
            "Attachment.hasO",
            "Attachment.msgId" /*6 消息Id*/
    };

    /**
     * Pages share the fragment's own image list, so clearing that list in onDestroyView also
     * empties this adapter. Item views are pooled and never removed from the container, which is
     * why destroyItem does nothing.
     */
    private static class ImagePagerAdapter extends PagerAdapter {

        private ArrayList<ViewImage> images;
        private ArrayList<View> itemViews;
        private ArrayList<PinchImageView> pinchImageViews;

        private Context context;
        private LayoutInflater inflater;

        private View.OnClickListener clickListener;
        private View.OnLongClickListener longClickListener;

        private com.nostra13.universalimageloader.core.listener.ImageLoadingListener loadingListener;
        private BaseFragment fragment;

        public ImagePagerAdapter(Context context, Fragment fragment, ArrayList<ViewImage> images,
                                 View.OnClickListener clickListener,
                                 View.OnLongClickListener lClickListener) {
            super();
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.images = images;
            this.fragment = (BaseFragment)fragment;
            this.clickListener = clickListener;
            this.longClickListener = lClickListener;
        }

        /**
         * Size of the view pool; page positions are folded onto it with modulo, so positions 2, 7
         * and 12 all use the same item view.
         */
        private static final int MAX_SIZE = 5;

        /**
         * Grows the pool lazily up to the slot this position needs, for example position 3 on an
         * empty pool inflates slots 0 through 3. Each pinch view gets a PositionImageViewAware
         * tag, which release later uses to cancel its display task. With the pager's offscreen
         * limit of 1, at most three pages are alive at once, so two live pages never land in the
         * same one of the five slots.
         */
        private View obtainItemView(ViewGroup container, int position) {
            int idx = position % MAX_SIZE;
            if (itemViews == null) {
                itemViews = new ArrayList<View>();
            }
            if (pinchImageViews == null) {
                pinchImageViews = new ArrayList<PinchImageView>();
            }
            if (itemViews.size() <= idx) {
                for (int i = itemViews.size(); i <= idx; i++) {
                    View view = inflater.inflate(R.layout.view_images_pinch_item, container, false);
                    PinchImageView pinchImageView = (PinchImageView) view.findViewById(R.id.image);
                    pinchImageView.setTag(new PinchImageLoader.PositionImageViewAware(pinchImageView));
                    if (clickListener != null) {
                        pinchImageView.setOnClickListener(clickListener);
                    }
                    if (longClickListener != null) {
                        pinchImageView.setOnLongClickListener(longClickListener);
                    }
                    pinchImageViews.add(pinchImageView);
                    itemViews.add(view);
                }
            }
            return itemViews.get(idx);
        }

        /**
         * Cancels pending loads and drops bitmaps for every pooled pinch view, then empties both
         * pools; obtainItemView would inflate fresh views if called again.
         */
        public void release() {
            if (pinchImageViews != null) {
                for (PinchImageView imageView : pinchImageViews) {
                    PinchImageLoader.PositionImageViewAware tag = (PinchImageLoader.PositionImageViewAware) imageView.getTag();
                    if (tag != null) {
                        ImageLoaderUtils.cancelDisplayTask(tag);
                    }
                    imageView.setImageBitmap(null);
                }
                pinchImageViews.clear();
            }
            if (itemViews != null) {
                itemViews.clear();
            }
        }

        @Override
        public int getCount() {
            return images != null ? images.size() : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A pooled view stays attached after its first use, so it is added only when it has no
            // parent yet; adding it twice would throw.
            View view = obtainItemView(container, position);
            ViewParent parent = view.getParent();
            if (parent == null) {
                container.addView(view);
            }
            // The item view's tag holds its PinchImageLoader, separate from the pinch view's own
            // tag. The loader is created once per pooled view and then reused for whichever
            // position lands in that slot.
            PinchImageLoader loader = (PinchImageLoader) view.getTag();
            if (loader == null) {
                loader = new PinchImageLoader(view, context, fragment);
                loader.setListener(loadingListener);
                view.setTag(loader);
            }
            // Loads with false here; loadDeferredImage in setPrimaryItem runs once this page
            // becomes the current one.
            loader.showImage(images.get(position), false);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public void setLoadingListener(com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener) {
            loadingListener = listener;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        /**
         * Track the page last made primary, so repeated setPrimaryItem calls for the same position
         * are skipped and the page being left can be reset.
         */
        private View currentPrimaryItem;
        private int currentPosition = -1;

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {

            if (position == currentPosition) {
                return;
            }

            // Resets the zoom of the page being left, so swiping back to it shows it at normal
            // scale.
            if (currentPrimaryItem != null && currentPrimaryItem != object) {
                PinchImageLoader loader = (PinchImageLoader) currentPrimaryItem.getTag();
                if (loader != null) {
                    PinchImageView pinchImageView = loader.getPinchImageView();
                    if (pinchImageView != null) {
                        pinchImageView.reset();
                    }
                }
            }

            currentPosition = position;
            View view = (View) object;
            currentPrimaryItem = view;

            super.setPrimaryItem(container, position, object);
            // Assumes instantiateItem has already put a loader on this view's tag; a view without
            // one would throw here.
            PinchImageLoader loader = (PinchImageLoader) view.getTag();
            loader.loadDeferredImage();
        }

    }

    private View titleBarWrapper;
    private ViewPager viewPager;
    private ImagePagerAdapter imagePagerAdapter;

    private TextView countText;

    private Button saveButton;

    /**
     * Picks the image source in onActivityCreated: 1 for one message's attachments, 2 for a chat's
     * photos, anything else for a list passed in the arguments.
     */
    private int type = 0;
    // 如果从音视频过来的， 需要设置横屏显示
    private boolean fromVideoChat;

    private ArrayList<ViewImage> images;

    private boolean enableSave;
    private boolean showIndexBar;

    private boolean deleteEnabled;
    private boolean finishOnClick;
    private boolean finishOnDownloadOk;
    private boolean longClickable;

    private OptionPicker popupMenu;
    private ViewImage currentImage;
    private String currentImagePath;

    @Override
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_images, container, false);
    }

    @Override
    public void onOptionSelected(OptionPicker menu, OptionPicker.OptionItem item) {
        switch (item.getId()) {
            // Only option id 1 (save) leads to any action here.
            case 1: {

                // Storage and file existence are checked again because time may pass between
                // opening the menu in onLongClick and choosing an option.
                if (!FileUtil.isExternalStorageMounted()) {
                    showLongToast(R.string.sdcard_not_found);
                    return;
                }

                if (currentImagePath != null && currentImage != null) {
                    File file = new File(currentImagePath);
                    if (file.exists()) {
                        saveImage(file, currentImage);
                    }
                }
                break;
            }
        }
    }

    // 图片加载回调
    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // Only set when exactly one image is shown, so the first completed load hides the title
        // bar.
        if (finishOnDownloadOk) {
            setTitleBarVisible(false);
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }

    @Override
    protected boolean setTitleBarColor(View view, int color) {

        // A positive value is added to the wrapper's top padding and a fixed title bar drawable is
        // used; zero or negative falls back to the base class.
        if (color > 0) {
            view = view.findViewById(R.id.title_bar_wrapper);
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + color,
                    view.getPaddingRight(), view.getPaddingBottom());
            view.setBackgroundResource(R.drawable.bg_title_bar);
            return true;
        }

        return super.setTitleBarColor(view, color);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        int currentIndex = 0;
        if (bundle != null) {
            // Stays false when the argument is absent; onResume reads it to force landscape.
            fromVideoChat = bundle.getBoolean("from_vc", false);
            type = bundle.getInt("type", 0);
            if (1 == type) {
                String msgId = bundle.getString("msg_id");
                Cursor cursor = null;
                QueryResult previewImages = null;
                // Reads the photo attachments of one message for the current user, ordered by aId.
                // The cursor is closed in finally even if parsing throws.
                try {
                    cursor = getActivity().getContentResolver().query(ClassTreeContract.AttaUris.attaUri,
                            IMAGE_PROJECTION, "msgId=? AND type=? AND userId=?",
                            new String[]{msgId, "photo", getCurrentUserId()}, "aId ASC");
                    previewImages = parseCursor(cursor, null);
                } finally {
                    ContentQueries.close(cursor);
                }
                if (previewImages != null) {
                    images = previewImages.getImages();
                }
                if (images != null && !images.isEmpty()) {
                    // A "curr_id" argument wins over "curr_index". indexOfImage returns the list
                    // size when no attachment matches, and the range check further down turns that
                    // into 0.
                    if (bundle.containsKey("curr_id")) {
                        long currId = bundle.getLong("curr_id", 0);
                        currentIndex = indexOfImage(images, currId);
                    } else {
                        currentIndex = bundle.getInt("curr_index", 0);
                    }
                }
            } else if (2 == type) {
                String sessionType = bundle.getString("im_session_type");
                String withUserId = bundle.getString("with_user_id");
                String sessionId = bundle.getString("im_session_id");
                String msgId =  bundle.getString("im_curr_msg_id");
                String userId = getCurrentUserId();
                Uri uri;
                // One session type reads from a URI with the partner's id appended; every other
                // session type reads the general chat URI.
                if ("1008".equals(sessionType)) {
                    uri = Uri.withAppendedPath(ClassTreeContract.ImUris.imGnoAUri, withUserId);
                } else {
                    uri = ClassTreeContract.ImUris.imAUri;
                }

                StringBuilder selection = new StringBuilder();
                ArrayList<String> args = new ArrayList<String>();
                // The selection is built in pieces, and each "?" is matched by one add to args in
                // the same order, so a new condition must append its text and its arguments
                // together.
                selection.append("(IMMsg.cId=? OR ");
                args.add(withUserId);

                // With a known session id it is matched directly; otherwise a subquery looks up
                // the session for this partner and user.
                if (!StringUtils.isEmpty(sessionId)) {
                    selection.append("IMMsg.sId=?)");
                    args.add(sessionId);

                } else {
                    selection.append("IMMsg.sId=(SELECT rsId FROM IMSession WHERE wuId=? AND userId=?))");
                    args.add(withUserId);
                    args.add(userId);
                }

                selection.append(" AND IMMsg.type IN (?,?)");
                args.add("photo");
                args.add("embeddedPhoto");

                selection.append(" AND Attachment.msgId IS NOT NULL");

                selection.append(" AND IMMsg.userId=?");
                args.add(userId);

                Cursor cursor = null;
                QueryResult previewImages = null;
                // Rows come sorted by time then row id, so the list follows the conversation.
                // parseCursor marks the first row whose message id equals the given one as
                // selected, or -1 if none does.
                try {
                    cursor = getActivity().getContentResolver().query(uri,
                            IMAGE_PROJECTION, selection.toString(),
                            args.toArray(new String[args.size()]), "IMMsg.rTime ASC,IMMsg._id ASC");
                    previewImages = parseCursor(cursor, msgId);
                } finally {
                    ContentQueries.close(cursor);
                }
                if (previewImages != null) {
                    images = previewImages.getImages();
                    currentIndex = previewImages.getSelectedIndex();
                }
            } else {
                images = bundle.getParcelableArrayList("images");
                currentIndex = bundle.getInt("curr_index", 0);
            }
            bundle.getInt("title_bar_strategy", 2);
            enableSave = bundle.getBoolean("save_enabled", false);
            // Defaults differ: tapping an image leaves unless told otherwise, while save, delete
            // and the index bar are off unless asked for.
            finishOnClick = bundle.getBoolean("exit_on_click", true);
            deleteEnabled = bundle.getBoolean("deleted_enabled", false);
            finishOnDownloadOk = bundle.getBoolean("finish_on_download_ok", false)
                    && (images != null && images.size() ==  1);
            showIndexBar = bundle.getBoolean("show_index_bar", false);
            longClickable = bundle.getBoolean("long_clickable", true);
            // Saving is offered through the long-press menu, so enabling save also turns long
            // press on.
            if (enableSave) {
                longClickable = true;
            }
        }

        // With nothing to show, or no arguments at all, the activity is finished right away.
        if (images == null || images.isEmpty()) {
            getActivity().finish();
            return;
        }

        // Set when any image has a local or a remote URI; in that case external storage must be
        // mounted, or the viewer shows a toast and closes.
        boolean hasLocalUri = false;
        for (ViewImage viewImage : images) {
            if (viewImage.getLocalUri() != null || viewImage.getRemoteUri() != null) {
                hasLocalUri = true;
                break;
            }
        }

        if (hasLocalUri && !FileUtil.isExternalStorageMounted()) {
            showLongToast(R.string.sdcard_not_found);
            finishCurrent();
            return;
        }

        // When save is off but delete is on, the right title button is relabelled as delete; its
        // click then goes to finishActivity.
        if (!enableSave && deleteEnabled) {
            saveButton.setText(R.string.delete);
            saveButton.setVisibility(View.VISIBLE);
        }

        setTitleBarVisible(false);

        // Out-of-range indexes fall back to the first image, for example -1 from parseCursor when
        // no message matched, or a "curr_id" that was not found.
        if (currentIndex <= 0 || currentIndex >= images.size()) {
            currentIndex = 0;
        }

        // The fragment is the click listener for every image and the loading listener. It is
        // passed as long-click listener only when long press is enabled, so the pinch views get no
        // long-click handler otherwise.
        imagePagerAdapter = new ImagePagerAdapter(getActivity(), this, images, this,
                (longClickable ? this : null));
        imagePagerAdapter.setLoadingListener(this);
        viewPager.setAdapter(imagePagerAdapter);
        viewPager.setCurrentItem(currentIndex);

        // The index bar's visibility must be set before updateIndicator, which writes to it only
        // when it is visible.
        if (showIndexBar && images != null && !images.isEmpty()) {
            countText.setVisibility(View.VISIBLE);
        } else {
            countText.setVisibility(View.GONE);
        }
        updateIndicator(currentIndex);
        KeyboardUtils.hideSoftInput(getActivity().getWindow());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Clicks come from the back button, the right title button and every pooled image view.
        if (id == R.id.title_left_img_btn) {
            finishCurrent();
        } else if (id == R.id.title_right_btn) {
            if (enableSave) {
                saveCurrentImage();
            } else if (deleteEnabled) {
                finishActivity();
            }

        } else if (id == R.id.image) {
            // An image click after the fragment is detached is ignored, since popFragment needs
            // its activity.
            if (!isAdded()) {
                return;
            }

            popFragment();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (imagePagerAdapter != null) {
            imagePagerAdapter.release();
        }
        if (images != null) {
            images.clear();
            images = null;
        }
        if (popupMenu != null) {
            popupMenu.destroy();
            popupMenu = null;
        }
    }

    @Override
    public synchronized boolean onLongClick(final View v) {

        if (popupMenu != null && popupMenu.isShowing()) {
            return false;
        }

        if (images == null || images.isEmpty()) {
            return false;
        }

        ViewImage viewImage = images.get(viewPager.getCurrentItem());
        if (viewImage == null) {
            return false;
        }

        // The local URI wins when that file exists; otherwise the image loader's disk cache is
        // searched by the full remote URL, and only while external storage is mounted.
        String localPath = null;
        String uri = viewImage.getLocalUri();
        if (!StringUtils.isEmpty(uri)) {
            File file = new File(uri);
            if (file.exists()) {
                localPath = file.getPath();
            }
        }
        if (localPath == null) {
            String remoteUri = viewImage.getRemoteUri();
            if (!StringUtils.isEmpty(remoteUri) && FileUtil.isExternalStorageMounted()) {

                com.nostra13.universalimageloader.cache.disc.DiskCache config = ImageLoaderUtils.getImageLoader().getDiskCache();
                // 本地查找
                File file = com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(ApiUrls.getFullUrl(remoteUri), config);
                if (file != null && file.exists()) {
                    localPath = file.getPath();
                }
            }
        }

        if (popupMenu != null) {
            popupMenu.dismiss();
        }
        ArrayList<OptionPicker.OptionItem> options = new ArrayList<OptionPicker.OptionItem>();
        if (localPath != null && enableSave) {
            options.add(OptionPicker.createItem(popupMenu, 1, getString(R.string.save)));
        }
        if (type == 1) {
            options.add(OptionPicker.createItem(popupMenu, 2, getString(R.string.report)));
        }

        if (options.isEmpty()) {
            return false;
        }

        // Saved for onOptionSelected, which runs later and must save the image the menu was opened
        // for even if the page has changed.
        currentImage = viewImage;
        currentImagePath = localPath;
        if (popupMenu == null) {
            popupMenu = new OptionPicker(getActivity());
            popupMenu.setOnOptionSelectedListener(this);
        }
        popupMenu.setItems(options);
        popupMenu.show();

        return true;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        updateIndicator(position);
    }

    // 更新指示器
    private void updateIndicator(int index) {
        if (images != null) {
            UIAction.setTitleText(this, String.format("%d/%d", (index + 1), images.size()));
        }
        if (countText.getVisibility() == View.VISIBLE && Utility.isNotEmpty(images)) {
            countText.setText(getString(R.string.remain_count_fmt, (index + 1), images.size()));
        }
    }

    /**
     * Returns the position of the first image with the given attachment id, or the list size when
     * none matches, for example 3 for a three-image list without that id.
     */
    private static int indexOfImage(ArrayList<ViewImage> images, long id) {
        int result = 0;
        if (images != null && !images.isEmpty()) {
            for (ViewImage image : images) {
                if (image.getAttachmentId() == id) {
                    break;
                }
                result++;
            }
        }
        return result;
    }

    private QueryResult parseCursor(Cursor cursor, String msgId) {
        QueryResult previewImages = null;
        // Returns null for a null or empty cursor, so callers keep the previous list and index.
        if (cursor != null && cursor.getCount() > 0) {
            previewImages = new QueryResult();
            ArrayList<ViewImage> imgs = new ArrayList<ViewImage>();
            boolean calculateCurrIndex = (msgId != null);
            int selectedIndex = -1;
            int pos = 0;
            while (cursor.moveToNext()) {
                String uri = cursor.getString(0);
                String localUri = cursor.getString(1);
                long id = cursor.getLong(2);
                String name = cursor.getString(3);
                long size = cursor.getLong(4);
                String hasO = cursor.getString(5);
                ViewImage image = new ViewImage(localUri, uri, id);
                image.setFileName(name);
                image.setSize(size);
                image.setHasOriginal(hasO);
                imgs.add(image);
                // Only the first match is kept: selectedIndex stops changing once it is no longer
                // -1.
                if (calculateCurrIndex && selectedIndex == -1 && StringUtils.equals(msgId, cursor.getString(6))) {
                    selectedIndex = pos;
                }
                pos++;
            }
            previewImages.setImages(imgs);
            previewImages.setSelectedIndex(selectedIndex);
        }
        return previewImages;
    }

    /**
     * Does nothing unless delete is enabled and the current page has an image.
     */
    private void finishActivity() {

        if (!deleteEnabled) {
            return;
        }

        if (images == null || images.isEmpty()) {
            return;
        }

        int i = viewPager.getCurrentItem();
        ViewImage currentImage = images.get(i);
        if (currentImage == null) {
            return;
        }
    }

    /**
     * Tries the local file first and then the disk-cache copy of the remote image; if neither
     * exists it returns quietly, with no message.
     */
    private void saveCurrentImage() {

        if (!enableSave) {
            return;
        }

        if (images == null || images.isEmpty()) {
            return;
        }

        int i = viewPager.getCurrentItem();
        ViewImage currentImage = images.get(i);
        if (currentImage == null) {
            return;
        }

        if (!FileUtil.isExternalStorageMounted()) {
            showLongToast(R.string.sdcard_not_found);
            return;
        }

        String localUri = currentImage.getLocalUri();
        if (!StringUtils.isEmpty(localUri)) {
            File file = new File(localUri);
            if (file.exists()) {
                saveImage(file, currentImage);
                return;
            }
        }

        String uri = currentImage.getRemoteUri();

        if (StringUtils.isEmpty(uri)) {
            return;
        }

        com.nostra13.universalimageloader.cache.disc.DiskCache config = ImageLoaderUtils.getImageLoader().getDiskCache();
        // 本地查找
        File file = com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(ApiUrls.getFullUrl(uri), config);

        if (file == null || !file.exists()) {
            return;
        }
        saveImage(file, currentImage);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces landscape each time the fragment resumes when the viewer was opened from a video
        // call.
        if (fromVideoChat) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            KeyboardUtils.hideSoftInput(getActivity().getWindow());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleBarWrapper = view.findViewById(R.id.title_bar_wrapper);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        viewPager.addOnPageChangeListener(this);
        // Keeps one page on each side alive, which keeps live pages within the five-view pool.
        viewPager.setOffscreenPageLimit(1);
        // The right title button starts as "save"; onActivityCreated may relabel it as delete.
        saveButton = UIAction.setRightTitleButton(view, R.string.save, this);
        countText = (TextView) view.findViewById(R.id.count);
    }

    private void setTitleBarVisible(boolean visible) {
        titleBarWrapper.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The extension comes from the image's stored file name, then from the source file's name, and
     * falls back to "png", so the copy always has one. Files over 1,024,000 bytes get a progress
     * dialog; smaller ones copy without one.
     */
    private void saveImage(File image, ViewImage currentImage) {
        String ext = getFileExtension(currentImage.getFileName());
        if (StringUtils.isEmpty(ext)) {
            ext = getFileExtension(image.getName());
        }
        if (StringUtils.isEmpty(ext)) {
            ext = "png";
        }
        boolean showProgress = image.length() > 1024000L;
        FileCopyTask fileCopyTask = new FileCopyTask(getActivity());
        if (showProgress) {
            fileCopyTask.setShowDialog(true);
            fileCopyTask.setMessage(getString(R.string.saving_image));
        }
        String filePath = ImageUtils.createTimestampedImagePath(ext);
        fileCopyTask.copyFile(image.getPath(), filePath,
                getString(R.string.saved_image_path, filePath));
    }

    /**
     * Returns the text after the last dot, or null when there is no dot or the only dot comes
     * first. "a.b.JPG" gives "JPG", ".nomedia" gives null, and "name." gives an empty string,
     * which saveImage treats as missing.
     */
    private static String getFileExtension(String filePath) {
        String extension = null;
        if (filePath != null) {
            filePath = filePath.trim();
            int index = filePath.lastIndexOf('.');
            if (index > 0) {
                extension = filePath.substring(index + 1);
            }
        }
        return extension;
    }

    /**
     * Leaves through the activity's back handling only when tapping is set to exit; otherwise a
     * tap on the image does nothing.
     */
    protected void popFragment() {
        if (finishOnClick) {
            getActivity().onBackPressed();
        }
    }
}
