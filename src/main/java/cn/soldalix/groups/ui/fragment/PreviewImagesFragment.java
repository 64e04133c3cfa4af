/*
 * Pages through local images passed in as "selected_paths". The user can untick or retick each
 * image, optionally mark the original-quality flag, and confirm. Views are looked up in
 * onViewCreated. onActivityCreated then reads the arguments, starts with every passed path
 * selected and attaches ImagePagerAdapter to the GalleryViewPager. Each page change or toggle goes
 * through showPage, which refreshes the page counter, the tick, the selected count and the byte
 * total. Confirming returns the selected list and the original flag; with no paths the screen
 * closes at once.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;
import ru.truba.touchgallery.TouchView.TouchImageView;

@FragmentName("PreviewImagesFragment")
public class PreviewImagesFragment extends BaseFragment implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private GalleryViewPager galleryPager;

    /**
     * All paths passed in, in page order; this array is not changed after onActivityCreated.
     */
    private String[] selectedPaths;

    private boolean originalEnabled;

    /**
     * Starts from the "select_original" argument, is flipped by the original toggle, and is
     * returned on confirm.
     */
    private boolean selectOriginal;

    /**
     * Used only as the upper figure in the confirm button's label; defaults to 18 when the
     * argument is absent.
     */
    private int maxCount = 18;

    /**
     * Paths currently chosen, a subset of selectedPaths kept in the order they were chosen.
     */
    private ArrayList<String> selectedList;

    private View originalView;
    private ImageView originalCheck;
    private ImageView chooseCheck;
    private TextView sizeText;
    private Button completeButton;

    /**
     * Total bytes of the chosen files, shown through Utility.bytesToSize. File.length gives 0 for
     * a file that does not exist.
     */
    private long originalSize;

    private ImagePagerAdapter pagerAdapter;

    /**
     * The page on screen. showPage updates it, and the choose toggle acts on it.
     */
    private int currentIndex = 0;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        return inflater.inflate(R.layout.preview_images, container, false);
    }

    @Override
    protected boolean isNormalActivity() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // This runs after onViewCreated, so originalView, originalCheck and the other views are
        // already found here.
        selectedPaths = bundle.getStringArray("selected_paths");
        selectOriginal = bundle.getBoolean("select_original", false);
        originalEnabled = bundle.getBoolean("original_enable", false);
        maxCount = bundle.getInt("max_count", 18);
        if (selectedPaths != null && selectedPaths.length > 0) {
            selectedList = new ArrayList<String>();
            Collections.addAll(selectedList, selectedPaths);
            if (!originalEnabled) {
                originalView.setVisibility(View.GONE);
            } else {
                // The starting total is summed only when originals are enabled. For example, two
                // files of 300 and 500 bytes give 800.
                for (String path : selectedPaths) {
                    File file = new File(path);
                    originalSize += file.length();
                }
                originalView.setVisibility(View.VISIBLE);
                originalCheck.setSelected(selectOriginal);
            }

            // showPage can run before the adapter exists because it reads only the arrays and the
            // found views.
            showPage(currentIndex);
            pagerAdapter = new ImagePagerAdapter(getActivity(), this);
            pagerAdapter.setPaths(selectedPaths);
            // Below GINGERBREAD the pager gets no adapter, matching the listener setup skipped in
            // onViewCreated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                galleryPager.setAdapter(pagerAdapter);
                galleryPager.setCurrentItem(currentIndex);
            }
        } else {
            finishCurrent();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.select_original || id == R.id.original_view) {
            selectOriginal = !selectOriginal;
            originalCheck.setSelected(selectOriginal);
        } else if (id == R.id.choose) {
            // Toggles the current page. A chosen path is removed and its bytes are subtracted; an
            // unchosen one is appended and its bytes are added. For example, removing a 300-byte
            // file from 800 leaves 500.
            String path = selectedPaths[currentIndex];
            if (selectedList == null) {
                selectedList = new ArrayList<String>();
            }
            if (selectedList.contains(path)) {
                File file = new File(path);
                originalSize -= file.length();
                selectedList.remove(path);
            } else {
                File file = new File(path);
                originalSize += file.length();
                selectedList.add(path);
            }
            showPage(currentIndex);
        } else if (id == R.id.title_right_btn) {
            // Confirm is ignored while nothing is chosen.
            if (selectedList == null || selectedList.isEmpty()) {
                return;
            }
            Intent intent = new Intent();
            // The ArrayList goes in as a Serializable extra, alongside the original flag and
            // "completed" set to true.
            intent.putExtra("selected_paths", selectedList);
            intent.putExtra("select_original", selectOriginal);
            intent.putExtra("completed", true);
            setResultAndFinish(intent);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int index) {
        showPage(index);
    }

    private void showPage(int index) {
        currentIndex = index;
        if (selectedPaths != null) {
            // The counter is one-based: index 0 of 3 paths shows "1/3".
            UIAction.setTitleText(this, String.format("%d/%d", index + 1, selectedPaths.length));
            String path = selectedPaths[index];
            if (selectedList != null && selectedList.contains(path)) {
                chooseCheck.setSelected(true);
            } else {
                chooseCheck.setSelected(false);
            }
        }
        int size = 0;
        if (selectedList != null && !selectedList.isEmpty()) {
            size = selectedList.size();
        }
        // The label shows the chosen count against maxCount, for example 2 and 18.
        completeButton.setText(getString(R.string.completed_with_count, size, maxCount));
        completeButton.setVisibility(View.VISIBLE);
        sizeText.setText(getString(R.string.original_img_size_fmt, Utility.bytesToSize(originalSize)));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        galleryPager = (GalleryViewPager) view.findViewById(R.id.gallery);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            galleryPager.addOnPageChangeListener(this);
            // Keeps one page on each side of the current page alive.
            galleryPager.setOffscreenPageLimit(1);
        }

        originalView = view.findViewById(R.id.original_view);
        originalView.setOnClickListener(this);
        originalCheck = (ImageView) view.findViewById(R.id.select_original);
        originalCheck.setOnClickListener(this);
        chooseCheck = (ImageView) view.findViewById(R.id.choose);
        chooseCheck.setOnClickListener(this);
        sizeText = (TextView) view.findViewById(R.id.size);
        completeButton = (Button) view.findViewById(R.id.title_right_btn);
        completeButton.setOnClickListener(this);
    }

    /**
     * Feeds the gallery from a path array. Each image is displayed with Universal Image Loader
     * into a TouchImageView taken from a small pool of views.
     */
    private static class ImagePagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;

        /**
         * Shared by every adapter. Views are reset before each load, bitmaps decode as RGB_565 (2
         * bytes per pixel rather than 4), and a transparent drawable shows while loading.
         */
        private static com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;

        private ArrayList<View> itemViews;

        private String[] paths;

        private View.OnClickListener clickListener;

        static {
            com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = ImageLoaderUtils.DisplayOptionsFactory
                    .createOptionsBuilder();
            builder.resetViewBeforeLoading(true);
            builder.bitmapConfig(Bitmap.Config.RGB_565);
            builder.showImageOnLoading(R.drawable.transparent);
            imageOptions = builder.build();
        }

        public ImagePagerAdapter(Context context, View.OnClickListener clickListener) {
            super();
            inflater = LayoutInflater.from(context);
            this.clickListener = clickListener;
        }

        /**
         * Pages are never removed from the container, so pooled views stay attached and are reused
         * by getItemView.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public int getCount() {
            return paths == null ? 0 : paths.length;
        }

        // Views are recycled in a pool of at most five
        private View getItemView(ViewGroup parent, int position) {
            // The slot is the position modulo 5, so position 7 reuses the view of position 2. With
            // one offscreen page on each side, the at most three live positions are consecutive
            // and fall in different slots.
            int index = position % 5;
            if (itemViews == null) {
                itemViews = new ArrayList<View>();
            }
            // The pool grows up to the needed slot on demand. With one view pooled, asking for
            // slot 2 inflates views for slots 1 and 2.
            if (itemViews.size() <= index) {
                for (int i = itemViews.size(); i <= index; i++) {
                    View view = inflater.inflate(R.layout.view_images_item, parent, false);
                    TouchImageView imageView = (TouchImageView) view.findViewById(R.id.image);
                    View.OnClickListener l = clickListener;
                    if (l != null) {
                        imageView.setOnClickListener(l);
                    }
                    // The progress indicator is hidden once here, and this adapter never shows it
                    // again.
                    view.findViewById(R.id.progress).setVisibility(View.GONE);
                    itemViews.add(view);
                }
            }
            return itemViews.get(index);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = getItemView(container, position);
            TouchImageView imageView = (TouchImageView) view.findViewById(R.id.image);
            // A reused view may already be in the container, and ViewGroup.addView throws if the
            // child already has a parent, so it is added only when unparented.
            if (view.getParent() == null) {
                container.addView(view);
            }
            String path = toDisplayUri(paths[position]);
            ImageLoaderUtils.getImageLoader().displayImage(path, imageView, imageOptions);
            return view;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Assumes the container is the GalleryViewPager, and stores the current page's
            // TouchImageView in its mCurrentView field.
            GalleryViewPager gPager = (GalleryViewPager) container;
            gPager.mCurrentView = (TouchImageView) ((View) object).findViewById(R.id.image);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity check is
            // enough.
            return view == object;
        }

        protected static String toDisplayUri(String path) {
            if (path.startsWith("/")) {
                return String.format("file://%s", path);
            }
            return path;
        }

        /**
         * This does not notify the pager, so the fragment sets the paths before attaching the
         * adapter.
         */
        public void setPaths(String[] paths) {
            this.paths = paths;
        }

    };
}
