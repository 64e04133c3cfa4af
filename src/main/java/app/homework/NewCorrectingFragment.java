/*
 * Lets the user draw over an image named by the "path" argument and returns the drawn result as a
 * new file path. onCreate reads the path, and onViewCreated builds the drawing surface in a fixed
 * order: params, then the bitmap, then the DoodleCanvas, then its controller and touch detector,
 * and finally a row of size and colour selectors. The DoodleViewListener applies the starting pen
 * settings in onReady and, in onSaved, writes the saved bitmap to a temp file and finishes with
 * it. The same canvas object is held in both doodleCanvas and doodleBoard. params feeds both
 * onReady and addSelectors, so all three share the starting size and colour.
 */
package app.homework;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ToastUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.ui.comm_view.doodle.DoodleColor;
import cn.soldalix.ui.comm_view.doodle.DoodleController;
import cn.soldalix.ui.comm_view.doodle.DoodleParams;
import cn.soldalix.ui.comm_view.doodle.DoodlePen;
import cn.soldalix.ui.comm_view.doodle.DoodleShape;
import cn.soldalix.ui.comm_view.doodle.DoodleTouchDetector;
import cn.soldalix.ui.comm_view.doodle.DoodleView2;
import cn.soldalix.ui.comm_view.doodle.DoodleViewListener;
import cn.soldalix.ui.comm_view.doodle.core.DoodleColorSpec;
import cn.soldalix.ui.comm_view.doodle.core.DoodleItem;
import cn.soldalix.ui.comm_view.doodle.core.DoodleOptions;
import cn.soldalix.ui.comm_view.doodle.core.DoodlePenType;
import cn.soldalix.ui.comm_view.doodle.core.DoodleShapeItem;
import cn.soldalix.ui.comm_view.doodle.core.DoodleShapeType;
import cn.soldalix.ui.comm_view.doodle.util.BitmapLoader;
import cn.soldalix.ui.comm_view.doodle.util.GradientFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 批改图片
 */
