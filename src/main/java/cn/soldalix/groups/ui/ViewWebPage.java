package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.WebPageFragment;
import cn.soldalix.groups.utils.UIAction;

/**
 * 根据地址展示 Web 页面
 */
public class ViewWebPage extends MGBaseFragmentActivity {

    /**
     * Construct a intent for {@link ViewWebPage}
     *
     * @param context from
     * @param title title of content
     * @param pageUrl The page will display
     * @return an intent sent to {@link ViewWebPage}
     */
    public static Intent newIntent(Context context, String title, String pageUrl) {
        // The title may be empty; Welcome opens ad pages with "".
        Intent intent = new Intent(context, ViewWebPage.class);
        intent.putExtra("page_title", title);
        intent.putExtra("page_url", pageUrl);
        return intent;
    }

    /**
     * 是否隐藏初始回退按钮
     *
     * @param intent The base intent for {@link ViewWebPage}
     * @param hide true 隐藏初始回退按钮; false otherwise
     * @return An intent which the hide status has been saved
     */
    public static Intent putHideInitialBack(Intent intent, boolean hide) {
        // Returns the same intent so further helpers can be chained.
        return intent.putExtra("hide_initial_back", hide);
    }

    /**
     * Save attachment uri to intent
     *
     * @param intent The intent to save uri
     * @param uri The saving uri
     */
    public static void putAttachmentUri(Intent intent, Uri uri) {
        // Changes the intent in place and returns nothing, unlike most helpers here.
        intent.putExtra("attachment_uri", uri);
    }

    /**
     * Save attachment id to intent
     *
     * @param intent The intent to save attachment id
     * @param id The id to save
     */
    public static void putAttachmentId(Intent intent, String id) {
        intent.putExtra("attachment_id", id);
    }

    /**
     * Save the group information to intent
     *
     * @param intent The base intent for {@link ViewWebPage}
     * @param groupId Group id
     * @param groupNumber Group number
     * @param groupName Group name
     * @param groupType  Group type
     * @param msgType Message type
     */
    public static void putGroupInfo(Intent intent, String groupId, String groupNumber,
                                    String groupName, String groupType, String  msgType) {
        // Parameter order is id, number, name, type; each value goes to the key of its own name,
        // so the order of the calls does not matter.
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("message_type", msgType);
    }

    /**
     * 设置联系人 id
     *
     * @param intent  The base intent for {@link ViewWebPage}
     * @param contactId 联系人 id
     * @return An intent with contact id has been saved
     */
    public static Intent putContactId(Intent intent, String contactId) {
        return intent.putExtra("contact_id", contactId);
    }

    /**
     * put是否来源于第三方应用
     */
    public static Intent putFromThirdApp(Intent intent, boolean fromThirdApp) {
        return intent.putExtra("from_third_app", fromThirdApp);
    }

    /**
     * 无缓存展示
     */
    public static Intent putDisableCache(Intent intent) {
        // Only ever sets true; leaving the extra out means caching stays on.
        return intent.putExtra("disable_cache", true);
    }

    /**
     * 设置学年
     */
    public static Intent putYear(Intent intent, String year) {
        return intent.putExtra("year", year);
    }

    public static Intent putYearBook(Intent intent, boolean yearBook) {
        return intent.putExtra("year_book", yearBook);
    }

    /**
     * 长按消息不展示弹框
     * @param intent 意图
     */
    public static Intent putDisableLongClick(Intent intent) {
        // Only ever sets true; leaving the extra out keeps long-press dialogs.
        return intent.putExtra("disable_long_click", true);
    }

    /**
     * 设置展示模式
     */
    public static Intent putDisplayModel(Intent intent, String displayModel) {
        return intent.putExtra("display_model", displayModel);
    }

    /**
     * 群号
     */
    public static Intent putGroupNumber(Intent intent, String groupNumber) {
        // Writes the same "group_number" key as putGroupInfo, so whichever is called last wins.
        return intent.putExtra("group_number", groupNumber);
    }

    /**
     * 获取 {@link WebPageFragment}
     *
     * @param intent The base intent for {@link ViewWebPage}
     * @return {@link WebPageFragment}
     */
    public static WebPageFragment getFragment(Intent intent) {
        return getFragmentFromIntent(WebPageFragment.class, intent);
    }

    public static Intent putTakeToken(Intent intent) {
        // Only ever sets true; leaving the extra out means no token is taken.
        return intent.putExtra("take_token", true);
    }

    /**
     * Shows the page's right (share) button; WebPageFragment reads "extra_show_right_buttom".
     */
    public static Intent putShareEnable(Intent intent) {
        return intent.putExtra("extra_show_right_buttom", true);
    }

    public static Intent setHideShare(Intent intent) {
        return intent.putExtra("extra_show_right_buttom", false);
    }

    /**
     * Whether the page shows its title bar; WebPageFragment reads "need_header" (shown by default).
     */
    public static Intent setShowTitle(Intent intent) {
        return intent.putExtra("need_header", true);
    }

    public static Intent setHideTitle(Intent intent) {
        return intent.putExtra("need_header", false);
    }

    /**
     * The student whose record page is shown.
     */
    public static Intent putStudentId(Intent intent, String studentId) {
        return intent.putExtra("student_id", studentId);
    }

    public static Intent putStudentRecord(Intent intent, boolean studentRecord) {
        return intent.putExtra("student_record", studentRecord);
    }

    @Override
    protected boolean isNotFragmentHost() {
        // Always reports this mode, regardless of the user-level flag that ViewMessage checks.
        return true;
    }

    @Override
    protected Fragment createDefaultFragment() {
        return getFragment(getIntent());
    }

    @Override
    protected boolean needsFinishFilter() {
        // Always true for this activity; the base class decides what the filter does.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while a content fragment is active, so only the default handling
        // closes the page.
        if (!UIAction.hasActiveContentFragmentInActivity(this)) {
            super.onBackPressed();
        }
    }
}
