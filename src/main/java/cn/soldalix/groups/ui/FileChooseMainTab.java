/*
 * Hosts the file-choosing tab screen, always with a FileChooseTabFragment built from the launch
 * intent that newIntent and the put helpers fill in.
 */
package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.FileChooseTabFragment;
import cn.soldalix.groups.utils.StringUtil;

public class FileChooseMainTab extends MGBaseFragmentActivity {

    public static Intent newIntent(Context context, String title,
                                   String backText) {
        Intent intent = new Intent(context, FileChooseMainTab.class);
        intent.putExtra("title", title);
        // The "text" extra is written only when StringUtil.isEmpty rejects backText, so an empty
        // value leaves the key absent instead of stored.
        if (!StringUtil.isEmpty(backText)) {
            intent.putExtra("text", backText);
        }
        return intent;
    }

    /**
     * Writes "column_select". Like putSingle, it changes the given intent in place and returns
     * nothing.
     */
    public static void putColumnSelect(Intent intent, boolean isSelectColumn) {
        intent.putExtra("column_select", isSelectColumn);
    }
    /**
     * 是否为单选
     * @param single true单选；false多选
     */
    public static void putSingle(Intent intent, boolean single) {
        intent.putExtra("single", single);
    }



    public static FileChooseTabFragment buildFragment(Intent intent) {
        return MGBaseFragmentActivity.getFragmentFromIntent(FileChooseTabFragment.class, intent);
    }

    @Override
    protected Fragment createDefaultFragment() {
        return buildFragment(getIntent());
    }
}
