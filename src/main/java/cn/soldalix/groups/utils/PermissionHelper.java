package cn.soldalix.groups.utils;

import android.Manifest;
import android.support.v4.app.Fragment;

import cn.soldalix.groups.utils.easypermissions.EasyPermissions;

/**
 * Asks a screen's permissions.
 */
public class PermissionHelper {

    public static final String[] RECORD_AUDIO_PERMISSIONS = {Manifest.permission.RECORD_AUDIO};

    private static PermissionHelper instance;

    private boolean showRationale;
    private int requestCode = 123;

    public static synchronized PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    /** Whether a reason is shown before asking. */
    public PermissionHelper setShowRationale(boolean showRationale) {
        this.showRationale = showRationale;
        return this;
    }

    public PermissionHelper setRequestCode(Short requestCode) {
        this.requestCode = requestCode == null ? 123 : requestCode;
        return this;
    }

    /** Asks the fragment's permissions; the fragment gets the result in onRequestPermissionsResult. */
    public void request(Fragment fragment, String[] permissions) {
        if (fragment == null || !fragment.isAdded()) {
            return;
        }
        EasyPermissions.requestFragmentPermissions(fragment, "", android.R.string.ok, android.R.string.cancel,
                requestCode, permissions);
        requestCode = 123;
    }
}
