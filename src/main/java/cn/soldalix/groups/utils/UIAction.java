/*
 * Static helpers that put text, hints, icons, click listeners and tags onto views found by id
 * inside row, title-bar and empty-state layouts, and return the found view so callers can keep
 * configuring it. Many helpers build on each other: the bind*Item methods call setKeyTextRes,
 * setKeyLabel and setValueHintRes, and store the row, label and arrow as tags on the value
 * TextView so getTaggedView can read them back later. Other groups build dialogs through
 * createCommonDialog, open web pages through ViewWebPage intents, turn a network Response into a
 * shown message, and pad title bars for a translucent status bar. Three receiver classes hand
 * broadcasts to a Handler. Because the helpers touch views, they must run on the thread that owns
 * those views.
 */
package cn.soldalix.groups.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.Settings;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.MGBaseActivity;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.base.ResponseCallback;
import cn.soldalix.groups.ui.view.AlertDialog;
import cn.soldalix.groups.ui.view.ClearableEditView;
import cn.soldalix.groups.ui.view.MGRelativeLayout;
import cn.soldalix.groups.ui.view.RvSectionIndexerView;
import cn.soldalix.groups.ui.view.SectionIndexerView;
import cn.soldalix.ui.comm_view.CheckBoxView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

/**
 * Has no instance state: every member is static, either a helper method, the one constant, or a
 * nested static class. The lookups assume layouts that define the R.id names used below.
 */
public class UIAction {
    /**
     * Finds the container by textId, then its R.id.hint child, and writes the string with setText,
     * not setHint. The container, not the TextView, is returned, and both lookups must succeed or
     * the call throws NullPointerException.
     */
    public static View setHintText(View view, @IdRes int textId, @StringRes int hintId) {
        View v = view.findViewById(textId);
        TextView text = (TextView) v.findViewById(R.id.hint);
        text.setText(hintId);
        return v;
    }

    /**
     * Uses the same two-step lookup as setHintText, but the label is the container's R.id.key
     * child. Returns the container.
     */
    public static View setItemKeyText(View view, @IdRes int itemId, @StringRes int keyId) {
        View v = view.findViewById(itemId);
        TextView text = (TextView) v.findViewById(R.id.key);
        text.setText(keyId);
        return v;
    }

    /**
     * The listener goes on the row itself, so a tap anywhere in the row fires it. key is a string
     * resource. icon is set as the ImageView's background, which stretches it to the view's bounds
     * instead of using the image source.
     */
    public static View bindIconItem(View view, int itemId, int key, int icon, View.OnClickListener listener) {
        View item = view.findViewById(itemId);
        item.setOnClickListener(listener);

        TextView keyTextView = (TextView) item.findViewById(R.id.key);
        keyTextView.setText(key);

        ImageView iv = (ImageView) item.findViewById(R.id.icon);
        iv.setBackgroundResource(icon);
        return item;
    }

    /**
     * Variant of bindIconItem that takes the label as a String and writes it through setKeyLabel.
     */
    public static View bindIconLabelItem(View view, int itemId, String key, int icon, View.OnClickListener listener) {
        View item = view.findViewById(itemId);
        item.setOnClickListener(listener);
        setKeyLabel(item, key);

        // the icon is looked up from the item, not from the root view
        ImageView iv = (ImageView) item.findViewById(R.id.icon);
        iv.setBackgroundResource(icon);
        return item;
    }

    /**
     * 增加 Empty View
     * @param listView listview
     * @param emptyView emptyview 布局
     */
    public static View attachEmptyView(AdapterView listView, View emptyView) {
        // emptyView is the layout that holds the placeholder, and only its R.id.empty_view child
        // is registered. The AdapterView then shows that child while its adapter is empty.
        View empty = emptyView.findViewById(R.id.empty_view);
        listView.setEmptyView(empty);

        return empty;
    }

    /**
     *增加 Empty View
     * @param listView listview
     * @param emptyView emptyview 布局
     */
    public static View attachPullEmptyView(PullToRefreshAdapterViewBase listView, View emptyView) {
        // Same as attachEmptyView, for the pull-to-refresh wrapper, which receives the inner
        // placeholder.
        View empty = emptyView.findViewById(R.id.empty_view);
        listView.setEmptyView(empty);

        return empty;
    }

    /**
     * 设置左边按钮
     * @param rootView rootview
     * @param textResId text资源id
     * @param listener click
     */
    public static Button setLeftTitleButton(View rootView, int textResId, View.OnClickListener listener) {
        // Tolerates a layout without title_left_btn: nothing changes and null is returned, so
        // callers must null-check the result. Otherwise the button is forced VISIBLE whatever its
        // state in the layout.
        Button button = (Button) rootView.findViewById(R.id.title_left_btn);
        if (button != null) {
            button.setText(textResId);
            button.setVisibility(View.VISIBLE);

            button.setOnClickListener(listener);
        }
        return button;
    }

    public static CheckBox setCheckBoxItem(View view, int viewId, int titleId, boolean checked) {
        // Convenience form that attaches no listener.
        return setCheckBoxItemWithListener(view, viewId, titleId, checked, null);
    }

