/*
 * Shows a recorded pen message as one rendered page, taking the dots from a local .pen file that
 * is downloaded first if it is not cached. onActivityCreated builds the dot renderer from the
 * screen metrics and derives the cache path from the user id and message id. It then either reads
 * that file at once or starts a download whose completion arrives in handleResponse.
 * loadDotsFromFile decodes the file on an IO thread, feeds every dot into the renderer and
 * schedules initDisplay on the main thread. Display setup therefore waits until the dots are in
 * the renderer.
 */
package cn.soldalix.hardware.pen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.DrawViewWrapper;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.hardware.pen.cache.DotCodec;

import com.soldalix.SimpleAutowire;
import com.midera.tqlpencomm.Dot;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import okio.BufferedSource;
import okio.Okio;

@FragmentName("DisplayVPenMsgDataFragment")
public class DisplayVPenMsgDataFragment extends DisplaySinglePageFragment {
    public static final String FILE_SEPARATOR = File.separator;
    @SimpleAutowire("id")
    private String mId;
    @SimpleAutowire("userName")
    private String mUserName;
    @SimpleAutowire("userId")
    private String mUserId;
    @SimpleAutowire("file_id")
    private String mFileId;
    @SimpleAutowire("number1")
    private Integer mPageId;
    @SimpleAutowire("number2")
    private Integer mTotalPage;

    /**
     * Full path of the cached .pen file, set in onActivityCreated before any load or download
     * starts; loadDotsFromFile reads it from the IO thread.
     */
    private String penFilePath;

    /**
     * Stays null when mFileId is empty, because onActivityCreated returns before creating it;
     * getPageView then returns null.
     */
    private DrawViewWrapper dotRenderer;
    private int paddingLeft;
    private int paddingTop;
    private int screenWidth;
    private int screenHeight;

    public DisplayVPenMsgDataFragment() {
        super();
    }
    /**
     * Builds the directory as the external cache dir plus "/TQL/msg" and a separator, so user "u1"
     * and id "42" give <cache>/TQL/msg/u1_42.pen.
     */
    public static String getPenCacheDir() {
        return MGApp.getInstance().getExternalCacheDir().getAbsolutePath()+"/TQL/msg"+FILE_SEPARATOR;
    }

    /**
     * Runs on an RxJava IO scheduler and registers the task through addDisposable; if the file
     * does not exist it does nothing and initDisplay is never scheduled.
     */
    private void loadDotsFromFile() {
        addDisposable(io.reactivex.schedulers.Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                BufferedSource source = null;
                try {
                    File file = new File(penFilePath);
                    // A download that has not finished leaves no file here, so the method returns
                    // silently.
                    if (file.exists()) {
                        source = Okio.buffer(Okio.source(file));
                        byte[] penDotsData = source.readByteArray();
                        final List<Dot> dotList = DotCodec.decode(penDotsData);
                        // The first dot's PageID sets the renderer's sort order before any dot is
                        // drawn; an empty list skips this and feeds nothing.
                        if (Utility.isNotEmpty((Collection<?>) dotList)) {
                            Dot theFirstDot = dotList.get(0);
                            dotRenderer.setSortOrder(theFirstDot.PageID);
                        }

                        for (Dot dot : dotList) {
                            dotRenderer.onDot(dot);
                        }

                        // initDisplay is posted back to the main thread only after every dot has
                        // been fed in, so the display starts from the complete set.
                        addDisposable(io.reactivex.android.schedulers.AndroidSchedulers.mainThread().scheduleDirect(new Runnable() {
                            @Override
                            public void run() {
                                initDisplay();
                            }
                        }));

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (source != null) {
                        try {
                            source.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }));

    }

    /**
     * Each extra key matches a SimpleAutowire field above: "number1" becomes mPageId and "number2"
     * becomes mTotalPage.
     */
    public static void start(Context context, String id, String userName, String userId, String fileId, Integer page, int totalPage) {
        Intent intent = TitleBarFragment.newNormalIntent(context, DisplayVPenMsgDataFragment.class);
        intent.putExtra("status_bar_not_transparent", false);
        intent.putExtra("id", id);
        intent.putExtra("userName", userName);
        intent.putExtra("userId", userId);
        intent.putExtra("file_id", fileId);
        intent.putExtra("number1", page);
        intent.putExtra("number2", totalPage);
        context.startActivity(intent);
    }

    /**
     * Returns false; the display is instead started from loadDotsFromFile once the dots are
     * loaded.
     */
    @Override
    protected boolean shouldInitDisplay() {
        return false;
    }

    /**
     * Request id 769 is the download started in onActivityCreated; the progress dialog is
     * dismissed for every response with that id, but only code 2 triggers loading.
     */
    @Override
    protected void handleResponse(Response response) {
        if (response.getRequestInfo().getRequestId() == 769) {
            FileTransferManager.DownloadResponse downloadResponse = (FileTransferManager.DownloadResponse) response;
            // status 2: download finished
            if (2 == downloadResponse.getCode()) {
                loadDotsFromFile();
            }
            dismissProgress();
        } else {
            super.handleResponse(response);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a file id nothing is set up: no renderer, no path and no download.
        if (StringUtils.isEmpty(mFileId)) {
            return;
        }

        paddingLeft = getActivity().getWindow().findViewById(android.R.id.content).getLeft();
        // The compound assignment truncates to int, so a left of 0 on a density of 2.75 gives 5
        // pixels.
        paddingLeft += 2 * getActivity().getResources().getDisplayMetrics().density;
        paddingTop = getActivity().getWindow().findViewById(android.R.id.content).getTop();
        // The top offset is the title bar height plus the status bar height.
        paddingTop = (int) (AppResources.getResources().getDimension(R.dimen.title_bar_height) + KeyboardUtils.getStatusBarHeight(getActivity()));

        screenWidth = KeyboardUtils.getScreenWidth(getActivity());
        screenHeight = KeyboardUtils.getScreenHeight(getActivity());
        dotRenderer = new DrawViewWrapper(drawView, screenWidth, screenHeight, paddingLeft, paddingTop);

        // The cache file name is userId_id.pen, so the same message for the same user is
        // downloaded only once.
        String fileName = mUserId + "_" + mId + ".pen";
        FileTransferManager.DownloadParams params = new FileTransferManager.DownloadParams();
        params.setUrl(ApiUrls.getFullUrl(mFileId));
        File file = new File(getPenCacheDir() + fileName);
        penFilePath = file.getPath();
        // A cached file is read straight away; otherwise the download is started and loading waits
        // for handleResponse.
        if (file.exists()) {
            loadDotsFromFile();
        } else {
            // The download is written to the local path that loadDotsFromFile later reads.
            params.setTargetPath(penFilePath);

            // ensureHandler runs before the download so the WeakRefResponseListener has somewhere
            // to deliver the response.
            ensureHandler();
            FileTransferManager manager = FileTransferManager.getInstance(getActivity());
            manager.download(params, null, null, new WeakRefResponseListener(this));
            showLoadingWithId(R.string.loading_data, true);
        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The autowired page values are copied into the superclass fields before
        // super.onViewCreated runs, so they are already set during the base setup.
        super.mPageId = mPageId;
        super.mTotalPage = mTotalPage;
        super.onViewCreated(view, savedInstanceState);
        ViewUtil.setVisibleIfHidden(UIAction.setTitleText(this, StringUtils.nullToEmpty(mUserName)));
    }

    /**
     * Supplies the renderer built in onActivityCreated as the page view of the single-page base.
     */
    @Override
    protected DrawViewWrapper getPageView() {
        return dotRenderer;
    }

}
