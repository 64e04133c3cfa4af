/*
 * Builds a settings screen for one group and message type from fragment arguments, adding
 * clickable rows to a vertical container. onCreate reads the arguments and looks up a cache key.
 * onViewCreated finds or creates the container. onActivityCreated sets the title and may add three
 * default rows. The reminder row's text comes from a network response and from the result of the
 * reminder screen; the other two rows open web pages built from the current group session.
 */
package cn.soldalix.groups.ui.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.H5PageUrls;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.RemindPayload;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.ViewUtil;

/**
 * 基础的设置类Fragment
 */
@FragmentName("BaseSettingFragment")
public class SettingFragment extends TitleBarFragment {

    /**
     * Read from the arguments in onCreate; createIntent writes the same three keys.
     */
    protected String messageType;
    protected String groupType;
    protected String groupNumber;
    /**
     * Looked up in onCreate from the group number and current user, then passed to the reminder
     * request and the reminder screen.
     */
    protected String cacheKey;

    /**
     * Puts the message type, group type and group number under the same keys that onCreate reads
     * back from the arguments.
     */
    public static Intent createIntent(Context context, Class clazz, String msgType, String groupType, String groupNumber) {
        return NormalActivityIntents.createIntent(context, clazz)
                .putExtra("message_type", msgType)
                .putExtra("group_type", groupType)
                .putExtra("group_number", groupNumber);
    }

    private LinearLayout itemContainer;
    private LayoutInflater inflater;
    /**
     * Latest reminder settings from the request-351 response. It stays null until that arrives,
     * and while null the reminder screen opens without book_id.
     */
    private RemindPayload.RemindSet remindSettings;

    private TextView remindTextView;

    /**
     * 添加提醒、汇总设置、添加表格三项，并在有群号时请求提醒设置
     *
     * @see #usesDefaultItems()
     */
    public ViewGroup setupItems() {
        // Each row gets a string tag, and onClick uses the tag to tell the three rows apart
        // instead of view ids.
        remindTextView = addTaggedTextItem(R.string.app_remind_fmt,this,"tag_remind");
        addTaggedTextItem(R.string.summary_setting,this,"tag_table_setting");
        addTaggedTextItem(R.string.table_add,this,"tag_add_new_table");

        // Without a group number no reminder request is sent, and the reminder row's value stays
        // as the layout left it.
        if (groupNumber == null) {
            return itemContainer;
        }

        ensureHandler();
        GroupManager groupManager = new GroupManager(getActivity().getApplicationContext());
        groupManager.getRemindSets(cacheKey, messageType, getCurrentUserId(), getWeakListener());
        return itemContainer;
    }

    /**
     * key becomes the row's view id. The row has no tag, so a click falls through to the title-bar
     * id checks in TitleBarFragment.onClick.
     */
    public TextView addTextItem(@NonNull int key, @StringRes int titleRes, View.OnClickListener listener) {
        return addItemView(R.layout.pref_item_a, key, R.id.value, titleRes, listener);
    }

    public TextView addTaggedTextItem(@StringRes int titleRes,View.OnClickListener listener,Object tag) {
        return addTaggedItemView(R.layout.pref_item_a, R.id.value, titleRes, listener, tag);
    }

    /**
     * Inflates a row without attaching it, sets the title on its key view, appends it to the
     * container and returns the view with valueId, cast to the caller's type. onViewCreated must
     * have run first, so that inflater and container exist.
     */
    public <T> T addItemView(@LayoutRes int resourceId, @NonNull int key, @IdRes int valueId, @StringRes int titleRes, @Nullable View.OnClickListener listener) {
        View v = inflater.inflate(resourceId, itemContainer, false);
        v.setId(key);
        v.setOnClickListener(listener);
        ((TextView)v.findViewById(R.id.key)).setText(titleRes);
        itemContainer.addView(v);
        return (T) v.findViewById(valueId);
    }

    /**
     * Same as addItemView, but marks the row with a tag instead of an id.
     */
    public <T> T addTaggedItemView(@LayoutRes int resourceId,@IdRes int valueId, @StringRes int titleRes, @Nullable View.OnClickListener listener,Object tag) {
        View v = inflater.inflate(resourceId, itemContainer, false);
        v.setOnClickListener(listener);
        ((TextView)v.findViewById(R.id.key)).setText(titleRes);
        v.setTag(tag);
        itemContainer.addView(v);
        return (T) v.findViewById(valueId);
    }