    /**
     * Labels the row, then configures its R.id.chk_is_work_on box. A row without that box gets
     * only the label, and the method returns null.
     */
    public static CheckBox setCheckBoxItemWithListener(View view, int viewId, int titleId, boolean checked, CompoundButton.OnCheckedChangeListener l) {
        View v = view.findViewById(viewId);
        setKeyTextRes(v, titleId);

        CheckBox checkBox = (CheckBox) v.findViewById(R.id.chk_is_work_on);
        if (checkBox != null) {
            // viewId is stored on the box under tag_id, so one listener shared by several rows can
            // tell which row changed.
            checkBox.setTag(R.id.tag_id, viewId);
            // The initial state is applied before l is attached, so setting it does not call l. A
            // null l leaves any listener already on the box in place.
            checkBox.setChecked(checked);

            if (l != null) {
                checkBox.setOnCheckedChangeListener(l);
            }
        }
        return checkBox;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static ImageView bindImageItem(View view, int viewId, int titleId, View.OnClickListener l) {
        View v = view.findViewById(viewId);
        setKeyTextRes(v, titleId);
        v.setOnClickListener(l);
        return (ImageView) v.findViewById(R.id.img);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static TextView bindValueItem(View view, int viewId, int titleId, View.OnClickListener l, int hintId) {
        View v = view.findViewById(viewId);
        v.setOnClickListener(l);
        TextView title = setKeyTextRes(v, titleId);
        TextView text = setValueHintRes(v, hintId);
        bindKeyTags(v, title, text);
        return (TextView) v.findViewById(R.id.value);
    }

    /**
     * optional chooses the hint: true gives R.string.hint_optional and false gives
     * R.string.hint_should. It is a boxed Boolean, so null throws NullPointerException on
     * unboxing. The value view is tagged with the row, the label and the R.id.arrow child; the
     * arrow tag is null when the row has no arrow.
     */
    public static TextView bindRequiredValueItem(View view, int viewId, int titleId, View.OnClickListener l, Boolean optional) {
        View v = view.findViewById(viewId);
        TextView title = setKeyTextRes(v, titleId);
        setValueHintRes(v, optional ? R.string.hint_optional : R.string.hint_should);
        v.setOnClickListener(l);

        TextView text = (TextView) v.findViewById(R.id.value);
        bindKeyTagsWithArrow(v, title, text,  v.findViewById(R.id.arrow));
        return text;
    }

    /**
     * Like bindRequiredValueItem, but with no click listener and no tags: only the label and the
     * optional or required hint are set.
     */
    public static TextView bindRequiredItem(View view, int viewId, int titleId, Boolean optional) {
        View v = view.findViewById(viewId);
        setKeyTextRes(v, titleId);
        setValueHintRes(v, optional ? R.string.hint_optional : R.string.hint_should);
        return (TextView) v.findViewById(R.id.value);
    }

    /**
     * Row with a String label and right-aligned value text. The whole row receives the click
     * listener.
     */
    public static TextView bindRightValueItem(View view, int viewId, String title, View.OnClickListener l) {
        View v = view.findViewById(viewId);
        v.setOnClickListener(l);

        setKeyLabel(v, title);

        TextView tv = (TextView) v.findViewById(R.id.value);
        tv.setGravity(Gravity.RIGHT);

        return tv;
    }

    /**
     * String-labelled version of bindRequiredValueItem without tags. The value keeps the gravity
     * set in its layout.
     */
    public static TextView bindRequiredRightItem(View view, int viewId, String title, View.OnClickListener l, Boolean optional) {
        View v = view.findViewById(viewId);
        setKeyLabel(v, title);
        setValueHintRes(v, optional ? R.string.hint_optional : R.string.hint_should);

        v.setOnClickListener(l);

        return (TextView) v.findViewById(R.id.value);
    }

    /**
     * Puts a hint, not text, on the R.id.value child. Throws if that child is missing.
     */
    public static TextView setValueHintText(View view, CharSequence text) {
        TextView valueTextView = (TextView) view.findViewById(R.id.value);
        valueTextView.setHint(text);
        return valueTextView;
    }

    /**
     * Builds the toast but does not show it; the caller must call show().
     */
    public static Toast makeToast(Context context, int resId, int duration) {
        return Toast.makeText(context, resId, duration);
    }

    /**
     * Same as makeToast but for literal text; the returned Toast still needs show().
     */
    public static Toast makeToastText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    /**
     * Configures the indexer found by indexerViewId in this order: image, hint listener, tag, then
     * the link to sectionIndexer and the RecyclerView. The hint listener writes into
     * R.id.indexer_text, which must be in the same view tree as the indexer.
     */
    public static RvSectionIndexerView setupRecyclerIndexer(View view, int indexerViewId, int imageResId, Object tag, SectionIndex sectionIndexer, RecyclerView listView) {
        RvSectionIndexerView indexerView = (RvSectionIndexerView) view.findViewById(indexerViewId);
        indexerView.setImageResource(imageResId);
        indexerView.setIndexerListener(new SectionIndexerView.IndexerHintListener(
                (TextView) view.findViewById(R.id.indexer_text), 500));
        indexerView.setTag(tag);
        indexerView.setupWithRecyclerView(sectionIndexer, listView);
        return indexerView;
    }

    /**
     * ListView version of setupRecyclerIndexer, with the same steps in the same order.
     */
    public static SectionIndexerView setupListIndexer(View view, int indexerViewId, int imageResId, Object tag, SectionIndex sectionIndexer, ListView listView) {
        SectionIndexerView indexerView = (SectionIndexerView) view.findViewById(indexerViewId);
        indexerView.setImageResource(imageResId);
        indexerView.setIndexerListener(new SectionIndexerView.IndexerHintListener(
                (TextView) view.findViewById(R.id.indexer_text), 500));
        indexerView.setTag(tag);
        indexerView.setupWithListView(sectionIndexer, listView);
        return indexerView;
    }

    /**
     * 创建一个简单的对话框
     * @param context context
     * @return {@link MessageDialog}对象
     */
    public static BaseAlertDialog createCommonDialog(Context context) {
        // The alert-style factories in this class all start from this method, so changing the
        // concrete type here changes all of them.
        return new AlertDialog(context);
    }

    /** An alert dialog (see {@link #createCommonDialog}). */
    public static BaseAlertDialog createAlertDialog(Context context) {
        return createCommonDialog(context);
    }

    /** A message dialog (see {@link #createCommonDialog}). */
    public static BaseAlertDialog createDialog(Context context) {
        return createCommonDialog(context);
    }

    /**
     * 创建一个取消编辑对话框
     * @param context context
     * @param b 是/否 按钮点击监听器
     * @return {@link MessageDialog}对象
     */
    public static BaseAlertDialog createCancelEditDialog(Context context, DialogInterface.OnClickListener b) {
        // The content string goes in through setMaxProgress. The "no" button has no listener of
        // its own; the "yes" button runs b.
        BaseAlertDialog dialog = createCommonDialog(context);
        dialog.setMaxProgress(R.string.cancel_edit_alert_content);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.no), null);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.yes), b);
        return dialog;
    }

    public static MessageDialog createSettingsDialog(final Context context, final Fragment fragment) {
        MessageDialog dialog = createCommonDialog(context);
        dialog.setMaxProgress(R.string.publish_unsupported_temporary);
        dialog.setIconResId(-1);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), null);
        // The positive button builds a Settings intent with the check-update flag set.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.settings_act_check_update), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = Settings.createIntent(context);
                Settings.setCheckUpdate(intent, true);
                // Starts the intent through the fragment when one is given; otherwise the context
                // starts it.
                if (fragment != null) {
                    fragment.startActivity(intent);
                } else {
                    context.startActivity(intent);
                }
            }
        });
        return dialog;
    }

    /**
     * 创建一个取消编辑对话框
     * @param context context
     * @return {@link MessageDialog}对象
     */
    public static BaseAlertDialog createCancelEditDialogFor(Context context, BaseFragment baseFragment) {
        // Same content and buttons as createCancelEditDialog, but "yes" ends baseFragment through
        // BackNavigationListener, which calls finishCurrent.
        BaseAlertDialog dialog = createCommonDialog(context);
        dialog.setMaxProgress(R.string.cancel_edit_alert_content);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.no), null);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.yes), new BackNavigationListener(baseFragment));
        return dialog;
    }

    /**
     * The row view itself must implement CheckBoxView.CheckableChild, or the cast throws
     * ClassCastException. Its R.id.checkbox child is linked first, and the initial checked state
     * is set after that link.
     */
    public static CheckBoxView.CheckableChild bindCheckableItem(View view, int viewId, int titleId, boolean checked, View.OnClickListener l) {
        View item = view.findViewById(viewId);
        item.setOnClickListener(l);
        setKeyTextRes(item, titleId);
        CheckBoxView.CheckableChild itemChild = (CheckBoxView.CheckableChild) item;
        itemChild.setCheckableChild((Checkable) item.findViewById(R.id.checkbox));
        itemChild.setChecked(checked);
        return itemChild;
    }

    /**
     * Unchecked cast to whatever type the caller assigns. A wrong type fails with
     * ClassCastException at the caller's assignment, and an index outside the child range gives
     * null from getChildAt.
     */
    public static <T> T getChildViewAt(ViewGroup parent, int index) {
        return (T) parent.getChildAt(index);
    }

    /**
     * Encodes the checked state as "1" or "0", and a null checkable counts as unchecked.
     * setCheckedFromFlag reads the same encoding back.
     */
    public static String toCheckedFlag(Checkable v) {
        return v != null && v.isChecked() ? "1" : "0";
    }

    /**
     * Null-safe: a null view gives null, not an empty string. getTrimmedValue is the version
     * without this check.
     */
    public static String getTrimmedText(TextView textView) {
        if (textView != null) {
            return textView.getText().toString().trim();
        }
        return null;
    }

    @TargetApi(19)
    public static void applyTranslucentStatus(Activity activity, boolean miuiTranslucent) {
        if (AppConfig2.TRANSLUCENT_STATUS_ENABLED && miuiTranslucent) {
            if (MiuiUtil.isMiui()) {
                MiuiUtil.setStatusBarTextColor(activity, MIUI_FLAG_STATUS_BAR_DARK_MODE);
            }
        }
    }

    /**
     * Passed unchanged to MiuiUtil.setStatusBarTextColor.
     */
    private static final int MIUI_FLAG_STATUS_BAR_DARK_MODE = 0x00000001;

    /**
     * Returns early on a null ImageView. Otherwise it hands cover to ImageLoader together with
     * R.drawable.round_class_default_cover.
     */
    public static void loadClassCover(Context context, ImageView avatar, String cover, String classGroupId) {
        if (avatar == null) {
            return;
        }

        ImageLoader.load(context, cover, avatar, R.drawable.round_class_default_cover);
    }

    /**
     * Returns the same drawable for every id, including null.
     */
    public static int getDefaultCoverRes(String classGroupId) {
        return R.drawable.bg_default_class_cover_image;
    }
    /**
     * BaseQuickAdapter 增加 Footer 占位
     */
    public static void addBottomSpace(Context context, BaseQuickAdapter adapter) {
        // The footer is a blank View whose minimum height is the pref_item_margin_v dimension in
        // pixels. Each call adds one more footer.
        View footerView = new View(context);
        footerView.setMinimumHeight(context.getResources().getDimensionPixelOffset(R.dimen.pref_item_margin_v));
        adapter.addFooterView(footerView);
    }

    public static void adjustTabLayout(final TabLayout tabLayout) {
        // Skips a null layout or one with fewer than two tabs, which also keeps the division by
        // count below from using 0 or 1 at this point.
        if (ViewUtil.isNull(tabLayout) || tabLayout.getTabCount() < 2) {
            return;
        }
        // Only fixed-mode, fill-gravity layouts are adjusted. The layout is hidden first because
        // its width is known only after measuring; the posted Runnable runs later on the UI
        // thread, sets the margins and shows the layout again.
        if (tabLayout.getTabMode() == TabLayout.MODE_FIXED && tabLayout.getTabGravity() == TabLayout.GRAVITY_FILL) {
            tabLayout.setVisibility(View.INVISIBLE);
            tabLayout.post(new Runnable() {
                @Override
                public void run() {
                    int count = tabLayout.getTabCount();
                    int w = tabLayout.getMeasuredWidth();
                    if (w > 0) {
                        // Each side margin is a quarter of one tab's width minus 50 pixels.
                        // Example: width 1080 with 3 tabs gives 360 per tab, 90 after dividing by
                        // 4, and a margin of 40. Width 300 with 2 tabs gives 37 and a margin of
                        // -13. A width of 0 leaves the margins unchanged.
                        int m = (w / count) / 4;
                        ViewGroup.LayoutParams lp = tabLayout.getLayoutParams();
                        if (lp instanceof ViewGroup.MarginLayoutParams) {
                            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                            mlp.leftMargin = m - 50;
                            mlp.rightMargin = m - 50;
                            tabLayout.setLayoutParams(lp);
                        }
                    }
                    // Visibility is restored whether or not the margins changed, so the layout
                    // does not stay hidden once the Runnable runs.
                    tabLayout.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Returns null before the fragment's view exists or when the view has no R.id.title_text. It
     * is therefore a no-op outside the view's lifetime.
     */
    public static TextView setTitleRes(Fragment fragment, int resId) {
        View view = fragment.getView();
        if (view == null) {
            return null;
        }
        TextView textView = (TextView) view.findViewById(R.id.title_text);
        if (textView == null) {
            return null;
        }
        textView.setText(resId);
        return textView;
    }

    /**
     * String version of setTitleRes, with the same null cases.
     */
    public static TextView setTitleText(Fragment fragment, CharSequence text) {
        View view = fragment.getView();
        if (view == null) {
            return null;
        }
        TextView textView = (TextView) view.findViewById(R.id.title_text);
        if (textView == null) {
            return null;
        }
        textView.setText(text);
        return textView;
    }

    /**
     * Does nothing when the view or its R.id.sub_title_text is absent.
     */
    public static void setSubTitleRes(Fragment fragment, int resId) {
        View view = fragment.getView();
        if (view == null) {
            return;
        }
        TextView textView = (TextView) view.findViewById(R.id.sub_title_text);
        if (textView == null) {
            return;
        }
        textView.setText(resId);
    }

    /**
     * Opens the page without the token extra; see openWebPageWithOptions.
     */
    public static void openWebPage(Fragment f, Context context, String url, String defTitle, boolean isShareEnable) {
        openWebPageWithOptions(f, context, url, defTitle, false, isShareEnable);
    }

    /**
     * An empty url opens nothing. The intent is built from the title and url, then optionally
     * marked to take the token and to allow sharing; each ViewWebPage helper returns the intent
     * used in the next step. The fragment, not the context, starts the activity.
     */
    public static void openWebPageWithOptions(Fragment f, Context context, String url, String defTitle, boolean enableToken, boolean isShareEnable) {
        if (StringUtils.isEmpty(url)) {
            return;
        }

        Intent t;

        t = ViewWebPage.newIntent(context, defTitle, url);
        if (enableToken) {
            t = ViewWebPage.putTakeToken(t);
        }
        f.startActivity(isShareEnable ? ViewWebPage.putShareEnable(t) : t);
    }

    /**
     * Same steps as openWebPageWithOptions, plus the group, class and user values passed to
     * ViewWebPage.putGroupInfo before the fragment starts the page.
     */
    public static void openWebPageWithParams(Fragment f, Context context, String url, String defTitle,
                                             boolean enableToken, boolean isShareEnable,
                                             String groupId, String groupName, String classId, String userId, String realName) {
        if (StringUtils.isEmpty(url)) {
            return;
        }

        Intent intent = ViewWebPage.newIntent(context, defTitle, url);
        if (enableToken) {
            intent = ViewWebPage.putTakeToken(intent);
        }
        if (isShareEnable) {
            intent = ViewWebPage.putShareEnable(intent);
        }
        ViewWebPage.putGroupInfo(intent, groupId, groupName, classId, userId, realName);
        f.startActivity(intent);
    }

    /**
     * 设置标题栏下部文字
     *
     * @param fragment fragment
     * @param text     文字
     */
    public static void setSubTitleText(Fragment fragment, CharSequence text) {
        // Has the same null handling as setSubTitleRes.
        View view = fragment.getView();
        if (view == null) {
            return;
        }
        TextView tv = (TextView) view.findViewById(R.id.sub_title_text);
        if (tv == null) {
            return;
        }
        tv.setText(text);
    }

    /**
     * 隐藏头部大按钮
     */
    public static void hideRightTitleButton(@NonNull View rootView) {
        // Passes whatever findViewById returned, possibly null, to ViewUtil.hideIfVisible.
        Button button = (Button) rootView.findViewById(R.id.title_right_btn);
        ViewUtil.hideIfVisible(button);
    }

    /**
     * Stores the row and its label on the value TextView under the R.id.item and R.id.key tag
     * keys. Code that holds only the value view, such as a click handler, can then reach them
     * through getTaggedView.
     */
    public static void bindKeyTags(View item, TextView key, TextView value) {
        value.setTag(R.id.item, item);
        value.setTag(R.id.key, key);
    }

    /**
     * Also stores the arrow view under R.id.arrow. Any of the stored views may be null, and
     * getTaggedView then returns null for that key.
     */
    public static void bindKeyTagsWithArrow(View item, TextView key, TextView value, View arrow) {
        value.setTag(R.id.item, item);
        value.setTag(R.id.key, key);
        value.setTag(R.id.arrow, arrow);
    }

    /**
     * Tolerates a layout without R.id.empty_text.
     */
    public static void setEmptyText(View rootView, String text) {
        TextView textView = (TextView) rootView.findViewById(R.id.empty_text);
        if (textView == null) {
            return;
        }
        textView.setText(text);
    }

    /**
     * On Lollipop and later, the stable and layout-fullscreen flags let content lay out behind the
     * status bar before the bar is colored. On KitKat the translucent-status flag is ORed into the
     * window attributes, keeping the other flags, and color is not used. Older versions are left
     * untouched.
     */
    public static void setStatusBarColor(Window window, int color) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            View decorView = window.getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            window.setStatusBarColor(color);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams localLayoutParams = window.getAttributes();
            localLayoutParams.flags = (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | localLayoutParams.flags);
        }
    }

    /**
     * Hides the keyboard only when a finger-driven scroll starts, not on a fling or when scrolling
     * stops. The list keeps a single scroll listener, so this replaces any listener set earlier.
     */
    public static void hideKeyboardOnScroll(AbsListView listView, final EditText editText) {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    KeyboardUtils.hideSoftInput(editText.getContext(), editText.getWindowToken());
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * Only the exact string "1" checks the target. "0", null or any other value unchecks it, and a
     * null target is ignored.
     */
    public static void setCheckedFromFlag(Checkable target, String flag) {
        if (target != null) {
            target.setChecked("1".equals(flag));
        }
    }

    /**
     * Focuses the field 50 ms later. The isAdded check skips the call if the fragment has left its
     * activity during that delay.
     */
    public static void showKeyboardDelayed(final Fragment fragment, final EditText et) {
        et.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (fragment.isAdded()) {
                    focusEditText(et);
                }
            }
        }, 50L);
    }

    /**
     * Moves the cursor to the end of the existing text before asking KeyboardUtils to show the
     * keyboard for et.
     */
    public static void focusEditText(EditText et) {
        et.setSelection(et.getText().length());
        KeyboardUtils.showSoftInput(et.getContext(), et);
    }

    /**
     * Adds a blank footer of pref_item_margin_v height. It is added with isSelectable false, so it
     * never acts as a selectable item.
     */
    public static void addListFooterSpace(ListView listView) {
        Context context = listView.getContext();
        View footer = new View(context);
        footer.setMinimumHeight(context.getResources().getDimensionPixelOffset(R.dimen.pref_item_margin_v));
        listView.addFooterView(footer, null, false);
    }

    /**
     * 可设置文字的空白页面
     *
     * @param listView listView
     * @param context  context
     * @param textRes  文字
     * @param listener 点击监听器
     */
    public static void setEmptyViewWithText(ListView listView, Context context, int textRes, View.OnClickListener listener) {
        // The empty view is added as a sibling of the list, so the list must already have a
        // parent; without one nothing happens.
        if (listView == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) listView.getParent();
        if (parent == null) {
            return;
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Inflated against listView with attachToRoot false, so it is not added to the list. It is
        // added to parent below with full-size RelativeLayout parameters.
        View emptyView = LayoutInflater.from(context).inflate(R.layout.list_empty_view, listView, false);
        if (emptyView == null) {
            return;
        }
        emptyView.setVisibility(View.VISIBLE);

        // A non-null listener requires the layout to contain R.id.empty_text, because it is
        // attached without a null check.
        if (listener != null) {
            emptyView.findViewById(R.id.empty_text).setOnClickListener(listener);
        }
        TextView emptyText = (TextView) emptyView.findViewById(R.id.empty_text);
        // -1 keeps whatever text the layout defines; setEmptyViewDefault passes -1.
        if (textRes != -1 && emptyText != null) {
            emptyText.setText(textRes);
        }
        parent.addView(emptyView, lp);
        // Once registered, the ListView switches visibility between itself and emptyView depending
        // on whether its adapter is empty.
        listView.setEmptyView(emptyView);
    }

    public static void setEmptyViewDefault(ListView listView, Context context, View.OnClickListener listener) {
        setEmptyViewWithText(listView, context, -1, listener);
    }

    /**
     * Uses the first message available: the msg of a BaseResp payload through
     * StringUtils.toDisplayText, else the response's own message, else a string chosen by response
     * code, else defaultErrorMsg when it is not 0. Example: no message and code 3 gives
     * R.string.network_timeout. A non-null but empty message stops these fallbacks, and then
     * nothing is shown.
     */
    public static void showResponseMessage(ResponseCallback callback, Context activity, Response response, int defaultErrorMsg) {
        CharSequence error = null;
        Object data = response.getData();
        if (data instanceof BaseResp) {
            error = StringUtils.toDisplayText(((BaseResp) data).getMsg());
        } else {
            error = response.getMessage();
        }
        // Codes 0 to 4 each map to one string. Any other code leaves error null for the default
        // below.
        if (error == null) {
            // 所有的网络错误
            int errorCode = response.getCode();
            if (errorCode == 0) {
                error = activity.getString(R.string.no_network);
            } else if (errorCode == 4) {
                error = activity.getString(R.string.action_failed);
            } else if (errorCode == 2) {
                error = activity.getString(R.string.network_broken);
            } else if (errorCode == 1) {
                error = activity.getString(R.string.network_exception);
            } else if (errorCode == 3) {
                error = activity.getString(R.string.network_timeout);
            }
        }
        if (error == null && defaultErrorMsg != 0) {
            error = activity.getString(defaultErrorMsg);
        }
        // The display target is chosen in this order: the callback, then the long-toast helper of
        // either base activity type, then a plain long Toast.
        if (error != null && !StringUtils.isEmpty(error.toString())) {
            if (callback != null) {
                callback.showMessage(error);
            } else if (activity instanceof MGBaseActivity) {
                ((MGBaseActivity) activity).showLongToastText(error);
            } else if (activity instanceof MGBaseFragmentActivity) {
                ((MGBaseFragmentActivity) activity).showLongToast(error);
            } else {
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Only the app's AlertDialog is changed; any other MessageDialog passes through untouched.
     * After this, Back and touches outside no longer cancel the dialog.
     */
    public static void configureNonCancelable(MessageDialog dialog) {
        if (dialog instanceof AlertDialog) {
            AlertDialog alertDialog = (AlertDialog) dialog;
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returns true, consuming the key, only for the search key. Every other key,
                    // including Back, goes on to normal handling, which no longer cancels the
                    // dialog.
                    return keyCode == KeyEvent.KEYCODE_SEARCH;
                }
            });
        }
    }

    /**
     * Pull-to-refresh version of hideKeyboardOnScroll, with the same touch-scroll rule.
     */
    public static void hideKeyboardOnPullScroll(PullToRefreshAdapterViewBase listView, final EditText editText) {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    KeyboardUtils.hideSoftInput(editText.getContext(), editText.getWindowToken());
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Reads the requested orientation, not the current screen. It is true only for the two
     * landscape values that setAdaptiveOrientation sets, and false for sensor, unspecified or
     * other requests even when the screen is wide.
     */
    public static boolean isLandscape(Activity activity) {
        int o = activity.getRequestedOrientation();
        return (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE == o || o == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Checks only that the number is non-empty and shows a short toast when it is empty; the
     * format is not checked.
     */
    public static boolean checkMobileInput(Context context, String mobile) {
        if (StringUtils.isEmpty(mobile)) {
            Toast.makeText(context, context.getString(R.string.register_input_mobile_hint_mobile_num), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Maps 0 to left, 1 to center, 2 to right and 3 to fill-horizontal. All are vertically
     * centered, and 1 centers both ways. Any other value falls back to the result for 0.
     */
    public static int toOrientation(int rotation) {
        switch (rotation) {
            case 0:
                return Gravity.LEFT | Gravity.CENTER_VERTICAL;
            case 1:
                return Gravity.CENTER;
            case 2:
                return Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            case 3:
                return Gravity.FILL_HORIZONTAL | Gravity.CENTER_VERTICAL;
            default:
                return Gravity.LEFT | Gravity.CENTER_VERTICAL;
        }
    }

    /**
     * Calls the fragment's onBackPressed, so this check has a side effect: true means the fragment
     * handled Back itself.
     */
    public static boolean isFragmentActive(Fragment fragment) {
        // A null fragment, or one that does not implement Selectable, leaves Back to the activity.
        return fragment instanceof Selectable && ((Selectable) fragment).onBackPressed();
    }

    /**
     * Delegates to hasContentFragment with the activity's support FragmentManager.
     */
    public static boolean hasActiveContentFragmentInActivity(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        return hasContentFragment(fragmentManager);
    }

    public static boolean hasContentFragment(FragmentManager manager) {
        // Looks up the fragment in R.id.content_frame and asks it to handle Back through
        // isFragmentActive.
        Fragment contentFragment = manager.findFragmentById(R.id.content_frame);
        return isFragmentActive(contentFragment);
    }

    /**
     * 判断添加statusBar占位的条件，使用了状态栏透明化后添加占位
     *
     * @param parent     title bar所在view
     * @param statusHeight  状态栏高度
     * @param viewId     title bar的id
     * @param textColor  状态栏占位view的背景色
     * @return true 如果可以占位
     */
    public static boolean addStatusBarSpace(View parent, int statusHeight, int viewId, String textColor) {
        // The title bar must be a ViewGroup whose children use RelativeLayout.LayoutParams, or the
        // casts below throw. Returns false only when viewId is not found.
        ViewGroup titleBar = (ViewGroup) parent.findViewById(viewId);
        if (titleBar == null) {
            return false;
        }
        ViewGroup.LayoutParams params = titleBar.getLayoutParams();
        // The bar grows by statusHeight so the spacer added at the top does not crowd its content.
        // For example, a bar of 48 pixels with statusHeight 24 becomes 72 pixels.
        params.height += statusHeight;
        titleBar.setLayoutParams(params);

        // 添加一个状态栏占位view
        View statusView = new View(parent.getContext());
        statusView.setId(R.id.status_view);
        // The literal "#6A8EC4" is replaced by the white color resource. Any other value is parsed
        // by Color.parseColor, which throws for a null or unparseable string.
        statusView.setBackgroundColor("#6A8EC4".equals(textColor)
                ? parent.getResources().getColor(R.color.white) : Color.parseColor(textColor));

        // Inserted at index 0, so the former first child is now at index 1.
        titleBar.addView(statusView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, statusHeight));
        if (titleBar.getChildCount() > 1) {
            // 重新调整状态栏下方的view，让其在statusview的下方
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) titleBar.getChildAt(1).getLayoutParams();
            // The former first child is placed below the spacer even if it matches none of the
            // checks in the loop.
            p.addRule(RelativeLayout.BELOW, R.id.status_view);
            // Buttons, image buttons, progress bars and the listed title containers are moved
            // below the spacer. The changed rules take effect at the next layout.
            for (int i = 0, c = titleBar.getChildCount(); i < c; i++) {
                View child = titleBar.getChildAt(i);
                int id = child.getId();
                if (child instanceof Button
                        || child instanceof ImageButton
                        || child instanceof ProgressBar
                        || id == R.id.title_text
                        || id == R.id.title_text_1
                        || id == R.id.title_parent
                        || id == R.id.right_area
                        || id == R.id.container
                        || id == R.id.search_bar) {
                    p = (RelativeLayout.LayoutParams) child.getLayoutParams();
                    p.addRule(RelativeLayout.BELOW, R.id.status_view);
                }
                // A ClearableEditView also gets a top margin equal to the praise_drawable_left
                // dimension, and its parameters are set again.
                if (child instanceof ClearableEditView) {
                    p = (RelativeLayout.LayoutParams) child.getLayoutParams();
                    p.addRule(RelativeLayout.BELOW, R.id.status_view);
                    p.topMargin = parent.getContext().getResources().getDimensionPixelSize(R.dimen.praise_drawable_left);
                    child.setLayoutParams(p);
                }
            }

            // The parent is told the status height only when the bar had content besides the
            // spacer.
            if (parent instanceof MGRelativeLayout) {
                ((MGRelativeLayout) parent).setTranslucentStatus(statusHeight);
            }
        }
        return true;
    }

    /**
     * 判断添加statusBar占位的条件，使用了状态栏透明化后添加占位
     *
     * @param parent     title bar所在view
     * @param statusHeight  状态栏高度
     * @param textColor  状态栏占位view的背景色
     * @return true 如果可以占位
     */
    public static boolean addStatusBarToTitleBar(View parent, int statusHeight, String textColor) {
        // Shortcut for the usual R.id.title_bar id.
        return addStatusBarSpace(parent, statusHeight, R.id.title_bar, textColor);
    }

    /**
     * Dialog button listener that ends the given fragment through finishCurrent, whichever button
     * it is attached to.
     */
    private static class BackNavigationListener implements DialogInterface.OnClickListener {
        private BaseFragment baseFragment;

        public BackNavigationListener(BaseFragment fragment) {
            this.baseFragment = fragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            baseFragment.finishCurrent();
        }
    }

    /**
     * Plain ProgressDialog with no message or style set; the caller configures and shows it.
     */
    public static ProgressDialog createProgressDialog(Context context) {
        return new ProgressDialog(context);
    }

    /**
     * Forwards only the two action strings below, and only while target is added. The message's
     * what is the constructor value and its obj is the received Intent. Other broadcasts are
     * ignored, and a null target ignores all of them.
     */
    public static class PayResultReceiver extends BroadcastReceiver {
        private Handler handler;
        private int what;
        private BaseFragment target;

        public PayResultReceiver(BaseFragment target, Handler handler, int what) {
            this.handler = handler;
            this.what = what;
            this.target = target;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (target != null && target.isAdded()
                    && ("cn.soldalix.classtree.action.PAY_RESULT".equals(action)
                    || "cn.soldalix.classtree.card_lock_action".equals(action))) {
                // Message.obtain reuses a pooled message, and sendMessage binds it to handler.
                Message msg = Message.obtain();
                msg.what = what;
                msg.obj = intent;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Row with a hint and an arrow but no label. The key tag on the value view is stored as null,
     * so getTaggedView(value, R.id.key) returns null.
     */
    public static TextView bindHintItem(View view, int itemId, int hintId, View.OnClickListener listener) {

        View item= view.findViewById(itemId);
        item.setOnClickListener(listener);
        TextView text = setValueHintRes(item, hintId);
        bindKeyTagsWithArrow(item, null, text,  item.findViewById(R.id.arrow));

        return text;
    }

    /**
     * 设置子Section标题
     * @param parent parent view
     * @param sectionId 子section view的id
     * @param title 子section view的值
     */
    public static TextView setChildSectionTitle(View parent, int sectionId, String title) {
        // Looks inside the section found by sectionId for its R.id.section_title; both views must
        // exist.
        View sectionView = parent.findViewById(sectionId);
        TextView tv = (TextView) sectionView.findViewById(R.id.section_title);
        tv.setText(title);

        return tv;
    }

    /**
     * Resource-id version of setChildSectionTitle.
     */
    public static TextView setChildSectionTitleRes(View parent, int sectionId, int title) {
        View sectionView = parent.findViewById(sectionId);
        TextView tv = (TextView) sectionView.findViewById(R.id.section_title);
        tv.setText(title);

        return tv;
    }

    /**
     * Title and content come from the recorder permission strings. There is only a positive
     * button, and it runs b.
     */
    public static MessageDialog createPermissionErrorDialog(Context context, DialogInterface.OnClickListener b) {

        MessageDialog dialog = createCommonDialog(context);
        dialog.setTitle(R.string.recoder_error_permission_title);
        dialog.setMaxProgress(R.string.recoder_error_permission_content);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.recoder_error_permission_ok), b);
        return dialog;
    }

    /**
     * Has no null check on the view, unlike getTrimmedText.
     */
    public static String getTrimmedValue(TextView textView) {
        return textView.getText().toString().trim();
    }

    /**
     * Sensor landscape lets the device use either landscape side; below Gingerbread the fixed
     * landscape value is used. Both values make isLandscape return true.
     */
    public static void setAdaptiveOrientation(Activity activity) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            // Use SCREEN_ORIENTATION_LANDSCAPE for below API 9
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * 隐藏头部小按钮
     */
    public static void hideRightImageButton(View rootView) {
        ImageButton button = (ImageButton) rootView.findViewById(R.id.title_right_img_btn);
        ViewUtil.hideIfVisible(button);
    }

    /**
     * The text passes through StringUtils.toDisplayText before display. The R.id.value child must
     * exist.
     */
    public static TextView setValueText(View rootView, String text) {
        TextView textView = (TextView) rootView.findViewById(R.id.value);
        textView.setText(StringUtils.toDisplayText(text));
        return textView;
    }

    /**
     * 隐藏指定id的view
     */
    public static void hideView(View rootView, int resId) {
        // A missing id passes null to ViewUtil.hideIfVisible.
        ViewUtil.hideIfVisible(rootView.findViewById(resId));
    }

    /**
     * Hides the keyboard on each touch-down. Returning false lets the list still scroll and handle
     * item clicks. This replaces any touch listener already on the list.
     */
    public static void hideKeyboardOnTouch(AbsListView listView, final EditText searchEt) {
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    KeyboardUtils.hideSoftInput(searchEt.getContext(), searchEt.getWindowToken());
                }
                return false;
            }
        });
    }

    /**
     * Right-hand version of setLeftTitleButton, with the same null handling.
     */
    public static Button setRightTitleButton(View rootView, int textResId, View.OnClickListener listener) {
        Button button = (Button) rootView.findViewById(R.id.title_right_btn);
        if (button != null) {
            button.setText(textResId);
            button.setVisibility(View.VISIBLE);

            button.setOnClickListener(listener);
        }
        return button;
    }

    /**
     * Label from a resource, value right-aligned, and no listener.
     */
    public static TextView bindRightAlignedItem(View view, int viewId, int titleId) {
        View v = view.findViewById(viewId);
        setKeyTextRes(v, titleId);

        TextView tv = (TextView) v.findViewById(R.id.value);
        tv.setGravity(Gravity.RIGHT);

        return tv;
    }

    /**
     * Same as bindRightAlignedItem, with the whole row clickable.
     */
    public static TextView bindRightAlignedClickItem(View view, int viewId, int titleId, View.OnClickListener l) {
        View v = view.findViewById(viewId);
        v.setOnClickListener(l);
        setKeyTextRes(v, titleId);

        TextView tv = (TextView) v.findViewById(R.id.value);
        tv.setGravity(Gravity.RIGHT);

        return tv;
    }

    /**
     * Throws if v has no R.id.key child; the bind helpers rely on every row having one.
     */
    public static TextView setKeyLabel(View v, String text) {
        TextView textView = (TextView) v.findViewById(R.id.key);
        textView.setText(text);
        return textView;
    }

    /**
     * setBackgroundResource can replace the view's padding with the new drawable's padding, so the
     * four values are read first and written back. When all four were 0 they are not reapplied,
     * and any padding from the drawable stays.
     */
    public static void setBackgroundKeepPadding(View view, int backgroundRes) {
        if (view == null) {
            return;
        }
        int top = view.getPaddingTop();
        int bottom = view.getPaddingBottom();
        int left = view.getPaddingLeft();
        int right = view.getPaddingRight();
        view.setBackgroundResource(backgroundRes);
        if (left != 0 || top != 0 || right != 0 || bottom != 0) {
            view.setPadding(left, top, right, bottom);
        }
    }

    /**
     * Shows the title bar's right image button with the icon and listener; returns null when the
     * layout has none.
     */
    public static ImageButton setRightImageButton(View rootView, int iconRes, View.OnClickListener listener) {
        ImageButton button = (ImageButton) rootView.findViewById(R.id.title_right_img_btn);
        if (button != null) {
            button.setImageResource(iconRes);
            button.setVisibility(View.VISIBLE);

            button.setOnClickListener(listener);
        }

        return button;
    }

    /**
     * Left-hand version of setRightImageButton.
     */
    public static ImageButton setLeftImageButton(View rootView, int iconRes, View.OnClickListener listener) {
        ImageButton button = (ImageButton) rootView.findViewById(R.id.title_left_img_btn);

        if (button != null) {
            button.setImageResource(iconRes);
            button.setVisibility(View.VISIBLE);

            button.setOnClickListener(listener);
        }

        return button;
    }

    /**
     * Throws if view has no R.id.section_title.
     */
    public static TextView setSectionTitle(View view, String title) {
        TextView sectionTitle = (TextView) view.findViewById(R.id.section_title);
        sectionTitle.setText(title);
        return sectionTitle;
    }

    public static void setEmptyTextRes(View rootView, int textResId) {
        TextView textView = (TextView) rootView.findViewById(R.id.empty_text);
        if (textView == null) {
            return;
        }
        textView.setText(textResId);
    }

    /**
     * Targets R.id.empty_tip, which is separate from empty_text. A missing view is ignored.
     */
    public static void setEmptyTip(View rootView, int textResId) {
        TextView textView = (TextView) rootView.findViewById(R.id.empty_tip);
        if (textView == null) {
            return;
        }
        textView.setText(textResId);
    }

    /**
     * A missing R.id.empty_icon is ignored.
     */
    public static void setEmptyIcon(View rootView, int imgRes) {
        ImageView imageView = (ImageView) rootView.findViewById(R.id.empty_icon);
        if (imageView == null) {
            return;
        }
        imageView.setImageResource(imgRes);
    }

    /**
     * Most bind*Item helpers use this to label a row. It returns the label so the label can be
     * tagged.
     */
    public static TextView setKeyTextRes(View v, int textResId) {
        TextView textView = (TextView) v.findViewById(R.id.key);
        textView.setText(textResId);
        return textView;
    }

    public static TextView setSectionTitleRes(View view, int title) {
        TextView sectionTitle = (TextView) view.findViewById(R.id.section_title);
        sectionTitle.setText(title);
        return sectionTitle;
    }

    /**
     * Sets a hint, not text, so it shows only while the value is empty.
     */
    public static TextView setValueHintRes(View item, int hintId) {
        TextView value = (TextView) item.findViewById(R.id.value);
        value.setHint(hintId);
        return value;
    }

    /**
     * Reads back a view stored by bindKeyTags or bindKeyTagsWithArrow, for example
     * getTaggedView(value, R.id.arrow). A null view or key 0 gives null, and a tag that is not a
     * View throws ClassCastException.
     */
    public static View getTaggedView(View view, int keyId) {
        if (view == null || keyId == 0) {
            return null;
        }
        return (View) view.getTag(keyId);
    }

    /**
     * Sets the title bar's title from a string resource and lets the title react to clicks.
     */
    public static TextView setTitle(View rootView, int resId, View.OnClickListener listener) {
        // Returns null when the layout has no R.id.title_text.
        TextView textView = (TextView) rootView.findViewById(R.id.title_text);
        if (textView == null) {
            return null;
        }
        textView.setText(resId);
        textView.setOnClickListener(listener);
        return textView;
    }

    /**
     * Sets an item's value text from a string resource.
     */
    public static TextView setItemValue(View item, int textResId) {
        TextView value = (TextView) item.findViewById(R.id.value);
        value.setText(textResId);
        return value;
    }

    /**
     * Adds a blank, not selectable spacer as the list's header, so item positions are shifted by
     * getHeaderViewsCount(). A listener, when given, receives clicks on the spacer.
     */
    public static void addListHeader(ListView listView, Context context, View.OnClickListener listener) {
        // Each call adds one more header.
        View header = new View(context);
        header.setMinimumHeight(context.getResources().getDimensionPixelOffset(R.dimen.pref_item_margin_v));
        if (listener != null) {
            header.setOnClickListener(listener);
        }
        listView.addHeaderView(header, null, false);
    }

    /**
     * Hides the status and navigation bars; they come back for a moment on a swipe from the edge.
     */
    public static void hideSystemBars(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void setSoftInputMode(Window window, int mode) {
        window.setSoftInputMode(mode);
    }

    /**
     * Avatar options whose placeholder is the default cover of the given group type.
     */
    public static com.nostra13.universalimageloader.core.DisplayImageOptions getAvatarOptions(String groupType) {
        // The same default drawable is shown while loading, for an empty URI and after a failed
        // load. Loaded images are kept in the memory cache.
        int defRes = getDefaultCoverRes(groupType);
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = ImageLoaderUtils.DisplayOptionsFactory.createOptionsBuilder();
        builder.cacheInMemory(true);
        builder.showImageOnLoading(defRes);
        builder.showImageForEmptyUri(defRes);
        builder.showImageOnFail(defRes);
        return builder.build();
    }

    /**
     * Unlike PayResultReceiver, this receiver does no action check: any intent received while
     * target is added goes to handler with the constructor's what and the Intent as obj.
     */
    public static class CommonReceiver extends BroadcastReceiver {
        private Handler handler;
        private int what;
        private BaseFragment target;

        public CommonReceiver(BaseFragment target, Handler handler, int what) {
            this.handler = handler;
            this.what = what;
            this.target = target;
        }

        public CommonReceiver(BaseFragment target, Handler handler, int what, String action) {
            this.handler = handler;
            this.what = what;
            this.target = target;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (target != null && target.isAdded()) {
                // handler.obtainMessage takes a pooled message already bound to handler.
                Message msg = handler.obtainMessage();
                msg.what = what;
                msg.obj = intent;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Same forwarding as CommonReceiver, as a separate type.
     */
    public static class CommonListReceiver extends BroadcastReceiver {
        private Handler handler;
        private int what;
        private BaseFragment target;

        public CommonListReceiver(BaseFragment target, Handler handler, int what) {
            this.handler = handler;
            this.what = what;
            this.target = target;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (target != null && target.isAdded()) {
                Message msg = handler.obtainMessage();
                msg.what = what;
                msg.obj = intent;
                handler.sendMessage(msg);
            }
        }
    }
}
