/*
 * Lets the user pick files from three tabbed child chooser fragments and returns the picks to the
 * calling activity as a serialized FileData.FileItemList under the "text" extra. The arguments
 * read in onCreate choose single or multiple selection and the column mode, in which three
 * FileChooseDocumentNewFragment tabs replace the video, document and music tabs. The pages are
 * built only after the first layout pass, once the view width is known. Children report picks
 * through FileChooseListener into selectedFiles, and updateSelectionUi sends the selected ids back
 * to them. On confirm, type-1 items that qualify are compressed one at a time on a single-thread
 * executor, with resultHandler messages driving each next step until the result is set.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.loader.FileData;
import cn.soldalix.groups.ui.FileChooseMainTab;
import cn.soldalix.groups.ui.adapter.TabPagerAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.PagerSlidingTabStrip;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import org.ffmpeg.android.FfmpegController;
import org.ffmpeg.android.ShellCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@FragmentName("FileChooseMainTabFragment")
public class FileChooseTabFragment extends BaseFragment implements View.OnClickListener, FileChooseListener {
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;

    private String[] tabTitles;
    private Executor executor;

    /**
     * Reused list of the ids of selectedFiles. It is cleared and refilled by updateSelectionUi,
     * and the same instance is handed to every child fragment.
     */
    private ArrayList<String> selectedPaths;

    private FileChooseVideoFragment firstFragment;
    private FileChooseDocumentFragment middleFragment;
    private FileChooseDocumentNewFragment documentFragmentMain;
    private FileChooseDocumentNewFragment documentFragmentSecond;
    private FileChooseDocumentNewFragment documentFragmentFirst;
    private MusicFileChooseFragment lastFragment;

    private String title;
    private boolean singleSelect = false;
    private Button confirmButton;
    /**
     * The current selection, in the order it was picked. It may be preloaded from the "text"
     * argument, and compressFile rewrites the path, size and name of its items in place.
     */
    private List<FileData.FileItem> selectedFiles;
    /**
     * Cleared after any compression failure, so the retried finishActivity returns the files
     * without trying compression again.
     */
    private boolean compressEnabled = true;

    /**
     * Videos still waiting to be compressed, keyed by item id so that an item is queued at most
     * once. Entries are removed as each compression succeeds.
     */
    private HashMap<String, FileData.FileItem> pendingFiles;
    /**
     * True when this screen is itself the column chooser opened from the footer. It switches the
     * tabs to document fragments and hides the footer.
     */
    private boolean columnSelect = false;
    private View footerView;
    private boolean selectPptMode;

    /**
     * Handler(Callback) binds to the looper of the thread that creates the fragment, so messages
     * sent from the executor thread are handled there. Message 1 means a compression failed.
     * Message 2 means one finished, or that the queue should advance.
     */
    private Handler resultHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // On failure the queue is dropped and compression is disabled, so finishActivity
                // returns every selected item. Items already compressed keep their new paths, and
                // the rest keep their original files.
                case 1:
                    dismissProgress();
                    compressEnabled = false;
                    pendingFiles.clear();
                    finishActivity();
                    break;
                case 2:
                    // When nothing is pending, all compressions are done and selectedFiles already
                    // holds the compressed paths.
                    if(pendingFiles == null || pendingFiles.isEmpty()) {
                        dismissProgress();
                        showShortToast(R.string.compress_success);

                        FileData.FileItemList result = new FileData.FileItemList();
                        result.setItems(selectedFiles);
                        Intent intent = new Intent();
                        intent.putExtra("text", result.serialize());
                        setResultAndFinish(intent);
                    } else {
                        Iterator<Map.Entry<String, FileData.FileItem>> entries = pendingFiles.entrySet().iterator();
                        // Only the first remaining entry is compressed. Its completion sends
                        // message 2 again, which walks the queue one file per round trip.
                        if(entries.hasNext()) {
                            Map.Entry<String, FileData.FileItem> entry = entries.next();
                            FileData.FileItem vf = entry.getValue();
                            compressFile(vf);
                        }
                    }
                    break;
            }
            return false;
        }
    });

    private void setupTabs(int width) {
        tabStrip.setAllCaps(false);
        tabStrip.setShouldExpand(false);
        tabStrip.setDrawLine(false);
        Resources res = getResources();
        tabStrip.setIndicatorColor(res.getColor(R.color.tab_line_color));
        tabStrip.setIndicatorHeight(res.getDimensionPixelOffset(R.dimen.tab_line_height));
        tabStrip.setTabTextSelectColor(res.getColor(R.color.tab_line_color));
        tabStrip.setTextColor(res.getColor(R.color.second_text_color));
        tabStrip.setTextSize(res.getDimensionPixelSize(R.dimen.ts_30));
        // Splits the measured width evenly across the titles. For example, a width of 1080 px with
        // 3 titles gives tabs 360 px wide. The integer division drops any remainder, and there
        // must be at least one title.
        int tabWidth = width / tabTitles.length;
        tabStrip.setTabWidth(tabWidth);
    }

    /**
     * Compresses one video into the app video directory under the same file name, which is the
     * path finishActivity checks for a reusable earlier copy. The work runs on the single-thread
     * executor, and the outcome is reported to resultHandler.
     */
    private void compressFile(final FileData.FileItem fileItem) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String fileName = fileItem.getName();
                File src = new File(fileItem.getPath());
                String vDir = String.valueOf(MGApp.getVideoDir());
                String dstFileFullName = vDir + "/" + fileName;
                final File dstFile = new File(dstFileFullName);
                try {
                    File baseFile = new File(getActivity().getApplicationInfo().dataDir);
                    FfmpegController ffmpegExecutor = new FfmpegController(getActivity(), baseFile);
                    ffmpegExecutor.compressVideo(src.getCanonicalPath(), dstFile.getCanonicalPath(), 0, 0, new ShellCallback() {
                        @Override
                        public void processComplete(int result) {
                            // A zero result is treated as success only if the output file was
                            // actually written. The item is then pointed at the compressed copy
                            // and dropped from the queue before message 2 advances it.
                            if(result == 0) {
                                if (dstFile.exists()) {
                                    fileItem.setPath(dstFile.getPath());
                                    fileItem.setSize(String.valueOf(dstFile.length()));
                                    fileItem.setName(dstFile.getName());
                                    if (pendingFiles != null && pendingFiles.containsKey(fileItem.getId())) {
                                        pendingFiles.remove(fileItem.getId());
                                    }
                                    resultHandler.sendEmptyMessage(2);
                                } else {
                                    resultHandler.sendEmptyMessage(1);
                                }
                            } else {
                                // Removes any partial output after a nonzero result. Otherwise a
                                // later finishActivity would find the file and reuse it as a
                                // finished copy.
                                if (dstFile.exists()) {
                                    dstFile.delete();
                                }
                                resultHandler.sendEmptyMessage(1);
                            }
                        }

                        @Override
                        public void shellOut(String message) {

                        }


                    });
                } catch (Exception e) {
                    // An exception here is reported to resultHandler as a failure.
                    e.printStackTrace();
                    resultHandler.sendEmptyMessage(1);
                }
            }
        });
    }

    /**
     * Creates the three child pages, wires this fragment as their listener, and attaches them to
     * the pager and tab strip. Both branches leave the third page in the fragment variable so that
     * one shared add appends it last.
     */
    private void popFragment() {
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();

        BaseFragment fragment = null;
        if (columnSelect) {
            documentFragmentFirst = new FileChooseDocumentNewFragment();
            documentFragmentFirst.setPptOnly(selectPptMode);
            documentFragmentFirst.setListener(this);
            // In column mode the three pages request file types 1, 2 and 0 in tab order.
            documentFragmentFirst.setFileType(1);
            fragments.add(documentFragmentFirst);

            documentFragmentSecond = new FileChooseDocumentNewFragment();
            documentFragmentSecond.setPptOnly(selectPptMode);
            documentFragmentSecond.setListener(this);
            documentFragmentSecond.setFileType(2);
            fragments.add(documentFragmentSecond);

            documentFragmentMain = new FileChooseDocumentNewFragment();
            documentFragmentMain.setPptOnly(selectPptMode);
            documentFragmentMain.setFileType(0);
            documentFragmentMain.setListener(this);
            fragment = documentFragmentMain;
        } else {
            firstFragment = new FileChooseVideoFragment();
            firstFragment.setPptOnly(selectPptMode);
            firstFragment.setCallback(this);
            fragments.add(firstFragment);

            middleFragment = new FileChooseDocumentFragment();
            middleFragment.setPptOnly(selectPptMode);
            middleFragment.setCallback(this);
            fragments.add(middleFragment);

            lastFragment = new MusicFileChooseFragment();
            lastFragment.setPptOnly(selectPptMode);
            lastFragment.setCallback(this);
            fragment = lastFragment;
        }
        fragments.add(fragment);

        pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), fragments,tabTitles);
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);
        // Opens on the middle tab rather than the first.
        viewPager.setCurrentItem(1);
        // With three pages the limit is 2, which keeps every page alive so that setSelectedPaths
        // can reach all of them.
        viewPager.setOffscreenPageLimit(fragments.size() -1);
        // Applies any selection preloaded from the arguments to the newly created children.
        updateSelectionUi();
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.file_select_main_tab, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        TextView tv = (TextView) view.findViewById(R.id.title_text);
        tv.setText(StringUtils.emptyIfNull(title));

        // In single-select mode the confirm button is never looked up, because a pick finishes the
        // screen at once.
        if (!singleSelect) {
            confirmButton = (Button) view.findViewById(R.id.title_right_btn);
            confirmButton.setOnClickListener(this);
        }
        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);

        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        tabTitles = getResources().getStringArray(R.array.file_choose_array);

        // The tab width depends on the view width, which is only known after layout. The listener
        // removes itself first so that the tabs and pages are built only once.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = view.getWidth();
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                setupTabs(width);
                popFragment();
            }
        });
        footerView = view.findViewById(R.id.footer);
        // In column mode the footer is hidden and has no click listener, so the column chooser
        // cannot open another column chooser.
        footerView.setVisibility(columnSelect ? View.GONE : View.VISIBLE);
        footerView.setOnClickListener(columnSelect ? null : this);
    }

    @Override
    public void onFileSelected(FileData.FileItem item) {
        addSelectedFile(item);
    }

    @Override
    public void onFileUnselected(FileData.FileItem item) {
        removeSelectedFile(item);
    }

    /**
     * Appends without a duplicate check. In single-select mode the screen finishes right after the
     * add, returning this item together with any preloaded ones.
     */
    public void addSelectedFile(FileData.FileItem file) {
       if (selectedFiles == null) {
           selectedFiles = new ArrayList<FileData.FileItem>();
       }
       selectedFiles.add(file);
        if (singleSelect) {
            finishActivity();
        } else {
            updateSelectionUi();
        }
    }

    public void removeSelectedFile(FileData.FileItem file) {
        if (selectedFiles == null) {
            return;
        }

        if (file == null) {
            return;
        }
        // Items are matched by id, not by object identity.
        String filePath = file.getId();

        // Only the first item with a matching id is removed. The break ends the loop straight
        // after the removal, so iteration does not continue over the changed list.
        for(FileData.FileItem f : selectedFiles) {
            if (StringUtils.equals(filePath, f.getId())) {
                selectedFiles.remove(f);
                break;
            }
        }

        if (!singleSelect) {
            updateSelectionUi();
        }
    }

    /**
     * Builds the result from selectedFiles, but first queues large or old-platform videos for
     * compression. When anything is queued, the result is set later from resultHandler instead of
     * here. An empty selection only shows a toast.
     */
    private void finishActivity() {
        if (selectedFiles != null && !selectedFiles.isEmpty()) {
            for(FileData.FileItem item : selectedFiles) {
                // 视频文件做对应处理
                if (1 == item.getType()) {
                    File src = new File(item.getPath());
                    // Compression applies on API 21 or lower regardless of size. On newer systems
                    // it applies only to existing files of at least 5 MiB. For example, a
                    // 6,000,000-byte file passes, since 5*1024*1024 is 5,242,880.
                    if (compressEnabled && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP ||
                            (src.exists() && src.length() >= 5 * 1024 * 1024))) {
                        String vDir = String.valueOf(MGApp.getVideoDir());
                        String dstFileFullName = vDir + "/" + src.getName();
                        File dstFile = new File(dstFileFullName);
                        // A same-named file already in the video directory is taken as an earlier
                        // compressed copy and used without compressing again.
                        if(dstFile.exists()) {
                            item.setPath(dstFile.getPath());
                            item.setSize(String.valueOf(dstFile.length()));
                            item.setName(dstFile.getName());
                        } else {
                            if (pendingFiles == null) {
                                pendingFiles = new HashMap<String, FileData.FileItem>();
                            }
                            if(!pendingFiles.containsKey(item.getId())) {
                                pendingFiles.put(item.getId(), item);
                            }
                        }
                    }
                }
            }
            if (pendingFiles != null && !pendingFiles.isEmpty()) {
                Iterator<Map.Entry<String, FileData.FileItem>> entries = pendingFiles.entrySet().iterator();
                // Starts only the first queued compression behind a non-cancelable progress
                // dialog. Message 2 continues with the rest.
                if(entries.hasNext()) {
                    showLoadingWithId(R.string.compress_loading, false);
                    Map.Entry<String, FileData.FileItem> entry = entries.next();

                    final FileData.FileItem fileItem = entry.getValue();
                    compressFile(fileItem);
                }
            } else {
                FileData.FileItemList result = new FileData.FileItemList();
                result.setItems(selectedFiles);
                Intent intent = new Intent();
                intent.putExtra("text", result.serialize());
                setResultAndFinish(intent);
            }
        } else {
            showShortToast(R.string.select_file_title_empty_toast);
        }
    }

    @Override
    protected boolean isNormalActivity() {
        return false;
    }

    /**
     * onViewCreated runs before this in the fragment lifecycle, so the confirm button already
     * exists when preloaded files are shown here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!singleSelect) {
            updateSelectionUi();
        }
        // One thread runs compressions in sequence, and each starts only after the previous one
        // reports back.
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Shows the total size of the selection on the confirm button. Sizes are summed as decimal
     * byte strings, and empty sizes are skipped.
     */
    private void updateSelectionUi() {
        if(singleSelect) {
            return;
        }
        confirmButton.setVisibility(View.VISIBLE);
        if (selectedFiles == null || selectedFiles.isEmpty()) {
            confirmButton.setText(R.string.ok);
        } else {
            if (selectedPaths == null) {
                selectedPaths = new ArrayList<String>();
            }
            selectedPaths.clear();
            long fileBytes = 0L;
            for(FileData.FileItem fileItem : selectedFiles) {
                selectedPaths.add(fileItem.getId());
                if(!StringUtils.isEmpty(fileItem.getSize())) {
                    fileBytes += Long.parseLong(fileItem.getSize());
                }
            }

            // Child fragments receive the id list only when the total size is positive. A
            // selection whose sizes are all empty or zero leaves the children unchanged and shows
            // the plain label.
            if (fileBytes > 0L) {
                confirmButton.setText(getString(R.string.file_size_time_fmt,
                        getString(R.string.ok), Utility.bytesToSize(fileBytes)));
                if (columnSelect) {
                    if (documentFragmentMain != null) {
                        documentFragmentMain.setSelectedPaths(selectedPaths);
                    }
                    if (documentFragmentFirst != null) {
                        documentFragmentFirst.setSelectedPaths(selectedPaths);
                    }
                    if (documentFragmentSecond != null) {
                        documentFragmentSecond.setSelectedPaths(selectedPaths);
                    }
                } else {
                    if (middleFragment != null) {
                        middleFragment.setSelectedPaths(selectedPaths);
                    }
                    if (firstFragment != null) {
                        firstFragment.setSelectedPaths(selectedPaths);
                    }
                    if (lastFragment != null) {
                        lastFragment.setSelectedPaths(selectedPaths);
                    }
                }
            } else {
                confirmButton.setText(R.string.ok);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                // Request 3 is the column chooser started from the footer. Its OK result is passed
                // through as this screen's own result, replacing the current selection.
                case 3:
                    setResultAndFinish(data);
                    return;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be present. "title", "single" and "column_select" set the mode, and
        // an optional "text" holds a serialized list to preselect.
        Bundle bundle = getArguments();
        title = bundle.getString("title");
        singleSelect = bundle.getBoolean("single");
        columnSelect = bundle.getBoolean("column_select", false);
        if (bundle.containsKey("text")) {
            String text = bundle.getString("text");
            if (!StringUtils.isEmpty(text)) {
                FileData.FileItemList fs = FileData.FileItemList.parse(text);
                // Unparsable or empty preselection text is ignored, and the selection stays empty.
                if(fs != null) {
                    selectedFiles = fs.getItems();
                }
            }
        }
        if (bundle.containsKey("is_selcet_ppt")) {
            selectPptMode = bundle.getBoolean("is_selcet_ppt", false);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.title_right_btn:
                finishActivity();
                break;
            case R.id.footer:
                // The current selection is passed to the column chooser as serialized text, or as
                // null when nothing is selected. The single flag and the ppt-only mode are passed
                // along too.
                String s = null;
                if (selectedFiles != null && !selectedFiles.isEmpty()) {
                    FileData.FileItemList result = new FileData.FileItemList();
                    result.setItems(selectedFiles);
                    s = result.serialize();
                }

                Intent colIntent = FileChooseMainTab.newIntent(getActivity(), getString(R.string.select_file_column), s);
                FileChooseMainTab.putColumnSelect(colIntent, true);
                FileChooseMainTab.putSingle(colIntent, singleSelect);
                colIntent.putExtra("is_selcet_ppt", selectPptMode);
                startActivityForResult(colIntent, 3);
                break;
        }
    }
}
