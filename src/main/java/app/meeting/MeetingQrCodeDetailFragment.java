/*
 * Shows a meeting QR code image under a title and saves a copy of it on long press. The title and
 * content URI come from the arguments. onViewCreated loads the image from the full API URL into a
 * view-sized target. A long press looks up that same full URL in the image loader's disk cache and
 * copies the cached file to a new timestamped png path. The copy task is kept so onDestroy can
 * cancel it, and the target is cleared in onDestroyView so the next view creates its own.
 */
package app.meeting;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.AdapterOptimizedImageView;
import cn.soldalix.groups.utils.FileCopyTask;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.ImageUtils;

import java.io.File;

/**
 * 会议扫码-二维码详情
 *
 */
@FragmentName("MeetingQrCodeDetail")
public class MeetingQrCodeDetailFragment extends TitleBarFragment {
    /**
     * Used both to display the image and to find it in the disk cache, both through getFullUrl, so
     * the cache lookup key matches the loaded URL.
     */
    public String contentUri;
    private TextView titleView;
    private ImageView qrCodeView;
    /**
     * Holds only the most recent copy task; a new save replaces it.
     */
    private FileCopyTask saveTask;
    /**
     * Set to null in onDestroyView so the next onViewCreated builds a target for the new
     * ImageView.
     */
    private AdapterOptimizedImageView.ViewSizeTarget imageHolder;

    public String title;


    /**
     * Stores the URI under "content_uri" and the title under "title", the keys onCreate reads.
     */
    public static Intent createIntent(Context context, String title, String uri) {
        Intent intent = newNormalIntent(context, MeetingQrCodeDetailFragment.class);
        intent.putExtra("content_uri", uri);
        intent.putExtra("title", title);
        return intent;
    }

    /**
     * Returns this screen's layout resource.
     */
    @Override
    protected int popFragment() {
        return R.layout.fragment_metting_qr_code_detail;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        contentUri = args.getString("content_uri");
        title = args.getString("title");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A running copy is cancelled with interruption allowed, and the reference is cleared.
        AsyncTask task = this.saveTask;
        if (task != null) {
            task.cancel(true);
            saveTask = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        imageHolder = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        showShortToast2(R.string.meeting_title);
        titleView = (TextView) findViewInRoot(R.id.meeting_title);
        qrCodeView = (ImageView) findViewInRoot(R.id.qr_code_view);
        // The target is created once per view and reused.
        if (imageHolder == null) {
            imageHolder = new AdapterOptimizedImageView.ViewSizeTarget(qrCodeView,
                    true);
        }
        ImageLoaderUtils.displayImage(getActivity(), imageHolder,
                UrlHelper.ApiUrls.getFullUrl(contentUri));

        String meetingTitle = title;
        titleView.setText(meetingTitle);
        // Long press saves the cached QR code image
        qrCodeView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String temp = contentUri;
                // Without mounted external storage nothing is saved.
                if (!FileUtil.isExternalStorageMounted()) {
                    return false;
                }
                com.nostra13.universalimageloader.cache.disc.DiskCache diskCache = ImageLoaderUtils.getImageLoader().getDiskCache();
                File cachedFile = com.nostra13.universalimageloader.utils.DiskCacheUtils.findInCache(UrlHelper.ApiUrls.getFullUrl(temp), diskCache);
                // Saves only when the image is already in the disk cache, so a long press before
                // loading finishes does nothing. It returns false in every case, so the long press
                // is not consumed.
                if ((cachedFile != null) && (cachedFile.exists()) && (cachedFile.exists())) {
                    saveImage(cachedFile);
                }
                return false;
            }
        });
    }


    private void saveImage(File file) {
        // Large files show a progress dialog while copying
        boolean showDialog = file.length() > 1024000L;
        saveTask = new FileCopyTask(getActivity());
        if (showDialog) {
            saveTask.setShowDialog(true);
            saveTask.setMessage(getString(R.string.saving_image));
        }
        // A new timestamped png path is made for each save, and the same path is put into the
        // success message.
        String targetPath = ImageUtils.createTimestampedImagePath("png");
        saveTask.copyFile(file.getPath(), targetPath, getString(R.string.saved_image_path, targetPath));
    }
}