    /**
     * 处理网络返回
     *
     * @param response  网络返回数据封装实体
     */
    @Override
    public void onResponse(Response response){
        int requestId = response.getRequestInfo().getRequestId();
        // Only request id 351 is handled here; every other response goes to the superclass.
        if(requestId != 351) {
            super.onResponse(response);
            return;
        }

        this.remindSettings = ((RemindPayload) response.getData()).remindSets;

        // A reply with no reminder set leaves the stored settings null and the row unchanged.
        if(this.remindSettings == null) return;
        String text = this.remindSettings.description;
        if(ViewUtil.isNotNull(remindTextView) &&  StringUtil.isNotEmpty(text)) {
            this.remindTextView.setText(text);
        }
    }

    public CheckBox addCheckBoxItem(@NonNull int id, @StringRes int titleRes) {
        return (CheckBox) addItemView(R.layout.pref_item_check, id, R.id.chk_is_work_on, titleRes, null);
    }

    /**
     * 返回false时会在onActivityCreated中调用{@link #setupItems()}添加默认选项，
     * 继承类可重写此方法
     */
    public boolean usesDefaultItems() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showShortToast2(R.string.exam_score_grade_set);

        // setupItems only runs when a subclass returns false. With the default true, no rows are
        // added here.
        if (!usesDefaultItems() ) {
            setupItems();
        }
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // Any String tag, even one matching none of the three rows, ends here without reaching
        // super.
        if(tag instanceof  String) {
            String tagStr = (String) tag;
            if("tag_remind".equals(tagStr)) {
                Intent intent = SetRemindFragment.createIntent(getActivity(), this.messageType, this.cacheKey);
                // book_id is only passed once reminder settings with an id have been received.
                if (remindSettings != null && remindSettings.id != null) {
                    intent.putExtra("book_id", remindSettings.id);
                }
                startActivityWithCallback(intent, 8738, new ResultCallback() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data) {
                        // Text returned by the reminder screen replaces the row's value when it is
                        // not empty.
                        String text = data.getStringExtra("text");
                        if(ViewUtil.isNotNull(remindTextView) &&  StringUtil.isNotEmpty(text)) {
                            remindTextView.setText(text);
                        }

                    }
                });
            }else if("tag_table_setting".equals(tagStr)) {
                // Group details come from GroupSessionFacade, not from this fragment's own
                // groupNumber argument.
                String url = H5PageUrls.getInstance().buildClientUrl(getActivity(), H5PageUrls.getInstance().reportSetupUrlFormat, GroupSessionFacade.getGroupNumber(),this.messageType);
                Intent intent = ViewWebPage.newIntent(getActivity(), getActivity().getString(R.string.summary_setting), url);
                ViewWebPage.putGroupInfo(intent, GroupSessionFacade.getGroupId(),
                        GroupSessionFacade.getGroupNumber(), GroupSessionFacade.getGroupName(),
                        GroupSessionFacade.getGroupType(),messageType);
                startActivity(intent);
            }else if("tag_add_new_table".equals(tagStr)) {
                // Same as the summary setting row but with the list page format. The page title is
                // also the summary setting string.
                String url = H5PageUrls.getInstance().buildClientUrl(getActivity(), H5PageUrls.getInstance().reportSetupListUrlFormat, GroupSessionFacade.getGroupNumber(),messageType);
                Intent intent = ViewWebPage.newIntent(getActivity(), getActivity().getString(R.string.summary_setting), url);
                ViewWebPage.putGroupInfo(intent, GroupSessionFacade.getGroupId(),
                        GroupSessionFacade.getGroupNumber(), GroupSessionFacade.getGroupName(),
                        GroupSessionFacade.getGroupType(),messageType);
                startActivity(intent);
            }
            return;
        }
        super.onClick(v);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must not be null here; a fragment created without arguments throws.
        Bundle bundle = getArguments();

        messageType = bundle.getString("message_type");
        groupType = bundle.getString("group_type");
        groupNumber = bundle.getString("group_number");
        cacheKey = ContentQueries.GroupInfo2.getPIdByNumberInUser(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        inflater = LayoutInflater.from(getActivity());
        // The container comes from the inflated root when the layout has setting_items. Otherwise
        // a vertical LinearLayout is created that this class never adds to the view tree;
        // setupItems returns it so a caller can add it.
        itemContainer = findViewInRoot(R.id.setting_items);

        if (itemContainer == null) {
            itemContainer = new LinearLayout(getActivity());
            itemContainer.setOrientation(LinearLayout.VERTICAL);
        }
    }

    @Override
    protected int popFragment() {
        return R.layout.base_setting_fragment;
    }

}
