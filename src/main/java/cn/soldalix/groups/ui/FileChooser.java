/*
 * Hosts the file chooser and turns the "mode" extra, which defaults to 1, into one of three
 * FileChooserFragment factory calls.
 */
package cn.soldalix.groups.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.FileChooserFragment;
import cn.soldalix.groups.utils.UIAction;

public class FileChooser extends MGBaseFragmentActivity {

    public static Fragment buildFragment(Intent intent) {
        int mode = intent.getIntExtra("mode", 1);
        // Mode 2 builds the fragment from a given file: "file_name" plus "file_length", which
        // becomes 0 when absent.
        if (mode == 2) {
            String fileName = intent.getStringExtra("file_name");
            long fileSize = intent.getLongExtra("file_length", 0);
            return FileChooserFragment.newInstanceWithFile(mode, fileName, fileSize);
        } else {
            // -1 means no filter. It stays -1 when the extra is missing and also when the extra
            // itself holds -1. For example, an absent mode with "file_filter_type" 4 calls
            // newInstanceWithFilter(1, 4).
            int fileType = -1;
            if (intent.hasExtra("file_filter_type")) {
                fileType = intent.getIntExtra("file_filter_type", -1);
            }

            if (fileType == -1) {
                return FileChooserFragment.newInstance(mode);
            } else {
                return FileChooserFragment.newInstanceWithFilter(mode, fileType);
            }
        }
    }

    @Override
    protected Fragment createDefaultFragment() {
        return buildFragment(getIntent());
    }

    @Override
    public void onBackPressed() {
        if (!UIAction.hasActiveContentFragmentInActivity(this)) {
            super.onBackPressed();
        }
    }
}
