/*
 * Lays out the photos passed in the arguments in one of eleven template layouts, lets the user
 * swap two photos by dragging one onto another slot or replace one through the image picker, then
 * saves the composed view as a PNG, uploads it and publishes a group message that points at the
 * uploaded file. onCreate reads the arguments, onViewCreated inflates the template chosen by
 * position and collects its slots, and onActivityCreated loads one path into each slot and
 * registers this fragment as its listener. Slot rectangles reported through onLocationReady are
 * what the drag callbacks hit-test against. selectedPaths, imageViews and rects are all indexed by
 * slot, and selectedIndex links the tap, drag, menu and picker-result steps. The OK button starts
 * the chain: capture, write the file, upload (reply 768), send the message (reply 1026 or 1027),
 * then finish.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.FileResp;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.SelectImages;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.ScaleImageView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@FragmentName("PublishPhotoFragment")
public class PublishPhotoFragment extends BaseFragment implements View.OnClickListener, ScaleImageView.ScaleListener, OptionPicker.OnOptionSelectedListener, ScaleImageView.SwapListener {

    private String groupNumber;
    private String messageType;
    private int position;
    /**
     * Index i holds the path shown in slot i; swaps and replacements edit this list in place so it
     * stays aligned with imageViews.
     */
    private ArrayList<String> selectedPaths;

    private ArrayList<ScaleImageView> imageViews;
    /**
     * Slot bounds by slot id, filled lazily by onLocationReady; null until the first slot reports,
     * which never happens when the template has a single slot.
     */
    private ArrayList<PhotoRect> rects;
    private WindowManager windowManager;
    private WindowManager.LayoutParams dragParams;
    private ImageView dragImage;
    /**
     * -1 means no slot chosen. Set by onSwap or by onDragStart's hit test and read by onDrop and
     * onActivityResult; nothing resets it after a drop or replacement.
     */
    private int selectedIndex = -1;

    /**
     * Built once on first use and reused; onDestroyView dismisses it and clears the field.
     */
    private OptionPicker popupMenu;
    private FileTransferManager transportService;
    private View rootView;

    /**
     * The drawing cache is built, and the returned bitmap is created from its full width and
     * height before the cache is destroyed.
     */
    public static Bitmap captureView(Activity activity, View view) {
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();

        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
        view.destroyDrawingCache();
        return newBitmap;
    }

    /**
     * ensureHandler runs before the upload starts. The WeakRefResponseListener routes the reply
     * back into handleResponse, whose case 768 reads the request data as upload form data.
     */
    private void submitPhoto(@Nullable String path) {
        showLoadingWithId(R.string.submitting_data, false);
        ensureHandler();
        FileTransferManager transportService = popFragment();
        transportService.upload(path, null, null, null, new WeakRefResponseListener(this));
    }

    /**
     * Fetches the FileTransferManager for the activity on first call and caches it in the field,
     * so later uploads reuse the same instance.
     */
    protected FileTransferManager popFragment() {
        if (transportService == null) {
            transportService = FileTransferManager.getInstance(getActivity());
        }
        return transportService;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.title_right_img_btn:
                // Only rootView is captured, so the title bar with its buttons is not part of the
                // saved image.
                Bitmap bitmap = captureView(getActivity(), rootView);
                if (bitmap == null)
                    return;
                String imageDir = MGApp.getImageDir().getAbsolutePath();
                // The name is the current time in milliseconds plus ".png", for example
                // 1700000000000.png inside the image directory.
                File file = new File(imageDir + "/" + System.currentTimeMillis() + ".png");
                if (!file.exists()) {
                    // mkdirs on the full file path creates the image directory and also a
                    // directory named like the file. The exists check below deletes that empty
                    // directory, so FileOutputStream can then create a regular file at the same
                    // path.
                    file.mkdirs();
                }
                if (file.exists()) {
                    file.delete();
                }
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    // PNG is lossless, so Android ignores the quality value of 40 for this format.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 40, out);
                    out.flush();
                    out.close();
                    if (!bitmap.isRecycled())
                        bitmap.recycle();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                submitPhoto(file.getPath());
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must not be null here. position defaults to 0, which picks the single-slot
        // template.
        Bundle bundle = getArguments();
        bundle.getString("group_id");
        bundle.getString("group_number");
        groupNumber = bundle.getString("group_number");
        selectedPaths = bundle.getStringArrayList("selected_paths");
        position = bundle.getInt("position", 0);
        messageType = bundle.getString("message_type");

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.publish_temple_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        // This container is what captureView turns into the uploaded image.
        rootView = view.findViewById(R.id.root_view);

        imageViews = new ArrayList<>();
        FrameLayout floatingLayout = null;
        // Slot counts per position: 0, 7, 9 and 10 give 1; 1 gives 2; 2 and 8 give 3; 3, 4 and 5
        // give 4; 6 gives 8. Any other value inflates nothing, leaving imageViews empty, so
        // onActivityCreated finishes the fragment.
        switch (position) {
            case 0:
                // Every template exposes its slots as temple_1 to temple_N and an overlay as
                // floating_layout, so the lookups only differ by stub id and slot count.
                View temple0 = ((ViewStub)view.findViewById(R.id.photo_templet_one)).inflate();
                imageViews.add((ScaleImageView) temple0.findViewById(R.id.temple_1));
                floatingLayout = (FrameLayout) temple0.findViewById(R.id.floating_layout);
                break;
            case 1: {
                View temple2 = ((ViewStub) view.findViewById(R.id.photo_templet_two)).inflate();
                imageViews.add((ScaleImageView) temple2.findViewById(R.id.temple_1));
                imageViews.add((ScaleImageView) temple2.findViewById(R.id.temple_2));
                floatingLayout = (FrameLayout) temple2.findViewById(R.id.floating_layout);
            }
                break;
            case 2: {
                View temple3 = ((ViewStub) view.findViewById(R.id.photo_templet_three)).inflate();
                imageViews.add((ScaleImageView) temple3.findViewById(R.id.temple_1));
                imageViews.add((ScaleImageView) temple3.findViewById(R.id.temple_2));
                imageViews.add((ScaleImageView) temple3.findViewById(R.id.temple_3));
                floatingLayout = (FrameLayout) temple3.findViewById(R.id.floating_layout);
            }
                break;
            case 3: {
                View viewStub = ((ViewStub) view.findViewById(R.id.photo_templet_four)).inflate();
                imageViews.add((ScaleImageView) viewStub.findViewById(R.id.temple_1));
                imageViews.add((ScaleImageView) viewStub.findViewById(R.id.temple_2));
                imageViews.add((ScaleImageView) viewStub.findViewById(R.id.temple_3));
                imageViews.add((ScaleImageView) viewStub.findViewById(R.id.temple_4));
                floatingLayout = (FrameLayout) viewStub.findViewById(R.id.floating_layout);
            }
                break;
            case 4: {
                View temple5 = ((ViewStub) view.findViewById(R.id.photo_templet_five)).inflate();
                imageViews.add((ScaleImageView) temple5.findViewById(R.id.temple_1));
                imageViews.add((ScaleImageView) temple5.findViewById(R.id.temple_2));
                imageViews.add((ScaleImageView) temple5.findViewById(R.id.temple_3));
                imageViews.add((ScaleImageView) temple5.findViewById(R.id.temple_4));
                floatingLayout = (FrameLayout) temple5.findViewById(R.id.floating_layout);
            }
                break;
            case 5: {
                View viewStub = ((ViewStub) view.findViewById(R.id.photo_templet_six)).inflate();
                imageViews.add((ScaleImageView) viewStub.findViewById(R.id.temple_1));
                imageViews.add((ScaleImageView) viewStub.findViewById(R.id.temple_2));
                imageViews.add((ScaleImageView) viewStub.findViewById(R.id.temple_3));
                imageViews.add((ScaleImageView) viewStub.findViewById(R.id.temple_4));
                floatingLayout = (FrameLayout) viewStub.findViewById(R.id.floating_layout);
            }
                break;
            case 6: {
                View temple7 = ((ViewStub) view.findViewById(R.id.photo_templet_seven)).inflate();
                imageViews.add((ScaleImageView) temple7.findViewById(R.id.temple_1));
                imageViews.add((ScaleImageView) temple7.findViewById(R.id.temple_2));
                imageViews.add((ScaleImageView) temple7.findViewById(R.id.temple_3));
                imageViews.add((ScaleImageView) temple7.findViewById(R.id.temple_4));
                imageViews.add((ScaleImageView) temple7.findViewById(R.id.temple_5));
                imageViews.add((ScaleImageView) temple7.findViewById(R.id.temple_6));
                imageViews.add((ScaleImageView) temple7.findViewById(R.id.temple_7));
                imageViews.add((ScaleImageView) temple7.findViewById((R.id.temple_8)));
                floatingLayout = (FrameLayout) temple7.findViewById(R.id.floating_layout);
            }
                break;
            case 7: {
                View viewStub = ((ViewStub) view.findViewById(R.id.photo_templet_eight)).inflate();
                imageViews.add((ScaleImageView) viewStub.findViewById(R.id.temple_1));
                floatingLayout = (FrameLayout) viewStub.findViewById(R.id.floating_layout);
            }
                break;
            case 8: {
                View viewStub = ((ViewStub) view.findViewById(R.id.photo_templet_nine)).inflate();
                imageViews.add((ScaleImageView) viewStub.findViewById(R.id.temple_1));
                imageViews.add((ScaleImageView) viewStub.findViewById(R.id.temple_2));
                imageViews.add((ScaleImageView) viewStub.findViewById(R.id.temple_3));
                floatingLayout = (FrameLayout) viewStub.findViewById(R.id.floating_layout);
            }
                break;
            case 9: {
                View viewStub = ((ViewStub) view.findViewById(R.id.photo_templet_ten)).inflate();
                imageViews.add((ScaleImageView) viewStub.findViewById(R.id.temple_1));
                floatingLayout = (FrameLayout) viewStub.findViewById(R.id.floating_layout);
            }
                break;
            case 10: {
                // single photo template without the floating overlay
                View temple1 = ((ViewStub) view.findViewById(R.id.photo_templet_one)).inflate();
                imageViews.add((ScaleImageView) temple1.findViewById(R.id.temple_1));
                floatingLayout = (FrameLayout) temple1.findViewById(R.id.floating_layout);
                floatingLayout.setVisibility(View.GONE);
            }
                break;
        }

        // The overlay is made non-clickable so it does not handle clicks itself. The null check
        // covers positions outside 0 to 10, where no template was inflated.
        if (floatingLayout != null) {
            floatingLayout.setClickable(false);
        }
        // Used by the drag callbacks to add, move and remove the floating drag image.
        windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    protected
    @Nullable
    View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.publish_photo, container, false);
    }

    @Override
    public void onSwap(int index) {
        selectedIndex = index;
        if (selectedIndex != -1 && selectedIndex < imageViews.size()) {
            showPopup();
        }
    }

    @Override
    public void onLocationReady(int id, int[] location, int w, int h) {
        int x = location[0];
        int y = location[1];
        PhotoRect photoRect = new PhotoRect();
        photoRect.setX(x);
        photoRect.setY(y);
        photoRect.setWidth(w);
        photoRect.setHeight(h);
        if (rects == null) {
            rects = new ArrayList<PhotoRect>();
        }
        if (rects.size() > id) {
            rects.remove(id);
        }
        rects.add(id, photoRect);

    }

    @Override
    public void onDragStart(Bitmap bitmap, int x, int y) {
        // The overlay uses top-left gravity, so x and y are plain offsets. It is drawn at 55%
        // opacity, and being neither focusable nor touchable, touches keep going to the views
        // below it.
        dragParams = new WindowManager.LayoutParams();
        dragParams.format = PixelFormat.TRANSLUCENT;
        dragParams.gravity = Gravity.LEFT | Gravity.TOP;
        dragParams.x = x;
        dragParams.y = y;
        dragParams.alpha = 0.55f;
        dragParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        dragParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dragParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        // onDragEnd clears this field, so each drag normally gets a new ImageView.
        if (dragImage == null) {
            dragImage = new ImageView(getActivity());
        }
        dragImage.setImageBitmap(bitmap);
        windowManager.addView(dragImage, dragParams);


        // The hit test runs after the overlay is added, so the drag image appears even when no
        // slot bounds are known. A start point outside every slot leaves selectedIndex at its old
        // value.
        if (rects == null || rects.isEmpty()) return;
        int id = 0;
        for (PhotoRect rect : rects) {
            int sx = rect.getX();
            int sy = rect.getY();
            int w = rect.getWidth();
            int h = rect.getHeight();
            // Edges are inclusive, so a point on the border shared by two slots goes to the one
            // earlier in the list.
            if (x >= sx && x <= sx + w &&
                    y >= sy && y <= sy + h) {
                selectedIndex = id;
                return;
            }
            id++;
        }

    }

    @Override
    public void onDragMove(int x, int y) {
        dragParams.x = x;
        dragParams.y = y;
        windowManager.updateViewLayout(dragImage, dragParams);
        // Highlights the slot under the pointer. The break leaves id at the matching index;
        // without a match id ends equal to rects.size().
        int id = 0;
        for (PhotoRect rect : rects) {
            int sx = rect.getX();
            int sy = rect.getY();
            int w = rect.getWidth();
            int h = rect.getHeight();
            if (x >= sx && x <= sx + w &&
                    y >= sy && y <= sy + h) {
                imageViews.get(id).setdrawSelected(true);
                break;
            }
            id++;
        }
        // no photo area under the pointer
        if (id == rects.size()) return;
        if (imageViews == null || imageViews.isEmpty()) return;

        // Second pass: keeps only the hovered slot and the drag source highlighted. For example,
        // with source 0 hovering over slot 2 of four, slots 0 and 2 are drawn selected and 1 and 3
        // are cleared.
        int ivId = 0;
        for (ScaleImageView imageView : imageViews) {
            if (id == ivId || ivId == selectedIndex) {
                imageView.setdrawSelected(true);
            } else {
                imageView.setdrawSelected(false);
            }
            ivId++;
        }


    }

    @Override
    public void onDrop(int x, int y) {
        // Does nothing unless slot bounds exist and a source slot was picked in onDragStart.
        if (rects == null || rects.isEmpty()) return;
        if (selectedIndex == -1) return;
        int id = 0;
        int targetSelectedIndex = -1;
        for (PhotoRect rect : rects) {
            int sx = rect.getX();
            int sy = rect.getY();
            int w = rect.getWidth();
            int h = rect.getHeight();
            if (x >= sx && x <= sx + w &&
                    y >= sy && y <= sy + h) {
                targetSelectedIndex = id;
                break;
            }
            id++;
        }

        // Highlights are cleared before the target checks, so a drop outside all slots or onto the
        // source still removes them.
        if (imageViews != null && !imageViews.isEmpty()) {
            for (ScaleImageView imageView : imageViews) {
                imageView.setdrawSelected(false);
            }
        }

        if (targetSelectedIndex == -1) return;
        if (targetSelectedIndex == selectedIndex) return;

        // Both paths are read before editing. Remove plus add at the same index acts as a set, so
        // with [A, B, C], source 0 and target 2, the list becomes [C, B, C] and then [C, B, A].
        String temp1 = selectedPaths.get(selectedIndex);
        String temp2 = selectedPaths.get(targetSelectedIndex);

        selectedPaths.remove(selectedIndex);
        selectedPaths.add(selectedIndex,temp2);

        selectedPaths.remove(targetSelectedIndex);
        selectedPaths.add(targetSelectedIndex,temp1);

        // Both slots reload from the updated list, so each view shows the path now stored at its
        // index.
        ScaleImageView image1 = imageViews.get(selectedIndex);
        ImageLoaderUtils.displayImageWithoutOptions(image1,
                selectedPaths.get(selectedIndex));

        ScaleImageView image2 = imageViews.get(targetSelectedIndex);
        ImageLoaderUtils.displayImageWithoutOptions(image2,
                selectedPaths.get(targetSelectedIndex));
    }

    @Override
    public void onDragEnd() {
        // Removing the overlay and nulling the field lets the next onDragStart build a fresh one;
        // all highlights are then cleared.
        if (dragImage != null) {
            windowManager.removeView(dragImage);
            dragImage = null;
        }
        if (imageViews != null && !imageViews.isEmpty()) {
            for (ScaleImageView imageView : imageViews) {
                imageView.setdrawSelected(false);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Path i goes to slot i. Paths beyond the slot count are skipped, and slots beyond the
        // path count get no image or listeners. An empty path list or a template with no slots
        // closes the fragment.
        if (selectedPaths != null && !selectedPaths.isEmpty()) {
            if (imageViews != null && !imageViews.isEmpty()) {
                int id = 0;
                for (String path : selectedPaths) {
                    if (imageViews.size() > id) {
                        ScaleImageView imageView = imageViews.get(id);
                        if (imageView != null) {
                            ImageLoaderUtils.displayImageWithoutOptions(
                                    imageView, path);
                            imageView.setSwapListener(this);
                            // With one slot no position listener is registered, so there is no
                            // other slot to drag onto. The break also ends the loop, since the
                            // remaining paths have no slot.
                            if (imageViews.size() == 1) {
                                break;
                            }
                            // Registers the slot with its id so it can report its bounds to
                            // onLocationReady.
                            imageView.setListener(id, this);

                        }
                    }
                    id++;

                }
            } else {
                finishCurrent();
            }

        } else {
            finishCurrent();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arriving after the fragment is detached are ignored.
        if (!isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Request code 1 is the picker started from onOptionSelected. Any other OK result that
            // carries data is consumed here without reaching super.
            if (requestCode == 1) {
                String[] paths = data.getStringArrayExtra("selected_paths");
                if (paths != null && paths.length > 0) {
                    String path = paths[0];
                    if (StringUtils.isEmpty(path)) {
                        return;
                    }
                    // Only the first returned path is used, and only when a slot was chosen
                    // through onSwap or a drag.
                    if (selectedIndex == -1) {
                        return;
                    }
                    //替换后列表中的图片
                    selectedPaths.remove(selectedIndex);
                    // Remove then add at the same index replaces that slot's path, keeping the
                    // list aligned with the views.
                    selectedPaths.add(selectedIndex,path);
                    ScaleImageView imageView = imageViews.get(selectedIndex);
                    ImageLoaderUtils.displayImageWithoutOptions(imageView, path);
                }
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isNormalActivity() {
        return false;
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies that arrive after the fragment is detached are dropped, and the loading dialog
        // is left as is.
        if (!isAdded()) {
            return;
        }
        Request request = response.getRequestInfo();
        final int requestId = request.getRequestId();
        switch (requestId) {
            case 768:
                FileResp fileResp = (FileResp) response.getData();
                // Upload reply. On code 1 with a file id, the loading dialog stays up while the
                // message is sent, and the form data key is passed as the local path for the
                // file's name and size. A missing id or any other code ends the flow with a
                // message.
                if (fileResp != null && fileResp.getCode() == 1) {
                    FileResp.FileInfo fileInfo = fileResp.getFile();
                    if (fileInfo == null || StringUtils.isEmpty(fileInfo.getId())) {
                        showShortToast(R.string.action_failed);
                        dismissProgress();
                        return;
                    }
                    FileTransferManager.UploadFormData formData = (FileTransferManager.UploadFormData) request.getData();
                    sendPhotoMessage(formData.getKey(), fileInfo.getId());
                } else {
                    dismissProgress();
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            case 1026:
            // Replies 1026 and 1027 end the flow: the dialog closes, and the fragment finishes on
            // code 1 or shows the server message otherwise.
            case 1027: {
                dismissProgress();
                MessageResp messageResp = (MessageResp) response.getData();
                if (messageResp == null || messageResp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                } else {
                    finishCurrent();
                }
                break;
            }
            default:
                // Every other request id goes to the base fragment.
                super.handleResponse(response);
        }
    }

    private void sendPhotoMessage(String path, String mediaId) {
        // Builds the group message with a random reference id, then sender and user details for
        // the current user in this group.
        Message message = new Message();
        message.setRefId(MessageManager.randomId());
        Utility.fillSenderInfo(message);
        message.setGroupNumber(groupNumber);
        Utility.fillUserInfo(getActivity(), message, groupNumber, getCurrentUserId());

        // The type becomes "1132" only when the incoming message type is "1173"; otherwise it is
        // left as set above.
        if ("1173".equals(messageType)) {
            message.setType("1132");
        }
        List<Media> medias = new ArrayList<Media>();
        Media media = new Media();
        media.setFileId(mediaId);
        // Name and size come from the local file; File.length gives the size in bytes, or 0 if the
        // file no longer exists.
        File file = new File(path);
        media.setFileName(file.getName());
        media.setType("photo");
        media.setSize(String.valueOf(file.length()));
        media.setSort("1");
        medias.add(media);
        message.setMedias(medias);
        MessageManager.getInstance(getActivity().getApplicationContext()).
                publishGroupMessage2(message, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    /**
     * Holds one slot's x and y from the location array passed to onLocationReady, plus its width
     * and height, for the drag hit tests.
     */
    public class PhotoRect {
        private int x;
        private int y;
        private int width;
        private int height;

        public int getHeight() {
            return height;
        }

        public void setHeight(int h) {
            height = h;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int w) {
            width = w;
        }

        public int getX() {
            return x;
        }

        public void setX(int mx) {
            x = mx;
        }

        public int getY() {
            return y;
        }

        public void setY(int my) {
            y = my;
        }
    }

    @Override
    public void onDestroyView() {
        // The picker is dismissed so no window stays open after the view is gone. Clearing the
        // field makes showPopup build a new one next time.
        super.onDestroyView();
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
    }

    private void showPopup() {
        // Does nothing without a chosen slot or while the menu is already showing. The menu is
        // built once, with option 1 to replace and option 2 to cancel.
        if (selectedIndex == -1) return;
        if (popupMenu != null && popupMenu.isShowing()) {
            return;
        }
        if (popupMenu == null) {
            popupMenu = new OptionPicker(getActivity());
            popupMenu.setOnOptionSelectedListener(this);
            popupMenu.addOption(1, R.string.photo_replace_menu);
            popupMenu.addOption(2, R.string.cancel);
        }
        popupMenu.show();
    }

    @Override
    public void onOptionSelected(OptionPicker popupMenu, OptionPicker.OptionItem item) {
        // Events from any other picker are ignored. Option 1 opens the image picker with capture
        // enabled and a limit of one image; request code 1 matches the check in onActivityResult.
        // Option 2 needs no handling here.
        if (popupMenu == this.popupMenu) {
            if(item.getId() == 1){
                Intent intent = SelectImages.createIntent(getActivity());
                SelectImages.setCaptureEnabled(intent, true);
                SelectImages.setMaxCount(intent, 1);
                startActivityForResult(intent, 1);
            }
        }
    }
}
