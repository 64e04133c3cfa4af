/*
 * Base fragment that inflates the layout named by popFragment, keeps it as rootView and wires up a
 * title bar. It adds a back button by default and routes clicks on the left image, right image and
 * right text buttons. onCreate injects arguments into fields, and the UIAction helpers bind the
 * title, subtitle and key/value rows inside rootView. Subclasses supply the layout and override
 * the click and onPostActivityCreated hooks.
 */
package cn.soldalix.groups.ui.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.ui.Login;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

/**
 * Fragment的基础类
 * 包含TitleBar处理
 */
public abstract class TitleBarFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Delegates to NormalActivity.createIntent with the fragment class.
     */
    protected static Intent newNormalIntent(Context context, Class<? extends Fragment> clazz) {
        return NormalActivity.createIntent(context, clazz);
    }

    /**
     * Layout resource that createView inflates as this fragment's root view.
     */
    protected abstract @LayoutRes int popFragment();
    /**
     * When the user info is pending, opens the login screen and returns true. It finishes nothing
     * itself, leaving that to the caller.
     */
    protected boolean finishActivity() {
        boolean pending = UserInfo.getInstance().pending;
        if (pending) {
            Intent intent = Login.createIntent(getActivity());
            startActivity(intent);
        }
        return pending;
    }

    /**
     * Returns null before createView has stored rootView. The result is cast unchecked to the
     * caller's type.
     */
    protected <T extends View> T findViewInRoot(int viewId) {
        if (rootView == null) {
            return null;
        }
        return (T) rootView.findViewById(viewId);
    }

    /**
     * Sets the title from a string resource.
     */
    protected void showShortToast2(@StringRes int action) {
        UIAction.setTitleRes(this, action);
    }

    protected View rootView;
    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored for findViewInRoot and the UIAction helpers, which all search from this root
        // rather than from getView.
        rootView = inflater.inflate(popFragment(), container, false);
        return rootView;
    }

    protected TextView setupTextView(int id, int keyId, boolean valueVisible) {
        return UIAction.bindRequiredValueItem(rootView, id, keyId, this, valueVisible);
    }

    protected TextView setupTextView(View root, int id, int keyId, boolean valueVisible) {
        return UIAction.bindRequiredValueItem(root, id, keyId, this, valueVisible);
    }

    /**
     * Reads a cached object of the given class for the current user, also keyed by params.
     */
    protected <T> T obtainHelper(Class<T> clazz, String... params) {
        return Utility.readCache(getActivity(), getCurrentUserId(), clazz, params);
    }

    /**
     * 左按钮单击事件响应
     */
    protected void onLeftButtonClicked(View v, int id) {
        // Default back behaviour: the activity handles it like the system back key.
        getActivity().onBackPressed();
    }


    /**
     * 右文本按钮单击事件响应
     */
    protected void onRightTextClicked(View v, int id) {

    }

    /**
     * 右图标按钮单击事件响应
     */
    protected void onRightImageClicked(View v, int id) {

    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    /**
     * 设置副标题文本
     *
     * @param text 文本内容
     */
    protected void setSubTitleText(String text) {
        UIAction.setSubTitleText(this, text);
    }

    /**
     * 设置标题文本
     *
     * @param text 文本内容
     */
    protected void setTitleText(String text) {
        UIAction.setTitleText(this, text);
    }

    protected void setTitleText(@StringRes int resId) {
        setTitleText(getString(resId));
    }

    /**
     * {@link UIAction#setKeyTextOf(View, int, int) }
     */
    protected View findBarView(@IdRes int key, @StringRes int titleRes) {
        return UIAction.setItemKeyText(rootView, key, titleRes);
    }

    /**
     * {@link UIAction#bindRightAlignedItem(View, int, int)}
     */
    protected TextView findBarText(int root, int content) {
        return UIAction.bindRightAlignedItem(rootView, root, content);
    }

    /**
     * {@link UIAction#bindRightAlignedClickItem(View, int, int, View.OnClickListener)}
     */
    protected TextView findClickableBarText(int root, int content) {
        return UIAction.bindRightAlignedClickItem(rootView, root, content, this);
    }

    /**
     * Sets both the title and the subtitle from string resources.
     */
    protected void showToasts(@StringRes int showTitleRes, @StringRes int showSubTitleRes) {
        UIAction.setTitleRes(this, showTitleRes);
        UIAction.setSubTitleRes(this, showSubTitleRes);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after the BaseFragment work, giving subclasses a hook that does not need to call
        // super.
        onPostActivityCreated();
    }

    protected void onPostActivityCreated() {

    }

    @Override
    public void onClick(View v) {
        // Only the three title-bar ids are routed; other ids are ignored here, so subclasses
        // handle their own views before calling super or instead of it.
        int id = v.getId();

        if (id == R.id.title_left_img_btn) {
            onLeftButtonClicked(v, id);
        } else if (id == R.id.title_right_img_btn) {
            onRightImageClicked(v, id);
        } else if (id == R.id.title_right_btn) {
            onRightTextClicked(v, id);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are injected right after super.onCreate, so fields are set before any view is
        // created.
        ArgumentInjector.autowire(getArguments(), this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The back button is set on the newly created view, with this fragment as its click
        // listener.
        if (enableDefaultBack()) {
            UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        }
    }

    protected boolean enableDefaultBack() {
        return true;
    }

    /** Puts the back button on the title bar, when {@link #enableDefaultBack} allows it. */
    protected void initTitleBar() {
        if (enableDefaultBack()) {
            UIAction.setLeftImageButton(getView(), R.drawable.ic_back, this);
        }
    }
}
