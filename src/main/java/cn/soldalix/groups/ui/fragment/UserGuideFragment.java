/*
 * Shows a swipeable user guide with one page per entry in pageImageIds: an ImageView for each page
 * except the last, which is inflated from user_guide_last_page. Page bitmaps are decoded in
 * instantiateItem, held in bitmapCache through weak references keyed by position, and recycled in
 * onDestroyView. The guide closes, finishing the host activity, when GuideViewPager reports an
 * exceeded move or last_view is tapped. onActivityCreated finishes at once when the stored guide
 * version already equals its constant, and otherwise stores that constant, so the guide is shown
 * once per version.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.AppConfig;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.AppSettings;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageUtils;
import cn.soldalix.ui.comm_view.GuideViewPager;
import cn.soldalix.ui.comm_view.IndexBar;

import java.lang.ref.WeakReference;

/**
 * 用户向导
 */
@FragmentName("UserGuideFragment")
public class UserGuideFragment extends BaseFragment implements GuideViewPager.OnMoveExceedListener, View.OnClickListener {

    private IndexBar indexBar;
    private GuideViewPager pager;
    // 用户向导页数量
    private int pageCount;
    private BitmapFactory.Options bitmapOptions;

    // 用户向导页
    private int[] pageImageIds = new int[0];

    /**
     * Declared after pageImageIds, which Java initialises first in textual order, so the capacity
     * reads the array's length.
     */
    SparseArray<WeakReference<Bitmap>> bitmapCache = new SparseArray<>(pageImageIds.length);

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment UserGuideFragment.
     */
    public static UserGuideFragment newInstance() {
        return new UserGuideFragment();
    }

    public UserGuideFragment() {
        AppSettings settings = AppConfig.settings;
    }

    /**
     * Finishes the host activity with no enter animation and activity_open_exit as the exit
     * animation; overridePendingTransition has to follow finish for this to apply.
     */
    private void popFragment() {
        getActivity().finish();
        getActivity().overridePendingTransition(0, R.anim.activity_open_exit);
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_guide, container, false);
    }

    @Override
    public boolean onMoveExceed(GuideViewPager pager, MotionEvent event) {
        // Registered in onViewCreated together with the distance from user_guide_exceed_distance.
        popFragment();
        return true;
    }

    @Override
    protected boolean isNormalActivity() {
        return false;
    }

    @Override
    protected boolean shouldAdjustNotch() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onViewCreated, so pager has already been found.
        super.onActivityCreated(savedInstanceState);
        bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        pageCount = pageImageIds.length;
        View[] views = new View[pageCount];
        for (int i = 0; i < pageCount; i++) {
            // The last page carries the go view and last_view, whose click closes the guide; the
            // other pages are bare ImageViews filled later by the adapter.
            if (i == pageCount - 1) {
                View container = getLayoutInflater(savedInstanceState).inflate(R.layout.user_guide_last_page, pager, false);
                container.findViewById(R.id.last_view).setOnClickListener(this);
                container.findViewById(R.id.go).setVisibility(View.VISIBLE);
                container.setOnClickListener(this);
                views[i] = container;
            } else {
                ImageView v = new ImageView(getActivity());
                v.setScaleType(ImageView.ScaleType.FIT_END);
                v.setBackgroundColor(getResources().getColor(R.color.guide_color));
                views[i] = v;
            }
        }

        final GuidePagerAdapter adapter = new GuidePagerAdapter(getResources(), views);
        pager.setCount(pageCount);
        pager.setAdapter(adapter);
        // The adapter is set before this check, so a repeat visit still builds the pages before
        // finishing. Storing the version right away means the next launch with the same constant
        // closes at once.
        final int userGuideVersion = AppPrefs.getUserGuideVersion(getActivity());
        final int version = 11;
        if (userGuideVersion == version) {
            getActivity().finish();
            return;
        }
        AppPrefs.setUserGuideVersion(getActivity(), version);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.last_view:
                popFragment();
                break;

            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Recycles each cached bitmap that is still reachable and not yet recycled, then clears
        // and drops the cache.
        int size = bitmapCache.size();
        for (int i = 0; i < size; i++) {
            WeakReference<Bitmap> ref = bitmapCache.valueAt(i);
            if (ref != null) {
                Bitmap b = ref.get();
                if (b != null && !b.isRecycled()) {
                    b.recycle();
                }
            }
        }
        bitmapCache.clear();
        bitmapCache = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pager = (GuideViewPager) view.findViewById(R.id.pager);
        pager.addOnPageChangeListener(new GuidePageChangeListener());
        pager.setMoveExceedDistance(getResources().getDimensionPixelSize(R.dimen.user_guide_exceed_distance));
        pager.setOnMoveExceedListener(this);

        indexBar = (IndexBar) view.findViewById(R.id.index_bar);
        // pageCount is only set in onActivityCreated, which runs later, so the array length is
        // used directly.
        indexBar.setCount(pageImageIds.length);
    }

    /**
     * Works over a fixed array of page views; views stay in the container and only their bitmaps
     * are released and reloaded.
     */
    private class GuidePagerAdapter extends PagerAdapter {

        private Resources resources;
        private View[] views;

        public GuidePagerAdapter(Resources resources, View[] views) {
            this.resources = resources;
            this.views = views;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only the bitmap is released; the view stays attached, and instantiateItem adds it
            // back only if it has no parent. Once the view lets go, the weak cache entry no longer
            // keeps the bitmap alive.
            if (object instanceof ImageView) {
                ((ImageView) object).setImageBitmap(null);
            } else {
                ((ImageView) ((View) object).findViewById(R.id.image)).setImageBitmap(null);
            }
        }

        @Override
        public int getCount() {
            return views.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = views[position];
            if (v.getParent() == null) {
                container.addView(v);
            }

            // A live weak reference is reused; otherwise the page image is decoded again, e.g.
            // after the garbage collector cleared it.
            WeakReference<Bitmap> ref = bitmapCache.get(position);
            Bitmap b = null;
            if (ref != null) {
                b = ref.get();
            }
            if (b == null) {
                b = ImageUtils.decodeResourceBitmap(resources, pageImageIds[position]);
            }

            (v instanceof ImageView ? (ImageView) v : (ImageView) v.findViewById(R.id.image)).setImageBitmap(b);
            if (b != null) {
                bitmapCache.put(position, new WeakReference<>(b));
            }

            return v;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so an identity check matches it.
            return view == object;
        }
    }

    private class GuidePageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            indexBar.setCurrent(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            // Hides the index bar while position is the last page. Dragging from the second-last
            // page toward the last keeps position at pageCount - 2 until the last page settles, so
            // the bar stays visible during that drag and reappears as soon as a drag back begins.
            indexBar.setVisibility(position == (pageCount - 1) ? View.GONE : View.VISIBLE);
        }
    }

}
