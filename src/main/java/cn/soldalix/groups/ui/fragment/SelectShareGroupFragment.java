/*
 * Turns a share sent to the app into a message posted to a chosen group. onCreate reads the share
 * action, MIME type and extras from the arguments and builds shareData, or finishes the screen
 * when there is nothing usable. onActivityCreated starts loader 1, whose GroupCursorLoader lists
 * the user's groups and hands them to the adapter in onLoadFinished. Tapping a group stores it in
 * selectedGroup and opens an OptionPicker of that group's apps. Picking an app launches
 * PublishMessage carrying shareData as JSON, so selectedGroup and shareData are the state shared
 * between these steps.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.ContentQueries.AppEntry;
import cn.soldalix.groups.logic.content.ContentQueries.LoginAccount;
import cn.soldalix.groups.logic.loader.ListLoader;
import cn.soldalix.groups.logic.transport.data.ShareContent;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.adapter.KeyValueAdapter;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.DomainUtils;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 选择分享的群组
 */
@FragmentName("SelectShareGroupFragment")
public class SelectShareGroupFragment extends BaseListFragment<ContentQueries.GroupInfo2>
        implements LoaderManager.LoaderCallbacks<ArrayList<ContentQueries.GroupInfo2>>,
        OptionPicker.OnOptionSelectedListener, Selectable {

    /**
     * Created once in onCreateLoader and reused on later calls, which then only mark its content
     * as changed.
     */
    private GroupCursorLoader loader;
    /**
     * Built on the first group tap, then cleared and refilled for each later group; this fragment
     * is its listener.
     */
    private OptionPicker shareDialog;//可选子应用
    /**
     * Set in showShareDialog before the app query runs, so it can hold a group whose app list came
     * back empty.
     */
    private ContentQueries.GroupInfo2 selectedGroup;//当前选择的群组信息
    /**
     * Built in onCreate only for ACTION_SEND with a non-empty type; while it is null,
     * onOptionSelected launches nothing.
     */
    private ShareContent shareData;//分享的内容
    /**
     * Argument keys read in onCreate; the same bundle must also carry EXTRA_STREAM, EXTRA_TEXT or
     * EXTRA_SUBJECT under their Intent names.
     */
    public static String actionKey = "action";
    public static String typeKey = "type";

    /**
     * The bundle must not be null, because onCreate calls getString on getArguments() without a
     * check.
     */
    public static SelectShareGroupFragment newInstance(Bundle bundle) {
        SelectShareGroupFragment instance = new SelectShareGroupFragment();
        instance.setArguments(bundle);
        return instance;
    }

    private String getFilePath(Uri uri) {
        String path = uri.getPath();
        if (StringUtils.isEmpty(path)) {
            return path;
        }
        String scheme = uri.toString();

        if (!scheme.startsWith("file://")) {
            String[] projection = {MediaStore.Images.ImageColumns.DATA};
            Cursor cursor = null;
            try {
                // managedQuery ties the cursor to the activity, so both exit paths call
                // stopManagingCursor before the finally block closes the cursor.
                cursor = getActivity().managedQuery(uri, projection, null, null, null);
                if (cursor == null) {
                    return null;
                }
                // If the provider has no DATA column this throws IllegalArgumentException, which
                // is caught below; path then keeps the value from uri.getPath() and still goes
                // through the existence check.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                if (!cursor.moveToFirst()) {
                    getActivity().stopManagingCursor(cursor);
                    return null;
                }
                path = cursor.getString(column_index);
                getActivity().stopManagingCursor(cursor);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();

                FileLogger.errorWithThrowable("SelectShareGroupFragmen", "getFilePath", e);
            } finally {
                ContentQueries.closeQuietly(cursor);
            }

        }
        // Both branches end here, e.g. a content Uri whose DATA is /sdcard/DCIM/a.jpg passes only
        // if that file exists.
        if (path == null || !new File(path).exists()) {
            return null;
        }
        // A path under this app's own data directory is rejected, so a share can only name files
        // outside it.
        if (isInAppDataDir(new File(path))) {
            return null;
        }

        return path;
    }

    /**
     * Canonical paths resolve links and "..". With dataDir /data/data/pkg, /data/data/pkg/files/a
     * matches, while /data/data/pkg2/a does not, because the separator is appended before the
     * prefix test. An IOException counts as inside, so the file is rejected.
     */
    private boolean isInAppDataDir(File file) {
        try {
            String dataDir = new File(getActivity().getApplicationInfo().dataDir).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    private void showShareDialog(ContentQueries.GroupInfo2 item) {
        // Taps that arrive while the picker is still open are ignored.
        if (shareDialog != null && shareDialog.isShowing()) {
            return;
        }

        selectedGroup = item;

        // These are the same three type strings the loader filters groups by, so the app list
        // matches the listed groups.
        ArrayList<String> types = new ArrayList<String>();
        types.add("1006");
        types.add("1016");
        types.add("1068");

        // The literal "1" is the same value the loader binds to dm in its subquery.
        ArrayList<AppEntry> appEntries = AppEntry.queryApps(getActivity(), item.getNumber(), getCurrentUserId(), "1", types);
        // With no apps the method returns without a dialog, but selectedGroup has already been
        // replaced.
        if (appEntries == null || appEntries.isEmpty()) {
            return;
        }

        if (shareDialog == null) {
            shareDialog = new OptionPicker(getActivity());
            shareDialog.setCancelable(true);
            shareDialog.setTitle(R.string.select_share_dialog_title);
            shareDialog.setOnOptionSelectedListener(this);
        }
        // The previous group's entries are cleared first; each item's id is its 0-based position,
        // and its data is the AppEntry that onOptionSelected reads back.
        shareDialog.clear();

        int index = 0;
        for (AppEntry appEntry : appEntries) {
            shareDialog.addItem(index, appEntry.getName(), appEntry);
            index++;
        }

        shareDialog.show();
    }

    @Override
    protected int getItemLayoutResId() {
        return R.layout.pref_item_a;
    }

    @Override
    protected int getTitleResId() {
        return R.string.select_share_group_title;
    }

    @Override
    protected CharSequence getItemText(ContentQueries.GroupInfo2 item) {
        return StringUtils.nullToEmpty(item.getName());
    }

    @Override
    public Loader<ArrayList<ContentQueries.GroupInfo2>> onCreateLoader(int id, Bundle args) {
        // Only id 1 is served, the id that onActivityCreated passes to initLoader.
        if (id != 1) {
            return null;
        }

        if (loader == null) {
            ArrayList<String> types = new ArrayList<String>();
            types.add("1006");
            types.add("1016");
            types.add("1068");
            loader = new GroupCursorLoader(getActivity(), types, getCurrentUserId());
        } else {
            loader.onContentChanged();
        }
        return loader;
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<ArrayList<ContentQueries.GroupInfo2>> loader, ArrayList<ContentQueries.GroupInfo2> data) {
        // loadInBackground never returns null, so the adapter always gets a list, possibly empty.
        if (loader.getId() == 1) {
            KeyValueAdapter<ContentQueries.GroupInfo2> adapter = getAdapter();
            adapter.setData(data);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<ArrayList<ContentQueries.GroupInfo2>> loader) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            // A position below the header count is a header row and is ignored.
            if (position - ((ListView) parent).getHeaderViewsCount() < 0) {
                return;
            }
        }

        ContentQueries.GroupInfo2 item =
                (ContentQueries.GroupInfo2) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }

        showShareDialog(item);
    }

    @Override
    public void onOptionSelected(OptionPicker dialog, OptionPicker.OptionItem item) {
        // Callbacks from any other picker are ignored.
        if (dialog == shareDialog) {
            if (selectedGroup == null) {
                return;
            }

            // The chosen app's type is passed on as the message type dm.
            String dm = ((AppEntry) item.getData()).getType();
            // The module check runs before the shareData null check, so it happens even when there
            // is nothing to share.
            if (!Utility.checkModuleAvailable(getActivity(), dm, true, this)) {
                return;
            }
            if (shareData == null) {
                return;
            }
            Intent intent = PublishMessage.createIntentWithMessageType(getActivity(),
                    selectedGroup.getGroupId(), selectedGroup.getNumber(), selectedGroup.getName(), selectedGroup.getType(), dm);
            // The share content travels to PublishMessage as JSON under the "share_info" extra.
            intent.putExtra("share_info", shareData.toJson());
            startActivity(intent);
        }
    }

    @Override
    public boolean onBackPressed() {
        // With an auto-login session, back goes to the main screen and finishes this one;
        // otherwise it only finishes. It returns false either way.
        if (LoginAccount.hasAutoLoginSession(getActivity())) {
            if (selectedGroup != null) {
                Intent i = new Intent("cn.soldalix.classtree.action.ADD_GROUP");
                if (selectedGroup.getType() != null) {
                    i.putExtra("group_type", selectedGroup.getType());
                }
                i.putExtra("group_id", String.valueOf(selectedGroup.getNumber()));
            }
            startActivityAndFinish(MGApp.getInstance().getMainIntent(getActivity(), false));
        } else {
            finishCurrent();
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a user id no loader starts and the list stays empty.
        if (!StringUtils.isEmpty(getCurrentUserId())) {
            getLoaderManager().initLoader(1, null, this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The title's left button goes to the main screen when an auto-login session exists and to
        // login otherwise; any other click goes to the base class.
        if (id == R.id.title_left_img_btn) {
            Intent intent;
            if (LoginAccount.hasAutoLoginSession(getActivity())) {
                // go to main activity
                if (selectedGroup != null) {
                    Intent i = new Intent("cn.soldalix.classtree.action.ADD_GROUP");
                    if (selectedGroup.getType() != null) {
                        i.putExtra("group_type", selectedGroup.getType());
                    }
                    i.putExtra("group_id", String.valueOf(selectedGroup.getNumber()));
                }

                intent = MGApp.getInstance().getMainIntent(getActivity(), false);
            } else {
                // go to login activity
                intent = MGApp.getInstance().getLoginIntent(getActivity(), false);
            }
            startActivityAndFinish(intent);
        } else {
            super.onClick(v);
        }
    }

    /**
     * 分组加载器
     */
    private static class GroupCursorLoader extends ListLoader<ContentQueries.GroupInfo2> {
        /**
         * Column order matters: loadInBackground reads by index, 0 gId, 1 number, 2 name, 3 type,
         * 4 count, 5 logo, 6 status, 7 pId, 8 oType, 9 vType, 10 isTop.
         */
        private String[] PROJECTION = {
                "MGroup.gId",
                "MGroup.number",
                "MGroup.name",
                "MGroup.type",
                "MGroup.count",
                "MGroup.logo",
                "MGroup.status",
                "MGroup.pId",
                "MGroup.oType",
                "MGroup.vType",
                "MGroup.isTop",
        };

        private String userId;
        /**
         * Holds the type strings from onCreateLoader; each is bound to one IN placeholder in the
         * subquery.
         */
        private ArrayList<String> groupIds;

        public GroupCursorLoader(Context context, ArrayList<String> groupIds, String userId) {
            super(context);
            this.groupIds = groupIds;
            this.userId = userId;
        }

        @Override
        protected ForceLoadContentObserver createObserver() {
            // The observer is registered on gUri including descendants, so a change to any group
            // data forces a reload.
            ForceLoadContentObserver observer = new ForceLoadContentObserver();
            getContext().getContentResolver().registerContentObserver(ClassTreeContract.GUris.gUri,
                    true, observer);
            return observer;
        }

        /**
         * The order must match the ? marks in getSelection: userId, the subquery's userId, "1" for
         * dm, then one per entry. Three types give six arguments.
         */
        private String[] getSelectionArgs() {
            ArrayList<String> args = new ArrayList<String>();
            args.add(userId);
            args.add(userId);
            args.add("1");
            if (groupIds != null) {
                args.addAll(groupIds);
            }
            return args.toArray(new String[args.size()]);
        }

        private Cursor queryGroups() {
            ContentResolver resolver = getContext().getContentResolver();
            return resolver.query(ClassTreeContract.GUris.gUri, PROJECTION, getSelection(),
                    getSelectionArgs(), getSortOrder());
        }

        /**
         * The query keeps the user's groups whose number appears as gId in GroupAppRelation rows
         * for that user, dm and one of the listed types, and drops status 'd'. The placeholder
         * count comes from groupIds.size(), the same count getSelectionArgs binds.
         */
        private String getSelection() {
            StringBuilder sb = new StringBuilder();
            sb.append("userId=? AND ");
            sb.append("number IN (")
                    .append(" SELECT DISTINCT ").append("gId")
                    .append("  FROM GroupAppRelation")
                    .append(" WHERE userId=?")
                    .append(" AND dm=?")
                    .append(" AND type IN ");
            ContentQueries.appendPlaceholders(groupIds.size(), sb);
            sb.append(")").append(" AND status NOT IN (").append("'d'").append(")");
            return sb.toString();
        }

        @Override
        public ArrayList<ContentQueries.GroupInfo2> loadInBackground() {
            ArrayList<ContentQueries.GroupInfo2> list = null;
            Cursor cursor = null;
            try {
                cursor = queryGroups();
                if (cursor != null && cursor.getCount() > 0) {
                    list = new ArrayList<ContentQueries.GroupInfo2>();
                    ArrayList<String> ids = new ArrayList<String>();
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(0);
                        String status = cursor.getString(6);

                        if (!ids.contains(id)) {
                            ids.add(id);

                            String type = cursor.getString(3);
                            ContentQueries.GroupInfo2 groupInfo = new ContentQueries.GroupInfo2();

                            groupInfo.setGroupId(id);
                            groupInfo.setNumber(cursor.getString(1));
                            groupInfo.setName(cursor.getString(2));
                            groupInfo.setType(type);
                            groupInfo.setCount(cursor.getInt(4));
                            groupInfo.setLogo(cursor.getString(5));
                            groupInfo.setStatus(status);
                            groupInfo.setPId(cursor.getString(7));
                            groupInfo.setOType(cursor.getString(8));
                            groupInfo.setVType(cursor.getString(9));
                            groupInfo.setIsTop(cursor.getInt(10));

                            list.add(groupInfo);
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return list == null ? new ArrayList<ContentQueries.GroupInfo2>() : list;
        }

        /**
         * Rows are sorted by MGroup.sort, then case-insensitively by py in ascending order.
         */
        protected String getSortOrder() {
            return "MGroup.sort,LOWER(MGroup.py) ASC";
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        String action = args.getString(actionKey);
        String type = args.getString(typeKey);
        // Anything other than ACTION_SEND with a non-empty type closes the screen.
        if (Intent.ACTION_SEND.equals(action) && !StringUtils.isEmpty(type)) {
            shareData = new ShareContent();
            if (type.startsWith("image/")) {
                Uri imageUri = args.getParcelable(Intent.EXTRA_STREAM);
                // An image share without a stream leaves shareData empty and keeps the screen
                // open.
                if (imageUri != null) {
                    String filePath = getFilePath(imageUri);
                    if (StringUtils.isEmpty(filePath)) {
                        finishCurrent();
                    } else {
                        File file = new File(filePath);
                        if (!file.exists()) {
                            finishCurrent();
                            return;
                        }
                        shareData.setImageUrl(filePath);
                    }
                }
            } else if (type.startsWith("text") || type.startsWith("application")) {
                // For text or application types a stream wins over text, and text wins over
                // subject.
                Uri documentUri = args.getParcelable(Intent.EXTRA_STREAM);
                String text = args.getString(Intent.EXTRA_TEXT);
                String subject = args.getString(Intent.EXTRA_SUBJECT);
                if (documentUri != null) {
                    String filePath = getFilePath(documentUri);
                    if (StringUtils.isEmpty(filePath)) {
                        finishCurrent();
                    } else {
                        File file = new File(filePath);
                        if (!file.exists()) {
                            finishCurrent();
                            return;
                        }
                        shareData.setFilePath(filePath);
                    }
                } else if (!StringUtils.isEmpty(text)) {
                    // When the text holds a URL, the subject becomes the content and only the
                    // extracted URL is kept, so the rest of the text is dropped.
                    if (DomainUtils.containsUrl(text)) {
                        String url = Utility.extractUrl(text);
                        shareData.setContent(subject);
                        shareData.setUrl(url);
                    } else {
                        shareData.setContent(text);
                    }
                } else if (StringUtils.isEmpty(subject)) {
                    // With no stream, text or subject there is nothing to share, so the screen
                    // closes.
                    finishCurrent();
                } else {
                    shareData.setContent(subject);
                }
            }
        } else {
            finishCurrent();
        }
    }
}