@FragmentName("HomeWorkNewCorrectingFragment")
public class NewCorrectingFragment extends BaseFragment implements
        View.OnClickListener, DialogInterface.OnClickListener,Selectable {
    /**
     * Source image path taken from the "path" argument; after a successful save it is deleted only
     * if it contains "correct-imgs".
     */
    private String imagePath;
    private FrameLayout doodleContainer;
    /**
     * The same instance is also stored in doodleBoard; the two fields are used interchangeably.
     */
    private DoodleView2 doodleCanvas;
    /**
     * Starting drawing settings, filled by initDoodleParams before the canvas is built, because
     * the constructor reads params.autoSaveAndReadPath.
     */
    private DoodleParams params;
    /**
     * Rebuilt on every exit attempt; its listener is this fragment's DialogInterface onClick,
     * which finishes the screen.
     */
    private MessageDialog exitDialog;
    private MessageDialog clearDialog;
    /**
     * Stroke rates: each is multiplied by the board's unit size to get a pen width, and each
     * becomes the Float tag of one size view in the same order.
     */
    private float[] sizes = {2.0F, 4.0F, 6.0F, 8.0F};
    /**
     * Colour ints passed to DoodleColor; each also becomes the Integer tag of one colour view.
     */
    private int[] colors = {-1, -12303292, -1360323, -22725};
    private DoodleController doodleController;
    /**
     * Size and colour selector views, kept so a click can deselect the others in the same group;
     * both lists are emptied in onDestroyView.
     */
    private List<ImageView> sizeViews;
    private List<ImageView> colorViews;
    // 颜色选择容器
    private LinearLayout colorSelectParent;
    // 画板
    private DoodleItem doodleBoard;

    /**
     * Canvas subclass that drops the controller's selected shape on undo and clear, so no
     * selection is left behind once items may be removed; it reads the outer doodleController
     * field, which must be assigned before either call.
     */
    private class DoodleCanvas extends DoodleView2 {

        public DoodleCanvas(Context context, Bitmap bitmap, boolean autoSaveAndReadPath,
                            DoodleViewListener viewListener, DoodleOptions doodleOptions) {
            super(context, bitmap, autoSaveAndReadPath, viewListener, doodleOptions);
        }

        @Override
        public boolean undo() {
            // 当撤销时，清除选择状态
            doodleController.setSelectedItem((DoodleShapeItem) null);
            // The selection is cleared before the undo runs, while clear below drops it
            // afterwards.
            return super.undo();
        }

        @Override
        public void clear() {
            super.clear();
            // 当清空时清除选择状态
            doodleController.setSelectedItem((DoodleShapeItem) null);
        }

        /**
         * These setters only delegate to the superclass.
         */
        @Override
        public void setColor(DoodleColorSpec color) {
            super.setColor(color);
        }

        @Override
        public void setPen(DoodlePenType pen) {
            super.setPen(pen);
        }

        @Override
        public void setShape(DoodleShapeType shape) {
            super.setShape(shape);
        }

        @Override
        public void setSize(float scale) {
            super.setSize(scale);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.homework_new_correctting_image, container, false);
    }

    @Override
    protected boolean setTitleBarColor(View parent, int color) {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional here; without them imagePath stays null and finishIfNoPath closes
        // the activity.
        Bundle args = getArguments();
        if (args != null) {
            imagePath = args.getString("path");
        }
    }

    @Override
    protected boolean isNormalActivity() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This check runs after onViewCreated, so initViews has already run with the same
        // imagePath.
        finishIfNoPath();
    }

    private void finishIfNoPath() {
        if (StringUtils.isEmpty(imagePath)) {
            // An empty or null path finishes the host activity.
            getActivity().finish();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops references to selector views that belong to the destroyed view hierarchy;
        // addSelectors recreates the lists if needed.
        if (colorViews != null) {
            colorViews.clear();
        }
        if (sizeViews != null) {
            sizeViews.clear();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    /**
     * Styles the title bar, builds the drawing canvas from the image and attaches the selector
     * row; if the bitmap cannot be loaded, the activity is finished and nothing else is set up.
     */
    private void initViews(View v) {
        UIAction.setRightImageButton(v, R.drawable.home_work_ok, this);
        UIAction.setLeftImageButton(v, R.drawable.home_work_back, this);

        // 标题
        TextView titleTv = (TextView) v.findViewById(R.id.title_text);
        if (null != titleTv) {
            titleTv.setTextColor(getResources().getColor(R.color.white));
        }
        TextView subTitleTv = (TextView) v.findViewById(R.id.sub_title_text);
        if (null != subTitleTv) {
            subTitleTv.setTextColor(getResources().getColor(R.color.second_text_color));
        }
        View titleBar = v.findViewById(R.id.title_bar);
        if (null != titleBar) {
            titleBar.setBackgroundColor(getResources().getColor(R.color.black));
        }
        doodleContainer = (FrameLayout) v.findViewById(R.id.doodle_container);
        // Must run before the canvas constructor, which reads params.
        initDoodleParams();
        Bitmap bm = BitmapLoader.loadBitmap(imagePath, getContext());
        if (bm == null) {
            getActivity().finish();
            return;
        }
        // Both fields point at the same canvas, so calls through doodleBoard reach the
        // DoodleCanvas overrides.
        doodleBoard = doodleCanvas = new DoodleCanvas(getActivity(), bm,
                params.autoSaveAndReadPath, new DoodleViewListener() {
            @Override
            public void onReady(DoodleItem doodleItem) {
                // Pen width comes from the unit size times the rate; it falls back to a positive
                // pixel size, then to the board's current size. Example: unit size 3 and
                // paintUnitSize 2.0 give a width of 6.
                float size;
                if (params.paintUnitSize > 0) {
                    float base = doodleBoard.getUnitSize();
                    size = base * params.paintUnitSize;
                } else {
                        size = 0;
                }
                if (size <= 0) {
                    if (params.paintPixelSize > 0) {
                        size = params.paintPixelSize;
                    } else {
                        size = doodleBoard.getSize();
                    }
                }
                doodleBoard.setSize(size);
                doodleBoard.setPen(DoodlePen.BRUSH);
                doodleBoard.setShape(DoodleShape.HAND_WRITE);
                doodleBoard.setColor(new DoodleColor(params.paintColor));
                doodleBoard.setZoomerScale(params.zoomerScale);
                // doodleController is assigned right after this constructor call in initViews, and
                // onReady dereferences it.
                doodleController.setItemSelectable(params.itemSelectable);
            }

            // Called with the rendered bitmap after doodleBoard.save(); the callback argument is
            // not used.
            @Override
            public void onSaved(DoodleItem doodleItem, Bitmap bitmap, Runnable callback) {
                String path = FileUtil.saveBitmapToTempFile(bitmap);
                // If the temp file could not be written, the board is refreshed, a failure toast
                // is shown and the screen stays open.
                if (StringUtils.isEmpty(path)) {
                    doodleBoard.refresh();
                    ToastUtils.showToast(getActivity(), getString(R.string.action_failed));
                    return;
                }
                // Only source images whose path contains "correct-imgs" are deleted; other source
                // files are left in place.
                if (imagePath != null && imagePath.contains("correct-imgs")) {
                    FileUtil.deleteFile(imagePath);
                }
                // The caller receives the new file under the same "path" key used for the input.
                Intent data = new Intent();
                data.putExtra("path", path);
                setResultAndFinish(data);
            }
        }, null);

        // Both listener callbacks are empty, so selection and touch events are not acted on here.
        doodleController = new DoodleController(doodleCanvas, new DoodleController.DoodleListener() {
            @Override
            public void onSelectionChanged(DoodleItem item, DoodleShapeItem selectedItem, boolean isNew) {
            }

            @Override
            public void onTouchAt(DoodleItem item, float x, float y) {
            }
        });

        // Touches on the canvas are routed through this detector to the controller, which handles
        // drawing and selection.
        DoodleTouchDetector detector = new DoodleTouchDetector(getAppContext(), doodleController);
        doodleCanvas.setDefaultTouchDetector(detector);

        doodleBoard.setIsDrawableOutside(false);
        // -1 is MATCH_PARENT in both dimensions, so the canvas fills the container.
        doodleContainer.addView(doodleCanvas, -1, -1);

        // The zoom limits come from params, which initDoodleParams leaves at their defaults.
        doodleBoard.setDoodleMinScale(params.minScale);
        doodleBoard.setDoodleMaxScale(params.maxScale);
        colorSelectParent = (LinearLayout) v.findViewById(R.id.doodle_select_parent);
        // Needs params and colorSelectParent to be set, because it marks the starting selections
        // and adds the views to that parent.
        addSelectors();

        ViewUtil.setClickListenerById(v, R.id.home_work_del, this);
        ViewUtil.setClickListenerById(v, R.id.home_step_restore, this);
    }

    /**
     * Fills colorSelectParent with four size circles, then four colour circles, separated by
     * equal-weight spacers: one between neighbours in a group and one between the two groups. The
     * view lists are emptied first, so each one holds only the views added by this call.
     */
    private void addSelectors() {
        if (sizeViews == null) {
            sizeViews = new ArrayList<>();
        }
        sizeViews.clear();
        if (colorViews == null) {
            colorViews = new ArrayList<>();
        }
        colorViews.clear();
        for (int i = 0; i < sizes.length; i++) {
            int size;
            // Diameters grow with the index: 14, 18, 22 and 26 dp for indices 0 to 3. The default
            // branch applies only if sizes gains more entries.
            switch (i) {
                case 0:
                    size = KeyboardUtils.dpToPx(getContext(), 14);
                    break;
                case 1:
                    size = KeyboardUtils.dpToPx(getContext(), 18);
                    break;
                case 2:
                    size = KeyboardUtils.dpToPx(getContext(), 22);
                    break;
                case 3:
                    size = KeyboardUtils.dpToPx(getContext(), 26);
                    break;
                default:
                    size = KeyboardUtils.dpToPx(getContext(), 14);
                    break;
            }
            // The Float tag from sizes[i] is what colorClickListener uses to tell a size view from
            // a colour view.
            ImageView v = createSizeView(size, size, sizes[i]);
            // With the defaults, only index 0 starts selected, since paintUnitSize is sizes[0],
            // which is 2.0.
            if (params.paintUnitSize == sizes[i]) {
                v.setSelected(true);
            } else {
                v.setSelected(false);
            }
            colorSelectParent.addView(v);
            // Size views are handled by colorClickListener, whose Float-tag branch applies the
            // size.
            v.setOnClickListener(colorClickListener);
            sizeViews.add(v);
            // The spacers between size views carry their index as tag and use sizeClickListener;
            // the last size view gets no spacer after it, and the extra spacer added next
            // separates the two groups.
            if (i < sizes.length - 1) {
                View f = popFragment();
                f.setTag(i);
                f.setOnClickListener(sizeClickListener);
                colorSelectParent.addView(f);
            }
        }
        colorSelectParent.addView(popFragment());
        for (int i = 0; i < colors.length; i++) {
            ImageView imageView = createColorView(colors[i]);
            // With the defaults, only colors[2] starts selected.
            if (params.paintColor == colors[i]) {
                imageView.setSelected(true);
            } else {
                imageView.setSelected(false);
            }
            colorSelectParent.addView(imageView);
            imageView.setOnClickListener(colorClickListener);
            colorViews.add(imageView);
            // The spacers between colour views have no tag or listener.
            if (i < colors.length - 1) {
                View f = popFragment();
                colorSelectParent.addView(f);
            }
        }
    }

    /**
     * Reads an Integer index tag, computes the pen width the same way as onReady, stores the rate
     * as the user's preferred paint size, and marks only the size view at that index as selected.
     * A view without a tag is ignored.
     */
    private View.OnClickListener sizeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag == null) {
                return;
            }
            int index = (int) tag;
            float rateSize = sizes[index];
            float size;
            if (rateSize > 0) {
                float base = doodleBoard.getUnitSize();
                size = base * rateSize;
            } else {
                    size = 0;
            }
            // The fallback applies only when the unit size is zero or negative; then the raw rate
            // is used as the width.
            if (size <= 0) {
                if (rateSize > 0) {
                    size = rateSize;
                } else {
                    size = doodleBoard.getSize();
                }
            }
            UserPrefsCache.saveDoodlePaintSize(getContext(), getCurrentUserId(), rateSize);
            doodleBoard.setSize(size);
            for (int i = 0; i < sizeViews.size(); i++) {
                ImageView b = sizeViews.get(i);
                b.setSelected(i == index);
            }
        }
    };
    /**
     * Handles both selector groups and ignores clicks on a view that is already selected. A Float
     * tag is a size rate and an Integer tag is a colour. Only the clicked view's own group is
     * deselected before the clicked view is marked selected, so one size and one colour can be
     * selected at the same time.
     */
    private View.OnClickListener colorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!v.isSelected()) {
                Object tag = v.getTag();
                if (tag == null) {
                    return;
                }
                // Same width rule as onReady. Example: a unit size of 2.5 and a tag of 6.0 give a
                // width of 15.
                if (tag instanceof Float) {
                    float rateSize = (float) tag;
                    float size;
                    if (rateSize > 0) {
                        float base = doodleBoard.getUnitSize();
                        size = base * rateSize;
                    } else {
                            size = 0;
                    }
                    if (size <= 0) {
                        if (rateSize > 0) {
                            size = rateSize;
                        } else {
                            size = doodleBoard.getSize();
                        }
                    }
                    UserPrefsCache.saveDoodlePaintSize(getContext(), getCurrentUserId(), rateSize);
                    doodleBoard.setSize(size);
                    if (Utility.isNotEmpty(sizeViews)) {
                        for (ImageView view : sizeViews) {
                            view.setSelected(false);
                        }
                    }
                } else {
                    // The Integer tag is unboxed to the colour int, saved as the user's preferred
                    // colour and applied to the board.
                    int color = (int) tag;
                    UserPrefsCache.saveDoodleColor(getContext(), getCurrentUserId(), color);
                    doodleBoard.setColor(new DoodleColor(color));
                    if (Utility.isNotEmpty(colorViews)) {
                        for (ImageView view : colorViews) {
                            view.setSelected(false);
                        }
                    }
                }
                // Runs for either tag type, after the group has been deselected.
                v.setSelected(true);
            }
        }
    };

    /**
     * Zero-width view with layout weight 1; equal weights spread the selector circles evenly
     * across the row.
     */
    private View popFragment() {
        View frament = new View(getContext());
        frament.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        return frament;
    }

    /**
     * Back asks for confirmation only when something has been drawn. OK saves the board, which
     * leads to onSaved. The other two buttons undo the last step or open the clear confirmation.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            if (finishActivity()) {
                exitDialog = UIAction.createCancelEditDialog(getActivity(), (DialogInterface.OnClickListener) this);
                exitDialog.show();
            } else {
                finishCurrent();
            }
        } else if (id == R.id.title_right_img_btn) {
            doodleBoard.save();
        } else if (id == R.id.home_step_restore) {
            doodleBoard.undo();
        } else if (id == R.id.home_work_del) {
            showClearDialog();
        }
    }

    /**
     * True when the board holds at least one drawn item, meaning leaving would discard work.
     */
    private boolean finishActivity() {
        return doodleBoard.getItemCount() > 0;
    }

    /**
     * The dialog is built once and reused; its positive button clears the board, which also drops
     * the selection through the DoodleCanvas override.
     */
    private void showClearDialog() {
        if (clearDialog == null) {
            clearDialog = UIAction.createCommonDialog(getActivity());
            clearDialog.setMaxProgress(R.string.home_work_clear_all_tips);
            clearDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), null);
            clearDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doodleBoard.clear();
                }
            });
        }
        // Prevents showing the same dialog a second time while it is already open.
        if (!clearDialog.isShowing()) {
            clearDialog.show();
        }
    }

    /**
     * Builds a 26 dp colour circle whose selector swaps between a layered drawable and the plain
     * shape according to the view's selected state. The Integer tag is read back by
     * colorClickListener.
     */
    private ImageView createColorView(int color) {
        int size = KeyboardUtils.dpToPx(getContext(), 26);
        ImageView ret = new ImageView(getContext());
        ret.setOnClickListener(colorClickListener);
        GradientDrawable bg1 = GradientFactory.createShape(color,
                0, Color.BLACK, KeyboardUtils.dpToPx(getContext(), 2));
        GradientDrawable bg2 = GradientFactory.createShape(
                color, KeyboardUtils.dpToPx(getContext(), 2),
                color, 0);
        Drawable icon = GradientFactory.createLayer(bg2,
                bg1, KeyboardUtils.dpToPx(getContext(), 2));
        Drawable background = GradientFactory.createSelector(icon, bg2);
        ret.setBackground(background);
        ret.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        ret.setTag(color);
        return ret;
    }

    /**
     * Builds a size circle of the given pixel size with white shapes and the same kind of
     * selector. realSize becomes the Float tag, which is treated as a rate, not a pixel width.
     */
    private ImageView createSizeView(int width, int height, float realSize) {
        ImageView ret = new ImageView(getContext());
        GradientDrawable bg1 = GradientFactory.createSizedShape(Color.WHITE,
                width, height, Color.BLACK, KeyboardUtils.dpToPx(getContext(), 2));
        GradientDrawable bg2 = GradientFactory.createSizedShape(
                Color.WHITE, width, height, Color.WHITE, 0);
        Drawable icon = GradientFactory.createLayer(bg2,
                bg1, KeyboardUtils.dpToPx(getContext(), 2));
        Drawable background = GradientFactory.createSelector(icon, bg2);
        ret.setBackground(background);
        ret.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        ret.setTag(realSize);
        return ret;
    }

    /**
     * Reuses an existing params object and overwrites only these fields; the defaults are the
     * first size rate and the third colour.
     */
    private void initDoodleParams() {
        if (params == null) {
            params = new DoodleParams();
        }
        params.fullScreen = true;
        params.paintUnitSize = sizes[0];
        params.paintColor = colors[2];
        params.itemSelectable = true;

    }

    /**
     * Returning true consumes the back press while the confirmation dialog is shown; false lets
     * normal back handling close the screen.
     */
    @Override
    public boolean onBackPressed() {
        if (finishActivity()) {
            exitDialog = UIAction.createCancelEditDialog(getActivity(), (DialogInterface.OnClickListener) this);
            exitDialog.show();
            return true;
        }
        return false;
    }

    /**
     * Finishes for any button that the exit dialog reports to this listener.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        finishCurrent();
    }
}
