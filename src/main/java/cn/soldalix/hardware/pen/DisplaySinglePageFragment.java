/*
 * Shows a single drawn page at full size with a progress bar while the page is redrawn. The page
 * is not carried in the intent: getPageView reads the app-wide MGApp loadingDialog slot, which
 * DisplayVPenDataFragment fills before starting this screen. Only the page index and the total
 * page count are intent arguments. initDisplay sizes the background image to the page, clears the
 * cancel flag, redraws on a new single-thread executor and routes progress messages to the bar.
 * onDestroyView sets the cancel flag and shuts the executor down.
 */
package cn.soldalix.hardware.pen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.DrawView;
import cn.soldalix.groups.ui.view.DrawViewWrapper;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ThreadPoolHelper;
import cn.soldalix.groups.utils.UIAction;

import com.soldalix.SimpleAutowire;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@FragmentName("DisplaySinglePageFragment")
public class DisplaySinglePageFragment extends TitleBarFragment {

    /**
     * 页码
     */
    @SimpleAutowire("number1")
    protected Integer mPageId;

    /**
     * 总页数
     */
    @SimpleAutowire("number2")
    protected Integer mTotalPage;

    public static Intent newIntent(Context context, Integer pageId, int totalPage) {
        Intent intent = TitleBarFragment.newNormalIntent(context, DisplaySinglePageFragment.class);
        intent.putExtra("status_bar_not_transparent", false);
        ArgumentInjector.injectIntent(intent, DisplaySinglePageFragment.class, pageId, totalPage);
        return intent;
    }

    protected DrawView drawView;

    private ExecutorService executor;
    private ProgressBar progressBar;
    private ImageView bookBgView;

    @Override
    protected int popFragment() {
        return R.layout.display_single_page;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back_pressed, this);
        drawView = (DrawView) view.findViewById(R.id.draw_view);
        TextView pageIndicationTextView = (TextView) findViewInRoot(R.id.page_indication_text_view);
        // mPageId is zero-based, so it is shown plus one; for example mPageId 0 and mTotalPage 5
        // format as 1 and 5.
        pageIndicationTextView.setText(AppResources.getFormattedString(
                R.string.text_page_indication_string, new Object[]{mPageId + 1, mTotalPage}));
        progressBar = (ProgressBar) findViewInRoot(R.id.progress_bar);
        bookBgView = (ImageView) findViewInRoot(R.id.bookBgImageView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (shouldInitDisplay()) {
            initDisplay();
        }
    }

    /**
     * Subclasses can return false to skip initDisplay in onActivityCreated.
     */
    protected boolean shouldInitDisplay() {
        return true;
    }

    protected void initDisplay() {
        // 根据纸本尺寸调整页面大小
        ViewGroup.LayoutParams layoutParams = bookBgView.getLayoutParams();
        // The background takes the wrapper's own view size, so the image matches the drawn page.
        layoutParams.width = (int) getPageView().getViewWidth();
        layoutParams.height = (int) getPageView().getViewHeight();
        bookBgView.setLayoutParams(layoutParams);
        // onDestroyView sets this flag to true on the shared wrapper, so it is cleared before each
        // new redraw.
        getPageView().setCancelled(false);
        executor = Executors.newSingleThreadExecutor();
        getPageView().redrawAsync(drawView, executor, getPageView().getSortOrder(), 15);
        getPageView().setHandler(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // Message 124 carries progress in arg1. Values above 100 are ignored, and the
                    // bar keeps its previous value.
                    case 124:
                        int progress = msg.arg1;
                        if (progress > 100) {
                            return false;
                        }
                        progressBar.setProgress(progress);
                        break;
                }

                return false;
            }
        }));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The shared slot can be null, for example after DisplayVPenDataFragment clears it in its
        // own onDestroyView.
        if (getPageView() != null) {
            getPageView().setCancelled(true);
        }
        // executor is null when initDisplay never ran.
        if (executor != null) {
            ThreadPoolHelper.shutdownAndAwait(executor, 0);
        }
    }

    /**
     * Returns the wrapper through a field shared across the app rather than an argument, so a
     * subclass may override the source.
     */
    protected DrawViewWrapper getPageView() {
        return MGApp.getInstance().loadingDialog;
    }
}
