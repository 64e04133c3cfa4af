/*
 * Shows a landscape page of shared whiteboards, one per pushing user, each with the same
 * background image and a doodle layer. onCreate reads the pusher list, canvas info and background
 * from the fragment arguments. onActivityCreated then sizes a 16:9 box from the display, lays out
 * the boards with refreshItemViews and registers a local broadcast receiver. Stroke, clear and
 * exit broadcasts for this canvas are posted to messageHandler. handleMessage applies them to two
 * user-id-keyed maps: itemViews for the arrangement on screen, and fullItemViews as full-size
 * cached boards. The current user's own board draws locally, and its strokes, clears and removals
 * are sent out through PainterManager.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.PainterManager;
import cn.soldalix.groups.logic.transport.data.ClassroomMessage;
import cn.soldalix.groups.logic.transport.data.ClassroomMessage.Paint;
import cn.soldalix.groups.logic.transport.data.ClassroomMessage.Person;
import cn.soldalix.groups.logic.transport.data.ClassroomMessage.Point;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.PaintPanelView;
import cn.soldalix.groups.ui.view.VcClassPaletteView;
import cn.soldalix.groups.ui.view.VcDoodleView;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.DoodleView;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 推屏页面
 */
@FragmentName("PushVcScreenFragment")
public class PushVcScreenFragment extends BaseFragment implements View.OnClickListener, Selectable,
        Handler.Callback, VcDoodleView.DrawListener, PaintPanelView.PaintListener, VcClassPaletteView.ClassPaletteListener{

    // 广播接收器
    private VcActionReceiver actionReceiver;
    // 线程回调
    private Handler messageHandler = new Handler(this);

    // 画板信息
    private ClassroomMessage painterInfo;

    // 画布id
    private String vcId;
    // 角色
    private String role;

    /**
     * Container found by R.id.root_view. Every layout pass empties and refills it: the grid
     * layouts add row panes, while the single-board and own-board cases add one board directly.
     */
    private LinearLayout rootLayout;

    //画笔的颜色
    private PaintPanelView.Color paintColor;
    //画笔大小
    private PaintPanelView.Size paintSize;
    //画笔属性
    private Paint paintSettings;
    //根据画笔属性调整控制面板
    private PaintPanelView paintPanelView;
    //调整画笔属性面板
    private PopupWindow morePopupWindow;
    //更多选项面板view
    private View morePanelLayout;
    //课堂面板view
    private VcClassPaletteView classPaletteView;

    // 当前服务
    private PainterManager dataService;

    // 推屏的所有人
    private List<Person> pushPersons;
    // 背景图文件
    private String fileId;

    // 推屏画笔
    private HashMap<Long, View> itemViews;

    // 整屏推屏画笔缓存，推屏人在切换不同人全屏的时候可以保留笔迹内容
    private HashMap<Long, View> fullItemViews;

    // 扩展信息json
    private String extensionJson;

    // 是否是虚拟课堂的创建者
    private boolean isVcCreator;

    // 是否是学生推屏
    private boolean isStudentPushScreen;

    // 屏幕长边
    private int screenLongSide;

    // 屏幕短边
    private int screenShortSide;

    // 单个白板全屏时的宽度
    private int itemFullWidth;

    // 单个白板全屏时的高度
    private int itemFullHeight;

    // 多个白板时的宽度
    private int itemWidth;

    // 多个白板时的高度
    private int itemHeight;
    // 多个白板时的水平间隙
    private int horizontalMargin;

    // 多个白板时的垂直间隙
    private int verticalMargin;

    // 各个白板的间隙
    private int itemGap;

    // 取消广播
    private void unregisterActionReceiver() {
        // Unregisters only when a receiver was created. The instance is kept, so a later
        // registerActionReceiver reuses it.
        if (actionReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(actionReceiver);
        }
    }

    //注册广播
    private void registerActionReceiver() {
        // Created once and reused across registrations.
        if (actionReceiver == null) {
            actionReceiver = new VcActionReceiver();
        }
        // Four actions are filtered here. VcActionReceiver checks the action again and also checks
        // the canvas id before posting anything.
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction("cn.soldalix.classtree.action.VC_LEAVE");
        actionFilter.addAction("cn.soldalix.classtree.action.VC_DOODLE");
        actionFilter.addAction("cn.soldalix.classtree.action.VC_CLEAN");
        actionFilter.addAction("cn.soldalix.classtree.action.ACTION_EXIT_VC_PUSH_SCREEN");
        // Local broadcasts stay inside the app process. Registration happens at the end of
        // onActivityCreated and is undone in onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(actionReceiver, actionFilter);
    }


    //设置画笔属性
    private void updatePaintSettings() {
        // paintColor and paintSize are both dereferenced, so they must be set before this runs;
        // each caller here assigns one or both just before. The Paint object is created once and
        // then mutated, so the async send in onDrawFinished uses whatever values it holds when the
        // runnable executes.
        if (paintSettings==null){
            paintSettings = new Paint();
        }
        // The color int is widened to long for Utility.toHexColor before being stored on the Paint
        // message.
        paintSettings.setColor(Utility.toHexColor((long) paintColor.getColor()));
        paintSettings.setSize(paintSize.getSize());

    }

    //整屏时的布局
    private void layoutSingleItem() {
        // Runs only for exactly one pusher. Any other count leaves rootLayout as refreshItemViews
        // emptied it.
        if (pushPersons == null || pushPersons.size() != 1) {
            return;
        }
        Person pusher = pushPersons.get(0);
        long id = pusher.getUserId();
        View view;
        // An existing board for this user is reused and first detached from its old pane so
        // addView below does not fail. Otherwise a new board is inflated, bound and stored.
        if (itemViews.containsKey(id)) {
            view = itemViews.get(id);
            detachFromParent(view);
        } else {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.push_vscreen_item, rootLayout, false);
            itemViews.put(id, view);
            bindItemView(view, pusher);
        }
        // refreshItemViews caches a full-screen board for every pusher before calling here, so
        // this branch is taken on that path. The cached board replaces the grid board, and the
        // grid entry is dropped. After that, incoming strokes for this user reach only the cached
        // board through fullItemViews.
        if (fullItemViews.containsKey(id)) {
            view = fullItemViews.get(id);
            // 优先使用全屏缓存视图
            if (itemViews.containsKey(id)) {
                itemViews.remove(id);
            }
        }
        // Sized to the 16:9 box from computeLayoutSizes, for example 1920 by 1080 on a 1920x1080
        // display.
        view.setLayoutParams(new LinearLayout.LayoutParams(itemFullWidth, itemFullHeight));
        rootLayout.addView(view);
    }

    //两个人推屏时的布局
    private void layoutTwoItems() {
        // Runs only for exactly two pushers.
        if (pushPersons == null || pushPersons.size() != 2) {
            return;
        }
         // One horizontal row as large as the whole screen, with both boards centred vertically
         // inside it.
         LinearLayout pane = new LinearLayout(getActivity());
        pane.setLayoutParams(new LinearLayout.LayoutParams(screenLongSide, screenShortSide));
        pane.setGravity(Gravity.CENTER_VERTICAL);
        pane.setOrientation(LinearLayout.HORIZONTAL);
        Person pusher = pushPersons.get(0);
        long id = pusher.getUserId();
        View view;
        if (itemViews.containsKey(id)) {
            view = itemViews.get(id);
            detachFromParent(view);
        } else {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.push_vscreen_item, rootLayout, false);
            itemViews.put(id, view);
            bindItemView(view, pusher);
        }
        // Widths add up across the row. With the 1920x1080 example from computeLayoutSizes
        // (itemWidth 920, itemGap 14, horizontalMargin 33), the row is 33 + 920 + 7 + 7 + 920 + 33
        // = 1920.
        LinearLayout.LayoutParams view_lp = new LinearLayout.LayoutParams(itemWidth, itemHeight);
        view_lp.leftMargin = horizontalMargin;
        view_lp.rightMargin = itemGap / 2;
        view.setLayoutParams(view_lp);
        pane.addView(view);

        pusher = pushPersons.get(1);
        id = pusher.getUserId();
        if (itemViews.containsKey(id)) {
            view = itemViews.get(id);
            detachFromParent(view);
        } else {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.push_vscreen_item, rootLayout, false);
            itemViews.put(id, view);
            bindItemView(view, pusher);
        }
        view_lp = new LinearLayout.LayoutParams(itemWidth, itemHeight);
        // Mirror of the first board: half the gap on the inner side and the outer margin on the
        // right.
        view_lp.leftMargin = itemGap / 2;
        view_lp.rightMargin = horizontalMargin;
        view.setLayoutParams(view_lp);
        pane.addView(view);
        rootLayout.addView(pane);

    }

    //三个人推屏时的布局
    private void layoutThreeItems() {
        // Runs only for exactly three pushers.
        if (pushPersons == null || pushPersons.size() != 3) {
            return;
        }
        LinearLayout pane;
        View view;
        LinearLayout.LayoutParams view_lp;

        // The top row is half the short side high and centres the first pusher horizontally, so
        // that board needs no side margins.
        pane = new LinearLayout(getActivity());
        pane.setLayoutParams(new LinearLayout.LayoutParams(screenLongSide, screenShortSide / 2));
        pane.setGravity(Gravity.CENTER_HORIZONTAL);
        Person pusher = pushPersons.get(0);
        long id = pusher.getUserId();
        if (itemViews.containsKey(id)) {
            view = itemViews.get(id);
            detachFromParent(view);
        } else {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.push_vscreen_item, rootLayout, false);
            bindItemView(view, pusher);
            itemViews.put(id, view);
        }
        // The top board takes the outer vertical margin above and half the gap below. The bottom
        // row's half gap completes the full itemGap between rows.
        view_lp = new LinearLayout.LayoutParams(itemWidth, itemHeight);
        view_lp.topMargin = verticalMargin;
        view_lp.bottomMargin = itemGap / 2;
        view.setLayoutParams(view_lp);
        pane.addView(view);
        rootLayout.addView(pane);

        // The bottom row holds the second and third pushers side by side. Horizontally it is
        // spaced like the two-board row, and it carries the outer vertical margin at the bottom.
        pane = new LinearLayout(getActivity());
        pane.setLayoutParams(new LinearLayout.LayoutParams(screenLongSide, screenShortSide / 2));
        pusher = pushPersons.get(1);
        id = pusher.getUserId();
        if (itemViews.containsKey(id)) {
            view = itemViews.get(id);
            detachFromParent(view);
        } else {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.push_vscreen_item, rootLayout, false);
            itemViews.put(id, view);
            bindItemView(view, pusher);
        }
        view_lp = new LinearLayout.LayoutParams(itemWidth, itemHeight);
        view_lp.leftMargin = horizontalMargin;
        view_lp.rightMargin = itemGap / 2;
        view_lp.topMargin = itemGap / 2;
        view_lp.bottomMargin = verticalMargin;
        view.setLayoutParams(view_lp);
        pane.addView(view);

        pusher = pushPersons.get(2);
        id = pusher.getUserId();
        if (itemViews.containsKey(id)) {
            view = itemViews.get(id);
            detachFromParent(view);
        } else {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.push_vscreen_item, rootLayout, false);
            itemViews.put(id, view);
            bindItemView(view, pusher);
        }
        // Right-hand board of the bottom row: half gap inside, outer margin on the right and at
        // the bottom.
        view_lp = new LinearLayout.LayoutParams(itemWidth, itemHeight);
        view_lp.leftMargin = itemGap / 2;
        view_lp.rightMargin = horizontalMargin;
        view_lp.topMargin = itemGap / 2;
        view_lp.bottomMargin = verticalMargin;
        view.setLayoutParams(view_lp);
        pane.addView(view);
        rootLayout.addView(pane);

    }

    //四个人推屏时的布局
    private void layoutFourItems() {
        // Runs only for exactly four pushers.
        if (pushPersons == null || pushPersons.size() != 4) {
            return;
        }
        LinearLayout pane;
        View view;
        LinearLayout.LayoutParams view_lp;

        // Two half-height rows form a 2x2 grid. Boards in the first row take the outer margin on
        // top and half the gap below.
        pane = new LinearLayout(getActivity());
        pane.setLayoutParams(new LinearLayout.LayoutParams(screenLongSide, screenShortSide / 2));
        Person pusher = pushPersons.get(0);
        long id = pusher.getUserId();
        if (itemViews.containsKey(id)) {
            view = itemViews.get(id);
            detachFromParent(view);
        } else {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.push_vscreen_item, rootLayout, false);
            itemViews.put(id, view);
            bindItemView(view, pusher);
        }
        view_lp = new LinearLayout.LayoutParams(itemWidth, itemHeight);
        view_lp.leftMargin = horizontalMargin;
        view_lp.rightMargin = itemGap / 2;
        view_lp.topMargin = verticalMargin;
        view_lp.bottomMargin = itemGap / 2;
        view.setLayoutParams(view_lp);
        pane.addView(view);

        pusher = pushPersons.get(1);
        id = pusher.getUserId();
        if (itemViews.containsKey(id)) {
            view = itemViews.get(id);
            detachFromParent(view);
        } else {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.push_vscreen_item, rootLayout, false);
            itemViews.put(id, view);
            bindItemView(view, pusher);
        }
        view_lp = new LinearLayout.LayoutParams(itemWidth, itemHeight);
        view_lp.leftMargin = itemGap / 2;
        view_lp.rightMargin = horizontalMargin;
        view_lp.topMargin = verticalMargin;
        view_lp.bottomMargin = itemGap / 2;
        view.setLayoutParams(view_lp);
        pane.addView(view);
        rootLayout.addView(pane);

        // The second row reverses the vertical margins, so half gap above plus half gap below the
        // first row add up to itemGap between rows.
        pane = new LinearLayout(getActivity());
        pane.setLayoutParams(new LinearLayout.LayoutParams(screenLongSide, screenShortSide / 2));
        pusher = pushPersons.get(2);
        id = pusher.getUserId();
        if (itemViews.containsKey(id)) {
            view = itemViews.get(id);
            detachFromParent(view);
        } else {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.push_vscreen_item, rootLayout, false);
            itemViews.put(id, view);
            bindItemView(view, pusher);
        }
        view_lp = new LinearLayout.LayoutParams(itemWidth, itemHeight);
        view_lp.leftMargin = horizontalMargin;
        view_lp.rightMargin = itemGap / 2;
        view_lp.topMargin = itemGap / 2;
        view_lp.bottomMargin = verticalMargin;
        view.setLayoutParams(view_lp);
        pane.addView(view);

        pusher = pushPersons.get(3);
        id = pusher.getUserId();
        if (itemViews.containsKey(id)) {
            view = itemViews.get(id);
            detachFromParent(view);
        } else {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.push_vscreen_item, rootLayout, false);
            itemViews.put(id, view);
            bindItemView(view, pusher);
        }
        // The last board sits in the bottom-right corner: half gaps on the inner sides and outer
        // margins on the right and bottom.
        view_lp = new LinearLayout.LayoutParams(itemWidth, itemHeight);
        view_lp.leftMargin = itemGap / 2;
        view_lp.rightMargin = horizontalMargin;
        view_lp.topMargin = itemGap / 2;
        view_lp.bottomMargin = verticalMargin;
        view.setLayoutParams(view_lp);
        pane.addView(view);
        rootLayout.addView(pane);
    }

    /**
     * Fills one board for one pusher: background image, drawing rights, name, palette and delete
     * control. It serves both grid boards and full-screen cached boards, so the same user can be
     * bound more than once.
     */
    private void bindItemView(View itemView, Person pusher) {
        //加载座位布局图
        ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
        // Every board shows the same background, fileId, resolved in onCreate from file_id or
        // extension_json.
        ImageLoaderUtils.displayWhiteImage(imageView, fileId, null);
        // 绘图区域
        VcDoodleView vcDoodleView = (VcDoodleView) itemView.findViewById(R.id.doodle);
        //判断是否是自己本人
        if (StringUtils.isEquals(String.valueOf(pusher.getUserId()), getCurrentUserId())) {
            // Only the current user's own board gets touch drawing. It is reset to red and small,
            // paintSettings is rebuilt, and finished strokes go to onDrawFinished. User ids are
            // compared as strings because getCurrentUserId returns a string.
            paintColor = PaintPanelView.Color.RED;
            paintSize = PaintPanelView.Size.SMALL;
            updatePaintSettings();
            vcDoodleView.setColor(paintColor.getColor());
            vcDoodleView.setStrokeWidth(PaintPanelView.getStrokeWidth(getActivity(), paintSize));
            vcDoodleView.setOptionPerssion(true);
            vcDoodleView.setDrawListener(this);
        }
        View  title_bar =itemView.findViewById(R.id.title_bar);
        // 名字
        View nameRootView = itemView.findViewById(R.id.name_root_view);
        TextView nameView = (TextView) itemView.findViewById(R.id.name);
        String name = pusher.getName();
        nameView.setText(StringUtils.nullToEmpty(name));
        //是否展示删除按钮
        ImageView delView = (ImageView) itemView.findViewById(R.id.del);
        //是否展示推屏提示语
        View self_pushing_view=itemView.findViewById(R.id.self_pushing_view);
        //课堂面板
        classPaletteView =(VcClassPaletteView) itemView.findViewById(R.id.class_palette_view);
        // classPaletteView is a single field overwritten on each bind, so it refers to the palette
        // of the most recently bound board. onPaint and onOpenDoodle act on that palette.
        classPaletteView.setOnVcClassPaletteViewClick(this);
        // A user who is not the class creator and is looking at their own board gets the doodle
        // toggle and the self-pushing hint shown, and the name bar hidden.
        if (!isVcCreator && StringUtils.isEquals(String.valueOf(pusher.getUserId()), getCurrentUserId())) {
            // When the toggle is already visible, neither it nor the hint is touched again.
            if (classPaletteView.getOpenDoodleView() !=null && classPaletteView.getOpenDoodleView().getVisibility()!=View.VISIBLE) {
               //默认打开涂鸦，隐藏推屏名称
                classPaletteView.getOpenDoodleView().setVisibility(View.VISIBLE);
                self_pushing_view.setVisibility(View.VISIBLE);
            }
            nameRootView.setVisibility(View.GONE);
        }
        //只有role为1或本人时才显示删除按钮
        if (!"1".equals(role) && !StringUtils.isEquals(String.valueOf(pusher.getUserId()),getCurrentUserId())) {
            // Delete and name-tap controls are live only for role "1" or on the pusher's own
            // board. For everyone else the delete icon is gone and tapping the name does nothing.
            delView.setVisibility(View.GONE);
        } else {
            // is main show delete
            delView.setVisibility(View.VISIBLE);
            nameRootView.setTag(pusher.getUserId());
            nameRootView.setOnClickListener(this);
        }
        // The tag carries the pusher's user id, which onClick unboxes as a Long to find whom to
        // remove.
        delView.setTag(pusher.getUserId());
        delView.setOnClickListener(this);
    }

    /**
     *绑定推屏布局
     * @param itemView
     * @param isCreator
     * @param pusher
     */
    private void bindItemViewWithCreatorFlag(View itemView, boolean isCreator, Person pusher) {
        // 座位背景图
        ImageView imageView = (ImageView) itemView.findViewById(R.id.image);
        // Same binding as bindItemView, except the palette step is skipped when isCreator is true.
        // refreshItemViews calls this only inside its own-board branch and passes isPushMine,
        // which is true there, so the other pushers' boards get no palette listener or doodle
        // toggle.
        ImageLoaderUtils.displayWhiteImage(imageView, fileId, null);
        // 画笔区域
        VcDoodleView vcDoodleView = (VcDoodleView) itemView.findViewById(R.id.doodle);
        //判断是否是自己本人
        if (StringUtils.isEquals(String.valueOf(pusher.getUserId()), getCurrentUserId())) {
            // Own board: same red small pen, drawing rights and draw listener as in bindItemView.
            paintColor = PaintPanelView.Color.RED;
            paintSize = PaintPanelView.Size.SMALL;
            updatePaintSettings();
            vcDoodleView.setColor(paintColor.getColor());
            vcDoodleView.setStrokeWidth(PaintPanelView.getStrokeWidth(getActivity(), paintSize));
            vcDoodleView.setOptionPerssion(true);
            vcDoodleView.setDrawListener(this);
        }
        View nameRootView = itemView.findViewById(R.id.name_root_view);
        // 姓名
        TextView nameView = (TextView) itemView.findViewById(R.id.name);
        String name = pusher.getName();
        nameView.setText(StringUtils.nullToEmpty(name));
        //是否展示删除按钮
        ImageView delView = (ImageView) itemView.findViewById(R.id.del);
        //是否展示推屏提示语
        View self_pushing_view=itemView.findViewById(R.id.self_pushing_view);

        // Palette wiring and the own-board toggle happen only when the caller passes false.
        if (!isCreator) {
            //课堂面板
            classPaletteView =(VcClassPaletteView) itemView.findViewById(R.id.class_palette_view);
            classPaletteView.setOnVcClassPaletteViewClick(this);
            if (!isVcCreator && StringUtils.isEquals(String.valueOf(pusher.getUserId()), getCurrentUserId())) {
                if (classPaletteView.getOpenDoodleView() !=null && classPaletteView.getOpenDoodleView().getVisibility()!=View.VISIBLE) {
                    //默认打开涂鸦，隐藏推屏名称
                    classPaletteView.getOpenDoodleView().setVisibility(View.VISIBLE);
                    self_pushing_view.setVisibility(View.VISIBLE);
                }
                nameRootView.setVisibility(View.GONE);
            }
        }
        //只有role为1或本人时才显示删除按钮
        if (!"1".equals(role) && !StringUtils.isEquals(String.valueOf(pusher.getUserId()),getCurrentUserId())) {
            delView.setVisibility(View.GONE);
        } else {
            // is main show delete
            delView.setVisibility(View.VISIBLE);
            delView.setTag(pusher.getUserId());
            delView.setOnClickListener(this);
            nameRootView.setTag(pusher.getUserId());
            nameRootView.setOnClickListener(this);

            delView.setTag(pusher.getUserId());
            delView.setOnClickListener(this);
        }
    }


    /**
     * Clears one user's strokes on the board held in the given map. A null map, a missing entry, a
     * null view or a missing doodle view all make it a no-op.
     */
    private void clearItemDoodle(HashMap<Long, View> vcDoodles, long user_id) {
        try {
            if (vcDoodles != null && vcDoodles.containsKey(user_id)) {
                View view = vcDoodles.get(user_id);
                if (view == null) {
                    return;
                }
                VcDoodleView doodleView = (VcDoodleView) view.findViewById(R.id.doodle);
                if (doodleView == null) {
                    return;
                }

                doodleView.clearDrawing();
            }
        } catch (NumberFormatException ignored) {
        }
    }

    //画笔
    @SuppressWarnings("unchecked")
    private void drawItemStroke(HashMap<Long, View> vcDoodles, final ClassroomMessage message, int size) {

        // Strokes are routed by the sender's user id. The message is dropped when the id is empty,
        // does not parse as a long (caught below), or has no board in this map.
        String _userId =message.getUserId();
        if (StringUtils.isEmpty(_userId)){
            return ;
        }

        try {
            long user_id = Long.parseLong(_userId);
            if (vcDoodles == null) {
                return;
            }

            if (!vcDoodles.containsKey(user_id))
            {
                return ;
            }

            View view = vcDoodles.get(user_id);
            if (view == null) {
                return;
            }

            VcDoodleView doodleView = (VcDoodleView) view.findViewById(R.id.doodle);
            if (doodleView == null) {
                return;
            }

            // Points are rescaled from the sender's screen width and height. size is the pusher
            // count for the grid map and 1 for the full-screen cache, as passed from
            // handleMessage.
            doodleView.drawPointsScaled(message.getPoints(), message.getPaint(),message.getScreenWidth(),message.getScreenHeight(), size);


            //再以空的点集绘制一次
            @SuppressWarnings("unchecked")
            List<Point> arrays = new ArrayList();
            doodleView.drawPointsScaled(arrays,message.getPaint(),message.getScreenWidth(),message.getScreenHeight(), size);
        } catch (NumberFormatException ignored) {
        }

    }

    /**
     * Fixed answers to BaseFragment hooks for this full-screen landscape page.
     */
    @Override
    protected boolean isNormalActivity() {
        return false;
    }

    @Override
    protected boolean shouldAdjustNotch() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);

        // 参数
        Bundle bundle = getArguments();

        // painter_info is required. Without it, or without a non-empty pusher list, the fragment
        // finishes itself further down.
        if (bundle.containsKey("painter_info")) {
            painterInfo = ClassroomMessage.parse(bundle.getString("painter_info"));
        }
        if (bundle.containsKey("text")) {
            // text holds a JSON array of Person. A parse failure is logged and leaves pushPersons
            // null, which then finishes the fragment as well.
            String _perStr=bundle.getString("text");
            if (!StringUtils.isEmpty(_perStr)){
                Type type = new TypeToken<ArrayList<Person>>() {
                }.getType();
                List<Person> perList = null;


                try {
                    perList = GsonUtil.getGson().fromJson(_perStr, type);
                } catch (Exception e) {
                    FileLogger.errorWithThrowable("PushVcScreenFragment","personInfo fromJson error",e);
                }
                pushPersons=perList;
            }

        }
        if (bundle.containsKey("file_id")) {
            fileId = bundle.getString("file_id");
        }

        if (bundle.containsKey("extension_json")) {
            extensionJson = bundle.getString("extension_json");
        }

        isStudentPushScreen = bundle.getBoolean("is_student_push_screen",false);
        // Both checks return before vcId, role and the creator flag are read, so those stay unset
        // on a finished fragment.
        if (pushPersons == null || pushPersons.isEmpty()) {
            finishCurrent();
            return;
        }
        if (painterInfo == null) {
            finishCurrent();
            return;
        }

        // The canvas id is the key every outgoing send uses, and the value incoming broadcasts
        // must match in VcActionReceiver.
        vcId=  painterInfo.getCanvas();
        role = bundle.getString("role");
        isVcCreator = bundle.getBoolean("is_vc_creater",false);

        // 群组与背景图
        if (StringUtils.isEmpty(fileId) && !StringUtils.isEmpty(extensionJson)) {
            Media media = GsonUtil.getGson().fromJson(extensionJson, Media.class);
            if (media != null) {
                fileId = media.getFileId();
                fileId = ApiUrls.FileUrls.getFullUrl(fileId);
            }

        }

    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the page; rootLayout is looked up in onViewCreated.
        View v = inflater.inflate(R.layout.push_vc_screen, container, false);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 隐藏状态栏
        KeyboardUtils.hideStatusBar(getActivity().getWindow());

        // 横屏
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Every layout pass needs rootLayout. onActivityCreated runs after onViewCreated, so
        // refreshItemViews there can rely on it.
        rootLayout = (LinearLayout) view.findViewById(R.id.root_view);
    }


    @Override
    public void onStart() {
        super.onStart();
        // The screen is kept on only while the fragment is started; onStop clears the flag again.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Order matters: sizes first, because every layout reads them; then the boards; then the
        // server notice; then the receiver.
        super.onActivityCreated(savedInstanceState);
        // 计算宽度和高度
        computeLayoutSizes();

        //刷新推屏的人
        refreshItemViews();
        //判断是否自己把别人推屏，通知服务
        if ("1".equals(role) && !isStudentPushScreen){
            // A role "1" user who pushed others' screens, as opposed to a student push, reports
            // the pusher list for this canvas through PainterManager.runAsync.
            getPainterManager().runAsync(new Runnable() {
                @Override
                public void run() {
                    getPainterManager().sendPushScreen(vcId ,role,pushPersons,extensionJson);
                }
            });
        }

        // Registered last, so broadcasts only start arriving once the board maps exist.
        registerActionReceiver();
    }

    private void computeLayoutSizes() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Long and short sides are taken without regard to orientation, so the result does not
        // depend on whether the display still reports portrait at this moment.
        screenLongSide = dm.widthPixels > dm.heightPixels ? dm.widthPixels : dm.heightPixels;
        screenShortSide = dm.widthPixels > dm.heightPixels ? dm.heightPixels : dm.widthPixels;
        // The box is the largest 16:9 rectangle that fits: full height first, then full width if
        // that is too wide. On 1280x800, 800*1.7777778 gives 1422, which exceeds 1280, so the
        // width becomes 1280 and the height (int)(1280/1.7777778) = 719.
        itemFullHeight = screenShortSide;
        itemFullWidth = (int) (screenShortSide * 1.7777778F); // 16:9
        if (itemFullWidth > screenLongSide) {
            itemFullWidth = screenLongSide;
            itemFullHeight = (int) (itemFullWidth / 1.7777778F);
            if (itemFullHeight > screenShortSide) {
                itemFullHeight = screenShortSide;
            }
        }

        // Grid cells are half the box minus padding. For a 1920x1080 box and 40 px padding:
        // itemWidth = (1920-80)/2 = 920, and itemHeight = (1080-2*22)/2 = 518, because
        // (int)(40/1.7777778) is 22.
        int paddingHorizontal = getResources().getDimensionPixelOffset(R.dimen.page_padding_left);
        itemWidth = (itemFullWidth - paddingHorizontal * 2) / 2;
        itemHeight = (itemFullHeight - (int) (paddingHorizontal / 1.7777778F) * 2) / 2; // 同上
        // Continuing the example: gapWidth = (1920-1840)/3 = 26 and gapHeight = (1080-1036)/3 =
        // 14.
        int gapWidth = (screenLongSide - itemWidth * 2) / 3;
        int gapHeight = (screenShortSide - itemHeight * 2) / 3;
        // The smaller gap (14) is used in both directions. The rest is split into outer margins:
        // horizontal (1920-1840-14)/2 = 33 and vertical (1080-1036-14)/2 = 15.
        itemGap = Math.min(gapHeight, gapWidth);
        horizontalMargin = (screenLongSide - itemWidth * 2 - itemGap) / 2;
        verticalMargin = (screenShortSide - itemHeight * 2 - itemGap) / 2;
    }

    //刷新白板列表
    private void refreshItemViews() {
        // 先移除所有的
        rootLayout.removeAllViews();
        // An empty list, for example after the last pusher was removed, ends the page with an
        // empty result Intent.
        if (pushPersons == null || pushPersons.isEmpty()) {
            setResultAndFinish(new Intent());
            return;
        }

        // Both maps are keyed by user id and live across refreshes, so a user's board and its ink
        // survive re-layouts until that user is removed.
        if (itemViews == null) {
            itemViews = new HashMap<Long, View>();
        }
        if (fullItemViews == null) {
            fullItemViews = new HashMap<Long, View>();
        }

        // 预先创建全屏缓存视图
        View cacheView;
        // One inflater serves the cached boards and the own-board branch.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        boolean isPushMine = false;
        Person mPusher = null;
        // First pass: note whether the current user is among the pushers, and give each user
        // without one a full-screen cached board. Its doodle reference size is the full box.
        for (Person pusher : pushPersons) {

            if (StringUtils.isEquals(String.valueOf(pusher.getUserId()), getCurrentUserId())) {
                //推屏人与当前用户同一人
                isPushMine = true;
                //存储是自己
                mPusher = pusher;
            }
            // Existing cache entries are left alone, so a user's full-screen ink persists across
            // later refreshes.
            if (!fullItemViews.containsKey(pusher.getUserId())) {
                cacheView = inflater.inflate(R.layout.push_vscreen_item, rootLayout, false);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemFullWidth, itemFullHeight);
                VcDoodleView vcDoodleView = (VcDoodleView) cacheView.findViewById(R.id.doodle);
                vcDoodleView.setScreenWidth(itemFullWidth);
                vcDoodleView.setScreenHeight(itemFullHeight);
                cacheView.setLayoutParams(lp);
                fullItemViews.put(pusher.getUserId(), cacheView);
                bindItemView(cacheView, pusher);
            }
        }

        // When the current user is pushing, only their own board goes on screen, at full size. The
        // other pushers get boards in itemViews, which receive strokes but are not added to
        // rootLayout here.
        if (isPushMine && mPusher != null) {
            View cm_view = null;
            long _tmpU = mPusher.getUserId();
            // The own board is reused if present; it is detached from its previous parent before
            // being re-added.
            if (itemViews.containsKey(_tmpU)) {
                cm_view = itemViews.get(_tmpU);
                detachFromParent(cm_view);
            } else {
                cm_view = inflater.inflate(R.layout.push_vscreen_item, rootLayout, false);
                itemViews.put(_tmpU, cm_view);
                bindItemView(cm_view, mPusher);
            }

            // 使用全屏
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemFullWidth, itemFullHeight);
            cm_view.setLayoutParams(lp);
            rootLayout.addView(cm_view);

            // Second pass over the other pushers only.
            for (Person pusher : pushPersons) {  //创建别人的
                if (StringUtils.isEquals(String.valueOf(pusher.getUserId()), getCurrentUserId())) {
                    continue;
                }

                _tmpU = pusher.getUserId();
                // A user who already has a board keeps it unchanged, including the reference size
                // set when it was created.
                if (itemViews.containsKey(_tmpU)) {
                    continue;
                }

                cm_view = inflater.inflate(R.layout.push_vscreen_item, rootLayout, false);
                lp = new LinearLayout.LayoutParams(itemFullWidth, itemFullHeight);
                itemViews.put(_tmpU, cm_view);
                // ---------------画笔区域
                VcDoodleView vcDoodleView = (VcDoodleView) cm_view.findViewById(R.id.doodle);

                //修改画笔绘图区域
                int _scrH =itemFullHeight;
                // The doodle reference size follows the grid cell when two or more are pushing,
                // and the full box otherwise. The board's layout params stay full size either way.
                if (pushPersons.size() >=2)
                {
                    vcDoodleView.setScreenWidth(itemWidth);
                    _scrH =itemHeight;
                }
                else 	{
                    vcDoodleView.setScreenWidth(itemFullWidth);
                }

                vcDoodleView.setScreenHeight(_scrH);

                cm_view.setLayoutParams(lp);
                // isPushMine is true on this path, so bindItemViewWithCreatorFlag skips its
                // palette step for these boards.
                bindItemViewWithCreatorFlag(cm_view, isPushMine, pusher);
            }

            return;
        } else { //当前人没有参与到推屏中
            // Viewer only: the arrangement is chosen by count. Counts above four match no branch
            // and leave rootLayout empty.
            int size = pushPersons.size();
            if (size == 1) {
                layoutSingleItem();
            } else if (size == 2) {
                layoutTwoItems();
            } else if (size == 3) {
                layoutThreeItems();
            } else if (size == 4) {
                layoutFourItems();
            }
        }
    }


    @Override
    protected boolean isStatusBarTranslucent() {
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The popup is closed and the receiver dropped with the view. The maps and the pusher list
        // stay with the fragment instance.
        dismissPopup();
        //关闭广播
        unregisterActionReceiver();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // msg.obj is the ClassroomMessage that VcActionReceiver posted, and what selects the
        // action.
        final ClassroomMessage classroomMessage = (ClassroomMessage) msg.obj;
        int index = msg.what;
        switch (index) {
            case 7: {//画板
                // Each stroke is drawn on both the grid board and the full-screen cache, so
                // whichever one is shown later already carries current ink. A null list counts as
                // one pusher.
                final int size = pushPersons == null ? 1 : pushPersons.size();
                drawItemStroke(itemViews, classroomMessage, size);
                drawItemStroke(fullItemViews, classroomMessage, 1);
                break;
            }
            case 8: {  //清理画板
                String user_id=classroomMessage.getUserId();
                if (StringUtils.isEmpty(user_id)){
                    return false;
                }

                // Ids reaching this point are non-empty; both maps are cleared for that user.
                long _uid=Long.parseLong(user_id);
                clearItemDoodle(itemViews, _uid);
                clearItemDoodle(fullItemViews, _uid);
                break;
            }
            case 14: {//有人退出推屏
                String user_id=classroomMessage.getUserId();
                if (StringUtils.isEmpty(user_id)){
                    return false;
                }
                if (pushPersons==null || pushPersons.isEmpty()){
                    return false;
                }
                // The leaving user's boards are dropped from both maps and the first matching
                // person is removed. Breaking right after remove keeps the for-each from
                // continuing over a changed list.
                long _uId=Long.parseLong(user_id);
                if (itemViews != null && itemViews.containsKey(_uId)) {
                    itemViews.remove(_uId);
                }
                if (fullItemViews != null && fullItemViews.containsKey(_uId)) {
                    fullItemViews.remove(_uId);
                }
                for (Person person : pushPersons) {
                    if (StringUtils.isEquals(String.valueOf(person.getUserId()), user_id)) {
                        pushPersons.remove(person);
                        break;
                    }
                }

                // Re-layout with the shorter list; an empty list finishes the page inside
                // refreshItemViews.
                refreshItemViews();
                break;
            }
        }
        // Returning false makes Handler also call its own handleMessage, which does nothing for a
        // plain Handler.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                // 点击返回按钮
                setResultAndFinish(new Intent());
                break;
            case R.id.del: { //删除人员
               // The tag set in bindItemView is the pusher's user id as a Long.
               long user_id = (Long) v.getTag();
                if (itemViews != null && itemViews.containsKey(user_id)) {
                    itemViews.remove(user_id);
                }
                if (fullItemViews != null && fullItemViews.containsKey(user_id)) {
                    fullItemViews.remove(user_id);
                }
                // The person is found by comparing getUserId with the tag id using equals.
                if (pushPersons != null && !pushPersons.isEmpty()) {
                    for (final Person person : pushPersons) {
                        if (person.getUserId().equals(user_id)) {
                            // The removed person is captured by the runnable, so the exit notice
                            // carries that user's id even after the list changes. The break stops
                            // iteration right after the remove.
                            pushPersons.remove(person);
                            //通知后台，有人推屏中退出
                            getPainterManager().runAsync(new Runnable() {
                                @Override
                                public void run() {
                                    getPainterManager().sendExitPushScreen(vcId,role,String.valueOf(person.getUserId()));
                                }
                            });
                            break;
                        }
                    }
                }
                //刷新推屏区域
                refreshItemViews();
                break;
            }
            case R.id.name_root_view: { //推屏人名称信息点击
                // Tapping the name bar removes that pusher and notifies exactly as the delete
                // button does.
                long user_id= (Long) v.getTag();
                if (itemViews != null && itemViews.containsKey(user_id)) {
                    itemViews.remove(user_id);
                }
                if (fullItemViews != null && fullItemViews.containsKey(user_id)) {
                    fullItemViews.remove(user_id);
                }
                if (pushPersons != null && !pushPersons.isEmpty()) {
                    for (final Person person : pushPersons) {
                        if (person.getUserId().equals(user_id)) {
                            pushPersons.remove(person);
                            getPainterManager().runAsync(new Runnable() {
                                @Override
                                public void run() {
                                    getPainterManager().sendExitPushScreen(vcId,role,String.valueOf(person.getUserId()));
                                }
                            });
                            break;
                        }
                    }
                }
                refreshItemViews();
                break;
            }
        }
    }


    @Override
    public void onDrawStart() {

    }

    @Override
    public void onClear() {
        // Wipes the current user's own ink on the full-screen cache and on the grid board, then
        // asks PainterManager to send a clean for this user on this canvas.
        try{
            //清除自己的笔迹
            long user_id= Long.parseLong(getCurrentUserId());
            //自己全屏推屏区域
            if (fullItemViews!=null && fullItemViews.containsKey(user_id)){
                View view=fullItemViews.get(user_id);
                if (view!=null){
                    VcDoodleView doodleView=(VcDoodleView)view.findViewById(R.id.doodle);
                    if (doodleView!=null){
                        doodleView.clearDrawing();
                    }
                }
            }
            if (itemViews!=null && itemViews.containsKey(user_id)){
                View view=itemViews.get(user_id);
                // An early return here also skips the sendClean below.
                if (view==null){
                    return;
                }
                VcDoodleView doodleView=(VcDoodleView)view.findViewById(R.id.doodle);
                if (doodleView==null){
                    return;
                }
                doodleView.clearDrawing();
            }

        }catch (NumberFormatException e){
            // A current user id that is not numeric ends here without sending anything.
            return;
        }

       //通知清理界面
        getPainterManager().runAsync(new Runnable() {
            @Override
            public void run() {
                getPainterManager().sendClean(vcId, role, getCurrentUserId());
            }
        });
    }

    //从父布局移除
    private void detachFromParent(View view) {
        // A View can have only one parent, so a reused board must leave its old pane before
        // addView. Parents here are rootLayout or a row pane, both LinearLayout.
        if (view == null) {
            return;
        }
        LinearLayout parent = (LinearLayout) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
    }

    @Override
    public void onPaintColorChanged(PaintPanelView view, PaintPanelView.Color _col) {
        // The new colour goes into paintSettings for outgoing strokes and onto the current user's
        // full-screen and grid boards. A missing grid board returns early, after the cache has
        // already been updated.
        paintColor =_col;
        updatePaintSettings();
        try{
            long user_id= Long.parseLong(getCurrentUserId());
            //自己推屏全屏
            if (fullItemViews!=null && fullItemViews.containsKey(user_id)){
                View view_tmp=fullItemViews.get(user_id);
                if (view_tmp!=null){
                    DoodleView doodleView =(VcDoodleView)view_tmp.findViewById(R.id.doodle);

                    if (doodleView!=null){
                        doodleView.setColor(paintColor.getColor());
                    }
                }
            }
            //笔
            if (itemViews!=null && itemViews.containsKey(user_id)){
                View vs=itemViews.get(user_id);
                if (vs==null){
                    return;
                }

                DoodleView doodleView =(VcDoodleView)vs.findViewById(R.id.doodle);
                if (doodleView==null){
                    return;
                }

                doodleView.setColor(paintColor.getColor());
            }
        }catch (NumberFormatException ignored){

        }
    }

    @Override
    public void onPaintSizeChanged(PaintPanelView view, PaintPanelView.Size size) {
        this.paintSize = size;
        // Same path as a colour change, but the stroke width comes from
        // PaintPanelView.getStrokeWidth for the chosen size.
        updatePaintSettings();
        try{
            long user_id= Long.parseLong(getCurrentUserId());
            //自己全屏推屏区域
            if (fullItemViews!=null && fullItemViews.containsKey(user_id)){
                View view_tmp =fullItemViews.get(user_id);
                if (view_tmp !=null){
                    DoodleView doodleView =(VcDoodleView)view_tmp.findViewById(R.id.doodle);
                    if (doodleView!=null){
                        doodleView.setStrokeWidth(PaintPanelView.getStrokeWidth(getActivity(), paintSize));
                    }
                }
            }
            //笔
            if (itemViews!=null && itemViews.containsKey(user_id)){
                View vs=itemViews.get(user_id);
                if (vs==null){
                    return;
                }
                DoodleView doodleView=(VcDoodleView)vs.findViewById(R.id.doodle);
                if (doodleView==null){
                    return;
                }
                doodleView.setStrokeWidth(PaintPanelView.getStrokeWidth(getActivity(), paintSize));
            }
        }catch (NumberFormatException ignored){

        }
    }


    @Override
    public void onDrawFinished(final List<Point> points) {

        // paintSettings stays null until the own board is bound or the paint popup opens; until
        // then nothing is sent.
        if (paintSettings == null) {//没有设置画笔属性
            return;
        }
        if (points==null||points.isEmpty()){
            return;
        }
        getPainterManager().runAsync(new Runnable() {
            @Override
            public void run() {
                // Points are sent with the full-screen box as the reference size, together with
                // the canvas id, role and the sender's user id that receivers route by.
                getPainterManager().sendDoodleListWithGroup(points,paintSettings,vcId,role,itemFullWidth,itemFullHeight,getCurrentUserId());
            }
        });

    }

    @Override
    public void onDrawDenied() {

    }

    @Override
    public void onPaint() {
        // Tapping the paint button toggles the pen popup.
        if (morePopupWindow != null && morePopupWindow.isShowing()) {
            dismissPopup();
        } else {
            // Anchored to the paint view of the palette currently held in classPaletteView.
            showPaintPopup(classPaletteView.getPaintView());
        }

    }

    private void showPaintPopup(View anchor) {
        if (anchor == null) {
            return;
        }
        // Panel view and popup are created once and reused on every open.
        if (morePanelLayout == null) {
            morePanelLayout = LayoutInflater.from(getActivity()).inflate(R.layout.in_class_doodle_panel_new_view, null);
        }
        if (morePopupWindow == null) {
            morePopupWindow = new PopupWindow(morePanelLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        }
        // A background drawable together with setOutsideTouchable lets a touch outside close the
        // popup.
        morePopupWindow.setBackgroundDrawable(new BitmapDrawable());
        morePopupWindow.setOutsideTouchable(true);
        if (paintPanelView ==null) {
            paintPanelView =(PaintPanelView) morePanelLayout.findViewById(R.id.more_panel);
        }
        // Panel changes come back through onPaintColorChanged and onPaintSizeChanged. Reading the
        // panel's current choice here makes paintSettings match what the panel shows when it
        // opens.
        paintPanelView.setCallback(this);
        paintColor = paintPanelView.getColor();
        paintSize = paintPanelView.getSize();
        updatePaintSettings();
        // Shown centred on screen; the anchor only supplies the window to attach to.
        morePopupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    private void dismissPopup() {
        // Safe to call when the popup was never created or is already closed.
        if (morePopupWindow != null && morePopupWindow.isShowing()) {
            morePopupWindow.dismiss();
        }
    }

    @Override
    public void onOpenDoodle(int _vis) {
        // Toggles the doodle bar and swaps the toggle's background; hiding the bar also closes the
        // pen popup.
        if (classPaletteView.getDoodleBarView().getVisibility()==View.VISIBLE){
            classPaletteView.getDoodleBarView().setVisibility(View.INVISIBLE);
           classPaletteView.getOpenDoodleView().setBackgroundResource(R.drawable.bg_vc_tittle_view);
            //关闭画笔面板
            dismissPopup();
        }else {
            classPaletteView.getDoodleBarView().setVisibility(View.VISIBLE);
            classPaletteView.getOpenDoodleView().setBackgroundResource(R.drawable.bg_vc_paint_view);
        }

    }

    //虚拟课堂广播接收器
    private class VcActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast arriving after the fragment is detached is ignored.
            if (!isAdded()) {
                return;
            }

            ClassroomMessage msg =ClassroomMessage.parse(intent.getStringExtra("text"));
            // Only messages for this canvas pass; a message text that parses to null is dropped as
            // well.
            if (msg==null ||!StringUtils.isEquals(vcId,msg.getCanvas())){
               return;
            }else{
                if (msg==null){
                    return;
                }
                String action =intent.getAction();
                //虚拟课堂广播
                if("cn.soldalix.classtree.action.VC_DOODLE".equals(action)){
                    Handler  handler=   messageHandler;// 收到广播更新数据
                    if (handler == null) {
                        return;
                    }

                    // what 7 means a stroke, 8 a clear, 13 and 14 push-screen events. The handler
                    // runs handleMessage later on its own looper instead of inside onReceive.
                    handler.obtainMessage(7, msg).sendToTarget();
                }
                else if("cn.soldalix.classtree.action.VC_CLEAN".equals(action)){

                    Handler  handler=   messageHandler;// 收到广播更新数据
                    if (handler == null) {
                        return;
                    }
                    handler.obtainMessage(8, msg).sendToTarget();
                }else if("cn.soldalix.classtree.action.ACTION_VC_PUSH_SCREEN".equals(action)){
                    Handler  handler=   messageHandler;// 收到广播更新数据
                    if (handler == null) {
                        return;
                    }

                    handler.obtainMessage(13, msg).sendToTarget();
                }

                else if("cn.soldalix.classtree.action.ACTION_EXIT_VC_PUSH_SCREEN".equals(action)){
                    Handler  handler=   messageHandler;// 收到广播更新数据
                    if (handler == null) {
                        return;
                    }

                    handler.obtainMessage(14, msg).sendToTarget();
                }


            }

        }
    }

    /**
     * Fetched lazily from the application context and cached in dataService, so every send uses
     * the same instance.
     */
    private PainterManager getPainterManager() {
        if (dataService == null) {
            dataService = PainterManager.getInstance(getActivity().getApplicationContext());
        }
        return dataService;
    }
}
